package gc.tanla;

/**
 * Defines methods to be invoked after SMS sending is successfull and if it fails
 */
public interface SMSSendObserver {
	
	/**
     * smsSendSuccessfull method is invoked after sending SMS
     */
	public void smsSendSuccessfull(String strData);

	/**
     * smsSendFailed method is invoked after failing SMS
     */
	public void smsSendFailed(String strData);

}
