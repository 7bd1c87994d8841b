/*
 * Declares an empty interface, so a class that implements it gains no methods.
 */
package com.jalrorel.game.wingames3in1;

public interface Marker {
}
