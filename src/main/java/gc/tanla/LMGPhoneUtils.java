/*
 * Reads subscriber details from TelephonyManager through the shared context in LMGContext, which
 * must already be set.
 */
package gc.tanla;

import android.content.Context;
import android.telephony.TelephonyManager;

public class LMGPhoneUtils
{
	public static String sGetIMSI()
	{
		String imsi="NAN";
		TelephonyManager oTm=(TelephonyManager)((LMGContextImpl)LMGContext.getInstance()).getContext().getSystemService(Context.TELEPHONY_SERVICE);
	    imsi=oTm.getSubscriberId();
        // A missing subscriber id becomes NAN.
        imsi=(imsi==null)? "NAN":imsi;
        return imsi;
	}
	public static String sGetPlatForm()
	{
		String pltfrmId="NAN";
		TelephonyManager oTm=(TelephonyManager)((LMGContextImpl)LMGContext.getInstance()).getContext().getSystemService(Context.TELEPHONY_SERVICE);
	    int intPltfrmId=oTm.getPhoneType();
        // Phone type 0 (PHONE_TYPE_NONE) or below becomes NAN; otherwise the type number, such as
        // 1, is returned as text.
        pltfrmId=(intPltfrmId<=0)? "NAN":String.valueOf(intPltfrmId);
        return pltfrmId;
	}
	public static String sGetMSISDN()
	{
		String msisdn="";
		TelephonyManager oTm=(TelephonyManager)((LMGContextImpl)LMGContext.getInstance()).getContext().getSystemService(Context.TELEPHONY_SERVICE);
		// Returned unchanged, so it can be null when no number is available.
		msisdn=oTm.getLine1Number();
        return msisdn;
	}

}
