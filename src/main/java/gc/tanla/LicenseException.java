/*
 * A checked exception whose message is the fixed prefix plus the numeric code; for example, code 3
 * gives "LM Trial Err: 3".
 */
package gc.tanla;

public class LicenseException extends Exception{

    private static final long serialVersionUID = 1L;
    String errorMsg;

    public LicenseException(int msgCode) {
	errorMsg = "LM Trial Err: "+msgCode;
    }

    public String getMessage() {
	return errorMsg;
    }
}
