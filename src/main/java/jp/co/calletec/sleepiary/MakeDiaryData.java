package jp.co.calletec.sleepiary;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;
import java.util.List;

/**
 * DiaryTableからDiaryView表示用データを作成する
 */
public class MakeDiaryData {

	/** 何日前から取得するか */	
	private int LIST_DAYS;
	/** Diary表示用データ */
	private int[][] LogData;
	/** Event表示用データ */
	private int[][] EventData;
	/** SleepLength表示用データ */
	private int[] SleepLength;

	public MakeDiaryData(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// "list_days" is stored as a string; a non-numeric value makes Integer.valueOf throw.
		LIST_DAYS = Integer.valueOf(sp.getString("list_days", context.getResources().getString(R.string.LIST_DAYSDescription)));
	}
	
	/**
	 * DiaryTabelデータをDiaryViewデータ形式に変換する
	 * 
	 * @param aryDiaryTable DiaryTabelデータ
	 * @return 基底日付値
	 */
	public Date makeDiaryData(List<DiaryTable> aryDiaryTable) {
		// DiaryData初期化
		Date standardDate = getStandardDate(aryDiaryTable);
		// Row 0 is the day of the latest record and row LIST_DAYS is the oldest shown. Each row
		// has 48 half-hour slots.
		LogData = new int[LIST_DAYS + 1][48];
		EventData = new int[LIST_DAYS + 1][48];
		SleepLength = new int[LIST_DAYS + 1];
		
		int preday = 0;
		int prehour = 0;
		int preevent = 0;
		// Records must arrive in time order, because the fill loop below only walks forward from
		// the previous sleep or wake record.
		boolean sleeping = true;

		for (int i = 0; i < SleepLength.length; i++) {
			SleepLength[i] = 0;
		}
		for (DiaryTable dt : aryDiaryTable) {
			int newday = getDateDiff(standardDate, dt.eventtime);
			// Half-hour slot index; for example 07:45 gives 7 * 2 + 1 = 15.
			int newhour = (dt.eventtime.getHours() * 2) + (int) Math.floor(dt.eventtime.getMinutes() / 30);
			// 系統立てたイベント記録かどうか調べる
			if (dt.eventkind < Definitions.EVENT_KIND.EVENT01) {
				// 寝てる/起きてるに関与する動作かどうか調べる
				int newevent = dt.eventkind;
				if (newevent == Definitions.EVENT_KIND.SLEEP && preevent == Definitions.EVENT_KIND.WAKEUP) {
					// 起きた *** → 寝た *** のパターンで、寝るまでの間GraphViewには起きた状態で表示させたい
					sleeping = false;
				}
				if (newevent == Definitions.EVENT_KIND.SLEEP && preevent == Definitions.EVENT_KIND.SLEEP) {
					// 寝た A → 寝た B　のパターンで、Aの次Bの時刻まではAの状態を継続してセットしたい
					sleeping = true;
				}
				if (newevent == Definitions.EVENT_KIND.WAKEUP && preevent == Definitions.EVENT_KIND.SLEEP) {
					// 寝た → 起きた のパターンで、起きるまでの間GraphViewには寝た状態で表示させたい
					sleeping = true;
				}

				// 前回イベントから今回イベントに至るまでの時間的間隙を最近化してGraphData配列にセットする（記録された時点で1分相当分は割合的には微量なので、30分ごとの値に丸める）
				int tmpday = preday;
				int tmphour = prehour;
				// The position (LIST_DAYS - day) * 48 + slot grows with time. Example with
				// LIST_DAYS 7: day 1, slot 46 gives 6 * 48 + 46 = 334. Each step fills the next
				// slot with the state before this record.
				while ((LIST_DAYS - tmpday) * 48 + tmphour < (LIST_DAYS - newday) * 48 + newhour) {
					tmphour++;
					if (tmphour > 47) {
						tmphour = 0;
						tmpday--;
					}
					setLogData(tmpday, tmphour, (sleeping ? Definitions.LOG_SLEEP : Definitions.LOG_WAKEUP));
					// Sleep slots are counted on the day of the closing record, so a night across
					// midnight is counted entirely on that day.
					setSleepLength(newday, getSleepLength(newday) + (sleeping ? 1 : 0));
				}

				// 時間を丸めたことによって頓挫しそうなイベント情報を埋め込む
				if (newevent == Definitions.EVENT_KIND.SLEEP) {
					// The record's own slot is marked 2 for both sleeping and waking.
					setLogData(newday, newhour, Definitions.LOG_SEMI_SLEEP); // 寝かけ
				} else if (newevent == Definitions.EVENT_KIND.WAKEUP) {
					setLogData(newday, newhour, Definitions.LOG_SEMI_SLEEP); // 起きかけ
				}
				// 今してたイベントの記録（次のイベントまでの時間の割合配分時に使う）
				preday = newday;
				prehour = newhour;
				preevent = newevent;
			} else {
				// Free events go only to EventData and leave the sleep state and previous position
				// unchanged. A later event in the same slot overwrites an earlier one.
				setEventData(newday, newhour, dt.eventkind);
			}
		}	
		return standardDate;
	}

