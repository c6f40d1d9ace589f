/*
 * Creates and opens the diarydata database, taking its name and version from Definitions. On first
 * open it builds the single table.
 */
package jp.co.calletec.sleepiary;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLOpenHelper extends SQLiteOpenHelper {
	/**
	 * eventtime defaults to the local current time when an insert omits it, and eventkind is
	 * required.
	 */
	static final String CREATE_TABLE =
			"create table diarydata" +
			" ( _id integer primary key autoincrement" +
			", eventtime timestamp DEFAULT (DATETIME('now','localtime'))" +
			", eventkind integer not null );";

    public SQLOpenHelper(Context context) {
        super(context, Definitions.DB, null, Definitions.DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 引数の oldVersion, newVersionでバージョンの比較をして適切な処理をすると良い
    }

}
