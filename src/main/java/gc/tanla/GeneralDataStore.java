/*
 * Stores one string under a key as an LMObject, turning it into bytes and back with the platform
 * default charset.
 */
package gc.tanla;

/**
 * Keeps one string in an LMGObjectStore (LMUtils' record store).
 */
public class GeneralDataStore extends LMObject {
	private String sStoreInfo;

	/**
	 * Leaves the string null until serializeIn fills it.
	 */
	public GeneralDataStore() {
	}

	public GeneralDataStore(String sKey, String sStoreInfo) {
		super(sKey);
		this.sStoreInfo = sStoreInfo;
	}

	public String getStoreInfo() {
		return sStoreInfo;
	}

	@Override
	public String getClassName() {
		return "gc.tanla.GeneralDataStore";
	}

	@Override
	public void serializeIn(byte[] byData) {
		sStoreInfo = new String(byData);
	}

	@Override
	public byte[] serializeOut() {
		return sStoreInfo.getBytes();
	}
}