	/**
	 * 最も後の時刻を基底日として取得する
	 * 
	 * @param aryDiaryTable DiaryTableデータ
	 * @return 基底日付値
	 */
	private Date getStandardDate(List<DiaryTable> aryDiaryTable) {
		// Starting from the epoch lets any record become the latest; an empty or null list uses
		// the current time.
		Date standardDate = new Date(0L);
		if (aryDiaryTable == null || aryDiaryTable.isEmpty()) {
			// DiaryTableのデータが無い場合
			standardDate = new Date();

		} else {
			for (DiaryTable dt : aryDiaryTable) {
				if (standardDate.before(dt.eventtime)) {
					standardDate = dt.eventtime;
				}
			}
		}
		return standardDate;
	}

	/**
	 * LogData配列へデータセット
	 * 
	 * @param day 日付
	 * @param hour 時刻（時）
	 * @param value 設定値
	 */
	private void setLogData(int day, int hour, int value) {
		// Days older than LIST_DAYS are dropped. Negative days cannot occur, because the base date
		// is the latest record.
		if (day <= LIST_DAYS) {
			LogData[day][hour] = value;
		}
	}

	/**
	 * EventData 配列へデータセット
	 * 
	 * @param day 日付
	 * @param hour 時刻（時）
	 * @param value 設定値
	 */
	private void setEventData(int day, int hour, int value) {
		if (day <= LIST_DAYS) {
			EventData[day][hour] = value;
		}
	}
	
	/**
	 * SleepLength 配列に設定
	 * 
	 * @param day 日付
	 * @param value 設定値
	 */
	private void setSleepLength(int day, int value) {
		if (day <= LIST_DAYS) {
			SleepLength[day] = value;
		}
	}
	
	/**
	 * SleepLength 配列から値を取得
	 * 
	 * @param day 日付
	 * @return 値
	 */
	private int getSleepLength(int day) {
		int ret = 0;
		if (day <= LIST_DAYS) {
			ret = SleepLength[day];
		}
		return ret;
	}

	/**
	 * 2つのDateの差を取得する
	 * 
	 * @param base 基準日
	 * @param target 比較日
	 * @return 基準日と比較日の差
	 */
	private int getDateDiff(Date base, Date target) {
		Common common = new Common();
		// Both dates are cut to local midnight, so the result counts calendar days: base 10th
		// 01:00 and target 9th 23:00 give 1.
		return (int) ((common.supressHours(base).getTime() - common.supressHours(target).getTime()) / (1000 * 60 * 60 * 24));
	}

	/**
	 * LogDataを取得
	 * 
	 * @return LogData配列
	 */
	public int[][] getLogData() {
		return LogData;
	}

	/**
	 * LogDataを設定
	 * 
	 * @param logData 設定値
	 */
	public void setLogData(int[][] logData) {
		LogData = logData;
	}

	/**
	 * EventDataを取得
	 * 
	 * @return EventData配列
	 */
	public int[][] getEventData() {
		return EventData;
	}

	/**
	 * EventDataを設定
	 * 
	 * @param eventData 設定値
	 */
	public void setEventData(int[][] eventData) {
		EventData = eventData;
	}

	/**
	 * SleepLengthを取得
	 * 
	 * @return SleepLength配列
	 */
	public int[] getSleepLength() {
		return SleepLength;
	}

	/**
	 * SleepLengthを設定
	 * 
	 */
	public void setSleepLength(int[] sleepLength) {
		SleepLength = sleepLength;
	}

	/**
	 * LIST_DAYSを取得
	 * 
	 */
	public int getListDays() {
		return LIST_DAYS;
	}

}
