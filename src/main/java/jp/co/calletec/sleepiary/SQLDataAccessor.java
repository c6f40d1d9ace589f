/*
 * Reads and writes rows of the diarydata table (_id, eventkind, eventtime) in an SQLite database
 * opened through another package's context. Which package is used comes from the db preference in
 * the Advance app and is fixed otherwise. dbOpen must run first and sets a static connection that
 * every instance shares. Writes go through execSql, which does nothing unless the connection is
 * open. Reads go through selectSql, which replaces the static result list that getCount and
 * getData report on.
 */
package jp.co.calletec.sleepiary;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * SQLデータアクセスクラス
 */
public class SQLDataAccessor{
	
	final static String TAG = "SQLDataAccessor";
	/**
	 * Used to write and to parse eventtime. Its fixed-width, zero-padded layout makes text order
	 * match time order, so the between, < and > comparisons work on the stored strings.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";  // 日付フォーマット
	/**
	 * Both fields are static, so all instances share one connection and one result list. Every
	 * select replaces diaryTable.
	 */
	private static SQLiteDatabase db;		// SQLiteDatabase
	private static List<DiaryTable> diaryTable;	// SQL結果を返すList
			
			public SQLDataAccessor() {
			}
			
			public void dbOpen(Context _activity){
				Log.i(TAG, "dbOpen");
				
				// While a connection is open, a second call keeps it even if the db preference has
				// changed, so dbClose must run first to switch databases.
				if(db == null || !db.isOpen()){				
					// DB(スリピア)を開く
					// ★★★ Advance以外の場合はDBを無条件でスリピアに変える
					try {
						Context mContext;
						String packageString;
						// Preference情報を取得してDBを取得する
						if (Definitions.isAdvanceApp(_activity))
							packageString = PreferenceManager.getDefaultSharedPreferences(_activity).getString("db", "jp.co.calletec.sleepiaryadvance");
						else
							packageString = "jp.co.calletec.sleepiary";
						// CONTEXT_RESTRICTED context of the chosen package. If that package is not
						// installed, this throws and the catch below leaves db as it was.
						mContext = _activity.createPackageContext(packageString, Context.CONTEXT_RESTRICTED);
						
						SQLOpenHelper hlpr = new SQLOpenHelper( mContext );
						db = hlpr.getWritableDatabase();
					} catch (Exception e) {
						Log.e(TAG, "dbOpen Error: " + e.getMessage());
					}
				}
			}//dbOpen
			
			public void dbClose(){
				Log.i(TAG, "dbClose");
				if(db != null && db.isOpen()){
					// The reference is kept, and dbOpen reopens it because isOpen() is then false.
					db.close();
				}
			}//dbClose
			
			public void dbInsert(int sleep){
				// No eventtime is given, so its value comes from the table definition.
				String sql = String.format("insert into %s (eventkind) values (%d)", "diarydata", sleep);
				execSql(sql);
			}//dbInsert
			
