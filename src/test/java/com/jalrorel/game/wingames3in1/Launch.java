package com.jalrorel.game.wingames3in1;

import android.view.KeyEvent;

import gc.tanla.LMGFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app under Robolectric at its launcher, writes the licence manager's menu to
 * target/screens/menu.png, chooses "start game" there, and plays the steps given in -Dsteps in the
 * game, writing the screen to target/screens/NN.png after each step. Steps, separated by spaces:
 * a key name of KeyEvent without KEYCODE_ (DPAD_CENTER, 5, MENU ...), tap:x,y, or wait:ms.
 * Run: mvn test -Dtest=Launch -Dsteps="wait:6000 DPAD_CENTER" [-Dsize=480x180]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
   @Test
   public void run() throws Exception {
      File dir = new File("target/screens");
      dir.mkdirs();
      for (File old : dir.listFiles()) {
         old.delete();
      }
      String[] size = System.getProperty("size", "480x800").split("x");
      Host host = new Host(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
      LMGFlow menu = Host.launch();
      host.draw(menu);
      host.save(new File(dir, "menu.png").getPath());
      host.startGame(menu);
      Host.pause(4000);
      int n = 0;
      host.save(new File(dir, String.format("%02d.png", n++)).getPath());
      for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
         if (step.isEmpty()) {
            continue;
         } else if (step.startsWith("wait:")) {
            Host.pause(Long.parseLong(step.substring(5)));
         } else if (step.startsWith("tap:")) {
            String[] xy = step.substring(4).split(",");
            host.tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
         } else {
            host.key(KeyEvent.keyCodeFromString("KEYCODE_" + step));
         }
         Host.pause(300);
         host.save(new File(dir, String.format("%02d.png", n++)).getPath());
      }
   }
}
