/*
 * Persists LMObject values in the SQLite table objectstore opened through LMGDataBase, one row per
 * prefixed key holding the class name and serialized bytes. Saving deletes any row with the same
 * key and then inserts a new one. Loading finds the row, recreates the object by reflection, and
 * restores its data and its unprefixed key. The public save and load methods catch and print
 * exceptions, so a failed load returns null.
 */
package gc.tanla;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Vector;

public class LMGObjectStoreImpl extends LMGObjectStore{
	/**
	 * Column order matters: the load loop reads index 0 as the key, 1 as the class name and 2 as
	 * the data.
	 */
	private static String[] FROM = {"_id", 
									"class_name",
									"object_data"
									};
	
	 
	public void saveObject(LMObject a_oObject) {
		try {
			storeLMObjectByKey(a_oObject);
		} catch ( Exception e) {
			e.printStackTrace();
		}
	}

	public LMObject loadObject(String a_strKey) {
		LMObject oRet = null;
		try {			
			oRet = loadObjectByKey(a_strKey);
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return oRet;
	}

	public Vector<Object> loadObjects(LMGObjectStoreFilter a_oFilter){
		return null;
	}
	
	public void removeObject(String a_strKey){
	}
	
	/**
	 * Scans every row and stops at the first whose _id equals the prefixed key; with no match the
	 * result is null. The stored class needs an accessible no-argument constructor.
	 */
	private LMObject loadObjectByKey(String a_strKey) throws InstantiationException, ClassNotFoundException, IllegalAccessException {	    	
	    String strRealKey = realKey(a_strKey);
	    byte[] aData = null;
	    String strClassName = null;
	    LMGDataBase oDataBase = new LMGDataBase(((LMGContextImpl)LMGContext.getInstance()).getContext());
	    SQLiteDatabase db = oDataBase.getReadableDatabase();
	    Cursor cursor = db.query("objectstore", FROM, null, null, null, null, null);
	    
	    while (cursor.moveToNext()) {
	    	String strTableKey = cursor.getString(0);
	    	if(strTableKey.equals(strRealKey)){
	    		strClassName = cursor.getString(1);
	    		aData = cursor.getBlob(2);
	    		break;
	    	}
	    }
	    cursor.close();
    	oDataBase.close();
	    
		LMObject oRet = null;
		if(strClassName != null){	
			oRet = (LMObject )Class.forName(strClassName).newInstance();
			oRet.serializeIn(aData);
			oRet.setKey(a_strKey);
		}
		return oRet;
	}
	
	private void storeLMObjectByKey(LMObject a_oObject) {	
		String strRealKey = realKey(a_oObject.getKey());
		Context context = ((LMGContextImpl)LMGContext.getInstance()).getContext();
		LMGDataBase oDataBase = new LMGDataBase(context);
	    SQLiteDatabase db = oDataBase.getWritableDatabase();
	    //add a row to table-- ContentValues
	    ContentValues objectValues = new ContentValues();
	    objectValues.put("_id", strRealKey);
	    objectValues.put("class_name", a_oObject.getClassName());
	    objectValues.put("object_data", a_oObject.serializeOut());
	    
	    // Remove Object if already Exists in the Record Stores!!
	    db.execSQL("DELETE FROM objectstore WHERE _id = ?", new Object[] { strRealKey });
	    db.insertOrThrow("objectstore", null, objectValues);
	    	    
	    oDataBase.close();
	}
	
    /**
     * Joins the store name and key with a colon: store prefs and key lic give prefs:lic, and a
     * null store name gives null:lic through String.valueOf.
     */
    private String realKey(String a_strKey) { 
    	return new StringBuilder(String.valueOf(m_strStoreName)).append(":").append(a_strKey).toString(); 
    }

}
