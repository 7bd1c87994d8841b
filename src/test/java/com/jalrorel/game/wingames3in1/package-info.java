/**
 * The games' tests draw for real: in the default mode each drawing is kept as text in the
 * bitmaps, which grows with every frame and slows long animations.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.jalrorel.game.wingames3in1;

import org.robolectric.annotation.GraphicsMode;
