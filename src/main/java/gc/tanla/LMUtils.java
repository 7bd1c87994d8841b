/*
 * Builds a 256-byte permutation from a password once, in the style of RC4 key scheduling, then
 * encrypts or decrypts by XOR with a keystream generated from a fresh copy of that permutation.
 * Because each call starts from the same saved state, encrypting and decrypting are the same
 * operation and do not depend on earlier calls. Separately, it stores, reads and removes one
 * string record under the fixed key "15" in a named LMGObjectStore, wrapped as a GeneralDataStore.
 */
package gc.tanla;

public class LMUtils {
    
    /**
     * A permutation of 0..255 that only the constructor changes; byEncrypt and byDecrypt work on
     * copies of it.
     */
    private byte[] initState;
    
    public LMUtils(String password){
	    byte[] key = password.getBytes();
	    int temp, i, j=0, k=0;
	    initState = new byte[256];
	    
	    for(i=0; i<256; i++){
		initState[i] = (byte) i;
	    }
	    for(i=0; i<256; i++){
		// The mask keeps the index in 0..255 even though Java bytes are signed. For example, with
		// password "A", key[0] is 65, so at i=0 k becomes 65 and entries 0 and 65 are swapped.
		k = (key[j] + initState[i] + k) & 0xff;
		temp = initState[i];
		initState[i] = initState[k];
		initState[k] = (byte) temp;
		// j cycles through the password bytes, so a password shorter than 256 bytes is repeated.
		j = (j+1) % key.length;
	    }
    }
    
    private String sEncrypt(String sClearText){
	String s = "";
	try{
	    // On any exception this returns "", and the byte[] overload below returns null.
	    byte byData[] = byEncrypt(sClearText.getBytes("ASCII"));
	    s = new String(byData);
	}catch (Exception e) {
	}
	return s;
    }
    
    private byte[] byEncrypt(String sClearText){
	byte bs[] = null;
	try{
	    bs = byEncrypt(sClearText.getBytes("ASCII"));
	}catch (Exception e) {
	}
	return bs;
    }
    
    private byte[] byEncrypt(byte[] clearText){
	    int x = 0, y = 0, nextState, i, len=clearText.length;
	    byte temp, state[] = new byte[256];
	    byte cipherText[] = new byte[len];
	
	    // Without this copy, the stored permutation would advance, and a later message would use a
	    // continued keystream and could not be decrypted on its own.
	    System.arraycopy(initState, 0, state, 0, state.length);   
	    for(i=0; i<len; i++){
		x = (x+1) & 0xff;
		y = (state[x] + y) & 0xff;
		temp = state[x];
		state[x]= state[y];
		state[y]= temp;
		nextState = (state[x] + state[y]) & 0xff;
		// The output has the same length as the input, one keystream byte per input byte.
		cipherText[i] = (byte) (clearText[i] ^ state[nextState]);
	    }   
	    return cipherText;
    }
    
    private String sDecrypt(String cipherText){
	String s = "";
	try{
	    byte byData[] = byDecrypt(cipherText.getBytes());
	    s = new String(byData, "ASCII");
	}catch (Exception e) {
	}
	return s;
    }
    
    private String sDecrypt(byte[] cipherText){
	String s = "";
	try{
	    byte byData[] = byDecrypt(cipherText);
	    s = new String(byData, "ASCII");
	}catch (Exception e) {
	}
	return s;
    }
    
    /**
     * These steps are the same as in byEncrypt, so XOR with the identical keystream restores the
     * clear bytes.
     */
    private byte[] byDecrypt(byte[] cipherText){
	    int x = 0, y = 0, nextState, i, len=cipherText.length;
	    byte temp, state[] = new byte[256];
	    byte clearText[] = new byte[len];
	    
	    System.arraycopy(initState, 0, state, 0, state.length);	
	    for(i=0; i<len; i++){
		x = (x+1) & 0xff;
		y = (state[x] + y) & 0xff;
		temp = state[x];
		state[x]= state[y];
		state[y]= temp;
		nextState = (state[x] + state[y]) & 0xff;
		clearText[i] = (byte) (cipherText[i] ^ state[nextState]);
	    }
	    return clearText;
    }
    /*
     * Stores the data string in the given record store
     */
	public boolean bStoreRMS(String sStoreName, String sData) {
		boolean bRet = false;
		try {
			System.out.println("sStoreName::"+sStoreName);
			System.out.println("sData::"+sData);
			LMGObjectStore lmgObjStore = LMGObjectStore.getInstance(sStoreName);
			 
			// Every record in a store uses the same key "15", so each named store holds one
			// string; saving again targets that same key.
			GeneralDataStore gnrlDataStore = new GeneralDataStore("15", sData);
			lmgObjStore.saveObject(gnrlDataStore);
			
			bRet = true;
		} catch (Exception Ex) {
			System.out.println("ERR:bStoreOptions:"+Ex.getMessage());
			bRet = false;
		}
		return bRet;
	}
	/*
	 * Gets the stored string from the given record store
	 */
	public String sGetRMS(String sStoreName){
		String bRet = "";
		try{
			LMGObjectStore lmgObjStore = LMGObjectStore.getInstance(sStoreName);
			GeneralDataStore gnrlDataStr = (GeneralDataStore)lmgObjStore.loadObject("15");
			// The result is "" when no record exists or any exception occurs.
			if (gnrlDataStr != null) 
				bRet = gnrlDataStr.getStoreInfo();
		}
		catch(Exception Ex){
			System.out.println("ERR:bGetStoredOptions:"+Ex.getMessage());
		}
		return bRet;
	}
	/*
	 * Deletes the stored record from the given record store
	 */
	public boolean bDeleteRMS(String sRecStoreName){
		GeneralDataStore gnrlDataStr = null;
		boolean bRet = false;
		try{
		LMGObjectStore lmgObjStore = LMGObjectStore.getInstance(sRecStoreName);
		gnrlDataStr = (GeneralDataStore) lmgObjStore.loadObject("15");
		if (gnrlDataStr != null)
			lmgObjStore.removeObject("15");	
		// This returns true even when nothing was stored, and false only if an exception is
		// thrown.
		bRet = true;
		}
		catch(Exception Ex){

		}
		return bRet;
	}
	
	public static byte[] byGetImageBytes(String sFileName) {
		// Always returns null.
		return null;
	}	
}