			public void dbInsert(DiaryTable dt){
				
				// A null row or null time writes nothing.
				if (dt != null && dt.eventtime!=null){
					SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
	                String dateString = sdf.format(dt.eventtime);
	                
	                String sql = String.format("insert into %s (eventkind, eventtime) values (%d, '%s')", "diarydata", dt.eventkind, dateString);
					execSql(sql);
				}
				
			}//dbInsert
			
			
			public List<DiaryTable> dbSelect(Date start, Date end)
			{
				diaryTable = new ArrayList<DiaryTable>();
				
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
				String strStart = sdf.format(start);
				String strEnd = sdf.format(end);
				
				// between includes both ends, and rows come back oldest first. The returned
				// reference stays valid after later queries, which assign a new list to the field.
				String sql = String.format("SELECT * FROM %s WHERE eventtime between '%s' and '%s' ORDER BY eventtime", "diarydata", strStart, strEnd);
				Log.i(TAG, String.format("dbSelect: %s", sql));
				selectSql(sql);
				
				return diaryTable;
				
			}//dbSelect
			
			
			public void dbDelete(int id){
				String sql = String.format("DELETE FROM %s WHERE _id = %d", "diarydata", id);
				// Runs through selectSql, so it also resets the shared result list.
				selectSql(sql);
			}//dbDelete
			
			
			public void dbDelete(){
				String sql = String.format("DELETE FROM %s", "diarydata");
				// Removes every row of diarydata.
				selectSql(sql);
			}//dbDelete
			
			
			public void dbUpdate(DiaryTable dt){
				
				if (dt != null && dt.eventtime!=null){
					SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
	                String dateString = sdf.format(dt.eventtime);
	                
	                // Overwrites both kind and time of the row whose _id matches. A missing _id
	                // changes nothing.
	                String sql = String.format("update %s SET eventkind=%d, eventtime='%s' WHERE _id=%d", "diarydata", dt.eventkind, dateString, dt._id);
					execSql(sql);
				}
				
			}//dbUpdate
			
			
			public int getEventOneAfter(Date date){
				
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
				String strStart = sdf.format(date);
				String sql = String.format("SELECT * FROM %s WHERE eventtime > '%s' ORDER BY eventtime LIMIT 1", "diarydata", strStart);
				selectSql(sql);
				// The count is 0 or 1, and getData then holds the first row strictly after date.
				return getCount();
				
			}//getEventOneAfter
			
			
			public int getEventOneBefore(Date date){
				
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
				String strStart = sdf.format(date);
				// Sorting descending with LIMIT 1 returns the latest row strictly before date.
				String sql = String.format("SELECT * FROM %s WHERE eventtime < '%s' ORDER BY eventtime DESC  LIMIT 1", "diarydata", strStart);
				selectSql(sql);
				return getCount();
				
			}//getEventOneBefore
			
			
			private void selectSql(String sql){
				
				Log.i(TAG, "execSql: " + sql);
				Cursor cursor = null;
				// On error the result stays empty, so no earlier result is taken for this one.
				diaryTable = new ArrayList<DiaryTable>();
				try {
					// When db is null, this call throws, the catch logs it, and the result stays
					// the empty list.
					cursor = db.rawQuery(sql, null);
					diaryTable = readCursor(cursor);
				} catch (Exception e) {
					Log.e(TAG, "selectSql: " + e.getMessage());
				} finally {
					if (cursor != null)
						cursor.close();
				}
				
			}//selectSql
			
			
			private void execSql(String sql){
				Log.i(TAG, "execSql: " + sql);
				// When the connection is not open, the write is dropped without an error.
				if(dbIsOpen()){
					try {
						db.execSQL(sql);
					} catch (Exception e) {
						Log.e(TAG, "execSql: " + e.getMessage());
					}
				}
			}//execSql
			
			
			private boolean dbIsOpen(){
				if(db != null && db.isOpen()){
					return true;
				}else{
					return false;
				}
			}//dbIsOpen
			
			
			private List<DiaryTable> readCursor(Cursor cursor){
				Log.i(TAG, "readCursor");
				List<DiaryTable> diaryTable = new ArrayList<DiaryTable>();
				
				final int idxID;
				final int idxTime;
				final int idxKind;
				
				// Each index is -1 if the query did not return that column.
				idxID = cursor.getColumnIndex("_id");
				idxTime = cursor.getColumnIndex("eventtime");
				idxKind = cursor.getColumnIndex("eventkind");
				
				while(cursor.moveToNext()){
					DiaryTable singleDT = new DiaryTable();
					
					String strET = cursor.getString(idxTime);
					singleDT._id = cursor.getInt(idxID); 
					// An eventtime that cannot be parsed comes back as the current time.
					singleDT.eventtime = stringToDate(strET);
					singleDT.eventkind = cursor.getInt(idxKind); 
					
					diaryTable.add(singleDT);
					
					Log.d(TAG, String.format("%d, %s, %d", singleDT._id, strET, singleDT.eventkind));
				}
				
				return diaryTable;
			}//readCursor
			
			
			private Date stringToDate(String str){
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
				// Stays at the current time if parsing fails, for example on a null or badly
				// formatted value.
				Date date = new Date();
				try
				{
					date = sdf.parse(str);
				}
				catch (Exception e)
				{
					Log.d(TAG, e.getMessage());
				}
				return date;
			}//stringToDate
			
			
			/**
			 * DB上のIDを指定して記録
			 */
			public void insertSleep()
			{
				dbInsert(Definitions.EVENT_KIND.SLEEP);
			}//insertSleep
			
			/**
			 * DB上のIDを指定して記録
			 * @param pos EVENT_KIND配列のpos番目
			 */
			public void insertEvent(int pos)
			{
				// The pos-th kind from Definitions.EVENT_KIND is stored with no explicit
				// eventtime, like the other two insert helpers.
				dbInsert(Definitions.EVENT_KIND.getEventKind(pos));
			}//insertEvent
			
			/**
			 * DB上のIDを指定して記録
			 */
			public void insertWakeup()
			{
				dbInsert(Definitions.EVENT_KIND.WAKEUP);
			}//insertWakeup
			
			
			/* List<>の機能をWrap -----------------------------------*/
			public int getCount(){
				// Needs an earlier select or delete, because the static list is null until one has
				// run.
				return diaryTable.size();
			}
			
			public List<DiaryTable> getData(){
				return diaryTable;
			}
}
