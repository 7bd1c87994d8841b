/*
 * Static lists of asset paths: one background image path, and an empty array.
 */
package com.jalrorel.game.wingames3in1;

public final class AssetPaths {
  public static final String[] backgroundPaths = {
      "/bg.png"
  };
  public static final String[] emptyPaths = new String[0];
}
