/*
 * Sends text messages through the default SmsManager, each with a broadcast PendingIntent for
 * "SMS_SENT". One receiver handles those results. It is registered when the first pending send
 * starts and unregistered when the pending count returns to zero. RESULT_OK calls
 * smsSendSuccessfull, and any other code calls smsSendFailed, each with the broadcast's result
 * data.
 */
package gc.tanla;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

public class SMSSenderImpl extends SMSSender {
    String SENT = "SMS_SENT";
    // Sends whose result has not come yet; the receiver stays registered until the last one.
    private int m_iPending;
    // ---when the SMS has been sent---
    private final BroadcastReceiver m_oSendObserver = new BroadcastReceiver() {
	public void onReceive(Context receivedContext, Intent receivedIntent) {
	    LMGContextImpl LMGMainContext = (LMGContextImpl) LMGContext.getInstance();
	    Context context = LMGMainContext.getContext();
	    // The count is decreased before the result is handled: with two sends pending, the first
	    // result leaves 1 and the second unregisters the receiver.
	    if (--m_iPending == 0)
	    	context.unregisterReceiver(m_oSendObserver);

	    switch (getResultCode()) {
		 case Activity.RESULT_OK:
		// SMS sent
	    	if(m_oObserver != null){
	    		String resultData = this.getResultData();
	    		m_oObserver.smsSendSuccessfull(resultData);
	    	}
		    break;
		default:
		if(m_oObserver != null){
				String resultData = this.getResultData();
	    		m_oObserver.smsSendFailed(resultData);
	    	}	
		// SMS failed to send
		    break;
	    }
	}
    };

    SmsManager m_oSender = SmsManager.getDefault();

    public boolean sendSMS(String strNumber, String strMessage) {
	Context oContext = ((LMGContextImpl) LMGContext.getInstance()).getContext();
	// Post-increment registers the receiver only when no send was pending, so it is never
	// registered twice.
	if (m_iPending++ == 0)
		oContext.registerReceiver(m_oSendObserver, new IntentFilter(SENT));
	boolean bRet;
	System.out.println("Message Sending ***::"+strNumber+"::"+strMessage);
	// The same request code and action are used for every send, so each result arrives at the one
	// registered receiver.
	PendingIntent sentIntent = PendingIntent.getBroadcast(oContext, 0, new Intent(
		SENT), 0);
	try {
	m_oSender.sendTextMessage(strNumber, null, strMessage, sentIntent, null);
	bRet = true;
	}
	catch(Exception e) {
		System.out.println("Message Sending Failed::"+e.getMessage());
		System.out.println("Return False");
		bRet = false;
		// Undoing the count keeps a send that throws from leaving the receiver registered with no
		// result to come.
		if (--m_iPending == 0)
			oContext.unregisterReceiver(m_oSendObserver);
	}
	return bRet;
    }

}
