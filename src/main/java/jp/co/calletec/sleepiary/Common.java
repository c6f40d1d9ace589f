/*
 * Returns a copy of a Date with the time of day set to midnight. It formats the date in the
 * default time zone, keeps the date part and parses it back with 00:00:00.
 */
package jp.co.calletec.sleepiary;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Common {

	/** Log tag */
	private static final String TAG = "Common";

	/**
	 * dateから"時刻を00:00:00にした"Dateを生成する
	 */
	public Date supressHours(Date date) {
		Date newdate = null;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The first 10 characters of the pattern are exactly the yyyy-MM-dd part.
		String shortformat = formatter.format(date).substring(0, 10);
		try {
			newdate = formatter.parse(String.format("%s 00:00:00", shortformat));
		} catch (Exception e) {
			// A parse failure is only logged, so callers get null.
			Log.d(TAG, "ViewDiary: " + e.getMessage());
		}
		return newdate;
	}
}
