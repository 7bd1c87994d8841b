package gc.tanla;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

/**
 * The licence manager's menu, trial and requests. The menu is read from options strings: items
 * separated by ';', each "id,ACTION,text[,details[,image]]". The trial is a LicenseObject in
 * LMGObjectStore. Requests go to the licence server over HTTP and to the licence number by SMS.
 */
public class LicenseOptions {
	/** The trial: the game starts this many times. */
	static final int TRIAL_STARTS = 5;
	static final int TRIAL_DAYS = 30;
	static final String LIC_RECORD = "trial";
	static final String OPTIONS_STORE = "LMOptions";
	/** The options request by SMS; the reply is this, a space and the options string. */
	static final String SMS_OPTIONS = "LMG OPTIONS";
	static final String SMS_BUY = "LMG BUY";
	/** This phone's number as the licence server knows it, from a granted options request. */
	public static String GLO_MSISDN = "";
	/** The licence number: requests by SMS go to it. */
	public static String GLO_OPTIONS_MSISDN = "5550100";
	static LmInvoker lmInvoker;
	private Vector<Object> vOptions = new Vector<Object>();
	private Vector<Object> vODP = new Vector<Object>();

	public static LicenseOptions getInstance() {
		return new LicenseOptions();
	}

	/**
	 * Keeps the invoker that options coming by SMS reset, and begins the trial on the first start.
	 */
	public void licenseOptions(LmInvoker invoker) {
		lmInvoker = invoker;
		LMGObjectStore oStore = LMGObjectStore.getInstance(LicenseObject.getStorename());
		if (oStore.loadObject(LIC_RECORD) == null)
			oStore.saveObject(new LicenseObject(LIC_RECORD, TRIAL_DAYS, TRIAL_STARTS, 0, 0));
	}

	public boolean bActivateMenuOptions(String sOptions) {
		try {
			vOptions = vParseItems(sOptions, 1);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean bParseODP(String sODP) {
		try {
			vODP = vParseItems(sODP, 2);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private Vector<Object> vParseItems(String sItems, int iType) {
		Vector<Object> vItems = new Vector<Object>();
		String[] sItem = sItems.split(";");
		for (int i = 0; i < sItem.length; i++) {
			String[] sField = sItem[i].split(",", -1);
			MenuObject oItem = new MenuObject(iType, sField[2], sField[1]);
			oItem.iID = Integer.parseInt(sField[0]);
			if (sField.length > 3)
				oItem.sActionDetails = sField[3];
			if (sField.length > 4)
				oItem.imDisplayImage = new ODPObject(sField[0], "", sField[2], sField[3], sField[4]).imImage;
			vItems.addElement(oItem);
		}
		return vItems;
	}

	/**
	 * The one menu (0): a heading, the options (type 1), a heading, the recommend items (type 2).
	 */
	public Vector<Object> vGetMenu(int iMenu) {
		Vector<Object> vMenu = new Vector<Object>();
		vMenu.addElement(new MenuObject(0, "OPTIONS"));
		vMenu.addAll(vOptions);
		vMenu.addElement(new MenuObject(0, "WE RECOMMEND"));
		vMenu.addAll(vODP);
		return vMenu;
	}

	/**
	 * Refuses once the licence is not valid; otherwise counts one start when asked to.
	 */
	public void checkLicense(boolean bCountStart) throws LicenseException {
		LicenseObject oLicense = oLoadLicense();
		if (oLicense == null || !oLicense.isValid())
			throw new LicenseException(LicenseManagerProto.NOT_FOUND);
		if (bCountStart) {
			oLicense.setAttemptsMade(oLicense.getAttemptsMade() + 1);
			LMGObjectStore.getInstance(LicenseObject.getStorename()).saveObject(oLicense);
		}
	}

	public boolean getLicenseValidity() {
		LicenseObject oLicense = oLoadLicense();
		return oLicense != null && oLicense.isValid();
	}

	private LicenseObject oLoadLicense() {
		return (LicenseObject) LMGObjectStore.getInstance(LicenseObject.getStorename()).loadObject(LIC_RECORD);
	}

	public String sGetStoredOptions() {
		return new LMUtils(OPTIONS_STORE).sGetRMS(OPTIONS_STORE);
	}

	/**
	 * A granted answer carries this phone's number and the options.
	 */
	public boolean bGetOnlineOptions() {
		String[] sAnswer = sAskServer("options", "");
		if (sAnswer == null || sAnswer.length < 2 || !bActivateMenuOptions(sAnswer[1]))
			return false;
		GLO_MSISDN = sAnswer[0];
		return new LMUtils(OPTIONS_STORE).bStoreRMS(OPTIONS_STORE, sAnswer[1]);
	}

	public int iBuyLicThroughOD(String sID) {
		return sAskServer("buy", sID) == null ? LicenseManagerProto.PAY_FAIL : LicenseManagerProto.PAY_OK;
	}

	public boolean bDoActionOnline(String sActionDetails) {
		return sAskServer("action", sActionDetails) != null;
	}

	public boolean bGetOnlineODP() {
		String[] sAnswer = sAskServer("odp", "");
		return sAnswer != null && bParseODP(sAnswer[0]);
	}

	public boolean bActivateOptionsThroughSMS() {
		return SMSSender.getInstance().sendSMS(GLO_OPTIONS_MSISDN, SMS_OPTIONS);
	}

	/**
	 * PAY_PENDING once the request is sent (the reply SMS answers it), 0 when nothing was sent.
	 */
	public int iBuyLicThroughSMSOn(String sID) {
		return SMSSender.getInstance().sendSMS(GLO_OPTIONS_MSISDN, SMS_BUY + " " + sID) ? LicenseManagerProto.PAY_PENDING : LicenseManagerProto.PURCHASE_FAILED;
	}

	/**
	 * A reply SMS "LMG OPTIONS <options>" has its options stored and the flow reset; any other SMS
	 * is not for the licence manager. No licence comes by SMS.
	 */
	public static boolean bParseSMS(String sSMS) {
		if (!sSMS.startsWith(SMS_OPTIONS + " ") || lmInvoker == null)
			return false;
		new LMUtils(OPTIONS_STORE).bStoreRMS(OPTIONS_STORE, sSMS.substring(SMS_OPTIONS.length() + 1));
		lmInvoker.vLMLicReset();
		return true;
	}

	/**
	 * Asks the licence server at GameSplashL.sLicenseServer. The answer grants the request only with
	 * HTTP 200 and "OK" as its first line, and then its other lines are returned; a refusal or no
	 * answer gives null.
	 */
	private String[] sAskServer(String sRequest, String sArg) {
		String[] sLines = null;
		try {
			URL url = new URL(GameSplashL.sLicenseServer + sRequest + "?imsi=" + LMGPhoneUtils.sGetIMSI() + "&arg=" + URLEncoder.encode(sArg, "UTF-8"));
			HttpURLConnection oConn = (HttpURLConnection) url.openConnection();
			int iCode = oConn.getResponseCode();
			System.out.println("Licence server: " + sRequest + ": " + iCode);
			if (iCode == HttpURLConnection.HTTP_OK) {
				BufferedReader oIn = new BufferedReader(new InputStreamReader(oConn.getInputStream()));
				StringBuilder sb = new StringBuilder();
				for (String s = oIn.readLine(); s != null; s = oIn.readLine())
					sb.append(s).append('\n');
				oIn.close();
				if (sb.toString().startsWith("OK\n"))
					sLines = sb.substring(3).split("\n");
			}
			oConn.disconnect();
		} catch (Exception e) {
			System.out.println("ERR:licence server:" + e.getMessage());
		}
		return sLines;
	}
}
