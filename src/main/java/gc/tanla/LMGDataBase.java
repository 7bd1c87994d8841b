/*
 * Opens lmg.db at schema version 1 and creates its single table the first time the database is
 * made.
 */
package gc.tanla;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database behind LMGObjectStoreImpl: one table of keyed objects.
 */
public class LMGDataBase extends SQLiteOpenHelper {

	public LMGDataBase(Context context) {
		super(context, "lmg.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each object is one row keyed by _id, holding its class name and its serialized bytes.
		db.execSQL("CREATE TABLE objectstore (_id TEXT PRIMARY KEY, class_name TEXT, object_data BLOB)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
