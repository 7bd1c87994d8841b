/*
 * Creates one shared SMSSenderImpl on the first getInstance call, and the observer set on it
 * receives the send results.
 */
package gc.tanla;

public abstract class SMSSender {
	
	protected SMSSendObserver m_oObserver;
	
	static SMSSender smsSender;
	
	public static SMSSender getInstance(){
		if(smsSender == null){
			smsSender = new SMSSenderImpl();
		}
		return smsSender;
	}
	
	public void setObserver(SMSSendObserver oObserver){
		m_oObserver = oObserver;
	}
	
	public abstract boolean sendSMS(String strNumber, String strMessage);
	
}
