/*
 * Named store for LMObject values: getInstance always returns the SQLite-backed
 * LMGObjectStoreImpl, and the name set here prefixes every key so that stores sharing one table
 * stay apart.
 */
package gc.tanla;

import java.util.Vector;

public abstract class LMGObjectStore {
	protected String			m_strStoreName;

	public static LMGObjectStore getInstance(String a_strStoreName){
		LMGObjectStore oRet = new LMGObjectStoreImpl();
		oRet.setStoreName(a_strStoreName);
		return oRet;
	}
	
	protected void setStoreName(String a_strStoreName){
		m_strStoreName = a_strStoreName;
	}
	
	public abstract void saveObject(LMObject a_oObject);
	
	public abstract LMObject loadObject(String a_strKey);

	public abstract Vector<Object> loadObjects(LMGObjectStoreFilter a_oFilter);
	
	public abstract void removeObject(String a_strKey);
}
