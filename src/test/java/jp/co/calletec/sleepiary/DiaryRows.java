package jp.co.calletec.sleepiary;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: reads and writes diarydata through the app's own SQLDataAccessor.
 */
final class DiaryRows {

	private DiaryRows() {
	}

	/** Every row, oldest first. */
	static List<DiaryTable> all() {
		SQLDataAccessor accessor = new SQLDataAccessor();
		accessor.dbOpen(RuntimeEnvironment.getApplication());
		List<DiaryTable> rows = new ArrayList<DiaryTable>(accessor.dbSelect(new Date(0), at(-36500, 0, 0)));
		accessor.dbClose();
		return rows;
	}

	/** The kinds of every row, oldest first. */
	static List<Integer> kinds() {
		List<Integer> kinds = new ArrayList<Integer>();
		for (DiaryTable row : all()) {
			kinds.add(row.eventkind);
		}
		return kinds;
	}

	/** A row of the given kind at the given time, not yet stored. */
	static DiaryTable row(int kind, Date time) {
		DiaryTable row = new DiaryTable();
		row.init(time);
		row.eventkind = kind;
		return row;
	}

	static void insert(int kind, Date time) {
		SQLDataAccessor accessor = new SQLDataAccessor();
		accessor.dbOpen(RuntimeEnvironment.getApplication());
		accessor.dbInsert(row(kind, time));
		accessor.dbClose();
	}

	/** The given local time on the day daysAgo days before today. */
	static Date at(int daysAgo, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, -daysAgo);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}
}
