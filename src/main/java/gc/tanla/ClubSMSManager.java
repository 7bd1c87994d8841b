/*
 * Sends one SMS through the shared SMSSender and answers whether the send succeeded.
 */
package gc.tanla;

public class ClubSMSManager {

	public boolean bSendSMS(String sNumber, String sMessage) {
		return SMSSender.getInstance().sendSMS(sNumber, sMessage);
	}
}
