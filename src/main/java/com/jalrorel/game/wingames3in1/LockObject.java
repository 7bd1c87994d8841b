/*
 * An empty class; its instances carry no fields or behaviour.
 */
package com.jalrorel.game.wingames3in1;

public final class LockObject {
}
