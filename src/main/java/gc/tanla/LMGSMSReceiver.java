/*
 * Receives incoming SMS broadcasts, turns each PDU in the "pdus" extra into an SmsMessage, and
 * passes the text of its user data to LicenseOptions.bParseSMS for parsing.
 */
package gc.tanla;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

public class LMGSMSReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println("**********ON Receive MSG::");
		Bundle bundle=intent.getExtras(); 
		System.out.println("ON Receive::;");
		
		 if (bundle != null)
	        {
	            Object[] msg = (Object[]) bundle.get("pdus");
	            for (int i=0; i<msg.length; i++) {
	                SmsMessage message = SmsMessage.createFromPdu((byte[])msg[i]);    
	               System.out.println("message::"+message.getOriginatingAddress()+"::::"+new String(message.getUserData()));
	                // The user data bytes become a String in the platform default charset, and
	                // each PDU is handled on its own, so a message split over several PDUs reaches
	                // bParseSMS in pieces.
	                processMessage(new String(message.getUserData()));
	            }
	        }
		
	}
	private void processMessage(String recdMsg){
		LicenseOptions.bParseSMS(recdMsg);
	}

}
