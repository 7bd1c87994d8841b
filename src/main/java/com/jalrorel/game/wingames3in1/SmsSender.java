/*
 * Sends one text message through the default SmsManager; true only means no exception was raised,
 * as no sent or delivery intents are passed.
 */
package com.jalrorel.game.wingames3in1;

import android.telephony.gsm.SmsManager;

public final class SmsSender {
   public static boolean sendSmsMessage(String destination, String text) {
      boolean sent = false;
      try {
         SmsManager.getDefault().sendTextMessage(destination, null, text, null, null);
         sent = true;
      } catch (Exception e) {
      }

      return sent;
   }
}
