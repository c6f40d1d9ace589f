/*
 * Holds app-wide constants: package names, database name, version and table, the log states, event
 * kind codes, grid cell sizes and alignment codes. It also has helpers that turn a spinner
 * position into an event kind, turn an event kind into a display name, and check which app package
 * is running or installed.
 */
package jp.co.calletec.sleepiary;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

/**
 * アプリ全体で使用する定数などのデータを定義するクラス 
 */
public class Definitions {

	/** AdvanceAppのPackageName */
	public static final String PACKAGE_NAME = "jp.co.calletec.sleepiaryadvance";
	/** FreeAppのPackageName */
	public static final String PACKAGE_NAME_FREE = "jp.co.calletec.sleepiary";
	/** アプリがAdvanceだったときのパッケージ名 */
	private static final String APP_NAME_ADVANCE = "jp.co.calletec.sleepiaryadvance";
	
	/** DB file name */
	static final String DB = "jp_co_calletec_sleepiary_data.db";
	/** DB Version */
	static final int DB_VERSION = 1;
	/** DB Table name */
	static final String DB_TABLE = "diarydata";
	
	/** 寝た */
	public static final int LOG_SLEEP = 1;
	/** 起きた */
	public static final int LOG_WAKEUP = 0;
	/** 寝かかりの状態 */
	public static final int LOG_SEMI_SLEEP = 2;

	/**
	 * イベント種別のナンバリング
	 */
	public static class EVENT_KIND {
		/**
		 * Sleep and wake-up kinds reuse the log state values 1 and 0, so a stored kind below
		 * EVENT01 doubles as a sleep/wake state.
		 */
		public static final int WAKEUP = LOG_WAKEUP;				// 起きた
		public static final int SLEEP = LOG_SLEEP;				// 寝た
	    /**
	     * Free events are numbered 11 to 15, above the sleep and wake-up kinds, so a kind of 11 or
	     * more means a free event rather than a sleep/wake change.
	     */
	    public static final int EVENT01 = 11;		// イベント項目1
	    public static final int EVENT02 = EVENT01 + 1;		// イベント項目2
	    public static final int EVENT03 = EVENT01 + 2;		// イベント項目3
	    public static final int EVENT04 = EVENT01 + 3;		// イベント項目4
	    public static final int EVENT05 = EVENT01 + 4;		// イベント項目5
	    
	    /**
	     * イベント区分を取得する
	     * 
	     * @param position スピナーの選択Index
	     * @return イベント区分
	     */
	    public static int getEventKind(int position) {
		    // Positions outside 0 to 4 fall through and return 0, which equals WAKEUP.
		    int ek = 0;
			switch (position) {
			case 0:
				ek = Definitions.EVENT_KIND.EVENT01;
				break;
			case 1:
				ek = Definitions.EVENT_KIND.EVENT02;
				break;
			case 2:
				ek = Definitions.EVENT_KIND.EVENT03;
				break;
			case 3:
				ek = Definitions.EVENT_KIND.EVENT04;
				break;
			case 4:
				ek = Definitions.EVENT_KIND.EVENT05;
				break;
			}
			return ek;
	    }
	    
	    /**
	     * イベント区分に対応するイベント名を取得する
	     * 
	     * @param context コンテキスト
	     * @param kind イベント区分
	     * @return イベント名
	     */
	    public static String getEventName(Context context, int kind) {
			// A kind that matches no case returns this empty string.
			String eventName = "";
	    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
	    	// リソースを取得する
	    	Resources res = context.getResources();
	    	switch (kind) {
	    	case EVENT_KIND.WAKEUP:
				eventName = res.getString(R.string.action_wakeup);
	    		break;
	    	case EVENT_KIND.SLEEP:
				eventName = res.getString(R.string.action_sleep);
	    		break;
	    	case EVENT_KIND.EVENT01:
				// User-renamed event names come from the default preferences under keys event01 to
				// event05, falling back to the resource descriptions; MainActivity fills its
				// spinner from the same keys.
				eventName = sp.getString("event01", res.getString(R.string.Event01Description));
	    		break;
	    	case EVENT_KIND.EVENT02:
				eventName = sp.getString("event02", res.getString(R.string.Event02Description));
	    		break;
	    	case EVENT_KIND.EVENT03:
				eventName = sp.getString("event03", res.getString(R.string.Event03Description));
	    		break;
	    	case EVENT_KIND.EVENT04:
				eventName = sp.getString("event04", res.getString(R.string.Event04Description));
	    		break;
	    	case EVENT_KIND.EVENT05:
				eventName = sp.getString("event05", res.getString(R.string.Event05Description));
	    		break;
	    	}
			return eventName;
	    }
	}

	/**
	 * 画面表示時のサイズに関する定数
	 */
	public static final float CELL_HEAD1_HEIGHT = 14.25f;
	public static final float CELL_HEAD2_HEIGHT = 14.25f;
	public static final float CELL_DATE_HEIGHT = 30;
	public static final float CELL_HOUR_HEIGHT = 14;
	public static final float CELL_HOUR_WIDTH = 1.25f;
	public static final float CELL_SLEEP_WIDTH = 8;
	/**
	 * For example, 1.25 × 12 gives a date cell width of 15.
	 */
	public static final float CELL_DATE_WIDTH = CELL_HOUR_WIDTH * 12;
	public static final float CELL_EVENT_HEIGHT = 10;

	/**
	 * Alignment codes, kept separate from the event kind numbers.
	 */
	public static final int LEFT = 0;
	public static final int CENTER = 1;
	public static final int RIGHT = 2;
	
	/**
	 * True when a package context for the free package can be created; any exception, such as the
	 * package not being installed, gives false.
	 */
	public static boolean isExistSleeipary(Context context) {
		boolean ret = false;
		try {
			context.createPackageContext(PACKAGE_NAME_FREE, Context.CONTEXT_RESTRICTED);
			ret = true;
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Compares the running app's package name with the advance package name; MainActivity uses
	 * this to decide whether to add the export and import menu items.
	 */
	public static boolean isAdvanceApp(Context context) {
		String appName = context.getApplicationContext().getPackageName();
		if (appName.equals(APP_NAME_ADVANCE)) {
			return true;
		} else {
			return false;
		}
	}
}
