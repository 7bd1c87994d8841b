/*
 * Holds integer codes for purchase results and payment status, plus package-private constants.
 */
package gc.tanla;

public class LicenseManagerProto {

    public static final int PURCHASE_FAILED=0;
    public static final int PURCHASE_SUCCEEDED=1;
    
    int priceGroupId;
    /*
     * Codes for various payment status.
     */
    
    public static final int PAY_FAIL=-1;
    public static final int PAY_PENDING=3;
    public static final int PAY_OK=1;
    public static final int PAY_BACK=2;
    public static final int ALREADY_PURCHASED=5;
    public static final int NOT_FOUND=-2;
    
    static final int TXT_COPY=0;
    static final int APPID=-5;
    static final int REG_URL=-4;
    /**
     * Kept as a String, so the leading zeros of the build id are preserved.
     */
    static final String LICENSE_MANAGER_BUILD_ID="0055";
}
