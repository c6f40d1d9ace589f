/*
 * Robolectric tests of the diary screen, run on a 360x640dp xhdpi screen with the drawing-surface
 * shadow. Each test seeds the diarydata table through DiaryRows and opens the diary the way the
 * main screen does through DiaryScreen. It then drives touches and dialogs and checks the grid
 * arrays, the popup's text or the stored rows. Some tests call MakeDiaryData and SerializeData
 * directly instead. Every date is built relative to today by DiaryRows.at, so the expectations
 * hold on any run day.
 */
package jp.co.calletec.sleepiary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 9, 10, 13 and 14: the diary grid, its edit popup, its saved state and the sample rows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDrawingSurfaceView.class, qualifiers = "w360dp-h640dp-xhdpi")
public class DiaryTest {

	/**
	 * Pattern for the popup's date field; popupLine joins it with HH:mm, and the result must match
	 * the popup's own formatting or every popup assertion fails.
	 */
	private static final String DAY = "yyyy/MM/dd(EEE)";

	@Before
	public void sevenDaysShown() {
		// commit() stores the value synchronously, before any activity in the test reads it. With
		// seven days listed, the row arithmetic below holds: the bottom of the seven drawn rows
		// (row 6 from the top) is the newest row's day, and data index 0 is that same day.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putString("list_days", "7").commit();
	}

	/** A night from two days ago to yesterday, and a toilet visit yesterday noon. */
	private static void rowsUpToYesterday() {
		// The newest of these rows is yesterday noon, so yesterday is the newest day; 06:20 falls
		// in slot 12 (6 * 2 + 20 / 30) and noon in slot 24.
		DiaryRows.insert(Definitions.LOG_SLEEP, DiaryRows.at(2, 23, 0));
		DiaryRows.insert(Definitions.LOG_WAKEUP, DiaryRows.at(1, 6, 20));
		DiaryRows.insert(Definitions.EVENT_KIND.EVENT01, DiaryRows.at(1, 12, 0));
	}

	private static String popupLine(Date date, String name) {
		// Joins date, time and name with single spaces as DiaryScreen.popupText does; an empty
		// name leaves a trailing space, which is what an empty popup shows.
		return new SimpleDateFormat(DAY).format(date) + " " + new SimpleDateFormat("HH:mm").format(date) + " " + name;
	}

	@Test
	public void rowsStoredFromTheMainScreenShowInTheDiary() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnSleep).performClick();
		main.findViewById(R.id.btnEvent).performClick();
		// get(0) is the oldest row, the sleep row. The event stored right after it is expected in
		// the same half-hour slot, e.g. 13:47 gives 13 * 2 + 47 / 30 = 27.
		Date stored = DiaryRows.all().get(0).eventtime;
		int slot = stored.getHours() * 2 + stored.getMinutes() / 30;

		ViewDiary view = DiaryScreen.openFromMain().view();
		// A row's own slot gets the semi-sleep mark rather than the plain sleep value, and only
		// the event array gets the event kind.
		assertEquals(Definitions.LOG_SEMI_SLEEP, view.getLogData()[0][slot]);
		assertEquals(Definitions.EVENT_KIND.EVENT01, view.getEventData()[0][slot]);
	}

	@Test
	public void dragPinchZoomAndDoubleTapMoveTheGrid() {
		rowsUpToYesterday();
		DiaryScreen screen = DiaryScreen.openFromMain();
		// Same row step as DiaryScreen.slot: 30 logical units times the 1.2 cell factor times the
		// fit scale (view width / 680.6).
		float rowHeight = 30F * 1.2F * screen.view().getWidth() / 680.6F;
		float[] row1 = screen.slot(1, 10);

		// Dragging up by exactly one row height scrolls the grid one day, so the cell under row 1,
		// slot 10 (05:00), becomes five days ago instead of six.
		screen.drag(row1, new float[] { row1[0], row1[1] - rowHeight });
		screen.longPress(1, 10);
		assertEquals("dragged up a row", popupLine(DiaryRows.at(5, 5, 0), ""), DiaryScreen.popupText());
		screen.back();

		// A double tap refits the grid, so the same point reads six days ago again.
		screen.doubleTap(row1);
		screen.longPress(1, 10);
		assertEquals("fitted again", popupLine(DiaryRows.at(6, 5, 0), ""), DiaryScreen.popupText());
		screen.back();

		// The activity hands the zoom window coordinates, so the point that stays put is the
		// fingers' middle read as a point of the view: row 3's middle when the view's offset is
		// taken off.
		float[] row3 = screen.slot(3, 10);
		int[] offset = new int[2];
		screen.view().getLocationInWindow(offset);
		screen.pinch(new float[] { row3[0] - offset[0], row3[1] - offset[1] }, 100, 200);
		// The pinch from 100 to 200 apart doubles the zoom, so 0.8 unzoomed rows below row 3's
		// middle is 0.4 of a zoomed row. That is short of the half row that would cross into row
		// 4, and row 3 is four days ago.
		screen.longPressAt(new float[] { row3[0], row3[1] + 0.8F * rowHeight });
		assertEquals("zoomed twice: 0.8 rows below is still row 3", popupLine(DiaryRows.at(4, 5, 0), ""), DiaryScreen.popupText());
	}

	@Test
	public void makeDiaryDataFillsSlotsBetweenRows() {
		List<DiaryTable> rows = Arrays.asList(
				DiaryRows.row(Definitions.LOG_WAKEUP, DiaryRows.at(10, 10, 0)),
				DiaryRows.row(Definitions.LOG_SLEEP, DiaryRows.at(2, 23, 0)),
				DiaryRows.row(Definitions.LOG_WAKEUP, DiaryRows.at(1, 6, 30)),
				DiaryRows.row(Definitions.EVENT_KIND.EVENT02, DiaryRows.at(1, 12, 0)),
				DiaryRows.row(Definitions.LOG_SLEEP, DiaryRows.at(0, 22, 0)));
		MakeDiaryData data = new MakeDiaryData(RuntimeEnvironment.getApplication());
		// makeDiaryData returns the newest row's time; indexes count days back from that day, so
		// index 2 is the 23:00 sleep's day.
		assertEquals(DiaryRows.at(0, 22, 0), data.makeDiaryData(rows));
		int[][] log = data.getLogData();

		// Slot 46 is 23:00 (23 * 2). The following slot 47 is asleep, and so is yesterday's slot
		// 12 (06:00), up to the 06:30 wake-up in slot 13.
		assertEquals("a sleep row's own slot", 2, log[2][46]);
		assertEquals("sleeping until the wake-up", 1, log[2][47]);
		assertEquals(1, log[1][12]);
		assertEquals("a wake-up row's own slot", 2, log[1][13]);
		assertEquals("awake from the wake-up to the next sleep", 0, log[1][14]);
		// On the newest day, 21:30 (slot 43) is still awake and the 22:00 sleep row marks slot 44.
		assertEquals(0, log[0][43]);
		assertEquals(2, log[0][44]);
		// 23:00 to 06:30 is 7.5 hours, that is 15 half-hour slots, all stored in index 1.
		assertArrayEquals("15 slots slept, counted on the wake-up's day",
				new int[] { 0, 15, 0, 0, 0, 0, 0, 0 }, data.getSleepLength());
		// Slot 24 is noon; the event leaves the log value at 0 because the person is awake then.
		assertEquals("an event lands in EventData only", Definitions.EVENT_KIND.EVENT02, data.getEventData()[1][24]);
		assertEquals(0, log[1][24]);
		// The wake-up ten days back lies outside the listed days and does not appear, and the
		// arrays hold eight day rows.
		assertEquals("rows past list_days are dropped", 8, log.length);

		// Reusing the same object rebuilds every array from the new list. The newest row is now
		// today 06:00, so index 1 is yesterday, and its slot 45 (22:30) lies between the 22:00 and
		// 23:00 sleep rows.
		data.makeDiaryData(Arrays.asList(
				DiaryRows.row(Definitions.LOG_SLEEP, DiaryRows.at(1, 22, 0)),
				DiaryRows.row(Definitions.LOG_SLEEP, DiaryRows.at(1, 23, 0)),
				DiaryRows.row(Definitions.LOG_WAKEUP, DiaryRows.at(0, 6, 0))));
		assertEquals("still asleep from one sleep row to the next", 1, data.getLogData()[1][45]);
		assertEquals(2, data.getSleepLength()[1]);
	}

	@Test
	public void longPressOpensThePopupOnTheRowWithinHalfAnHourAfterTheSlot() {
		rowsUpToYesterday();
		DiaryScreen screen = DiaryScreen.openFromMain();

		// The bottom row is the newest row's day: yesterday.
		screen.longPress(6, 12);
		assertTrue(DiaryScreen.popup().isShowing());
		assertEquals(popupLine(DiaryRows.at(1, 6, 20), "起きた"), DiaryScreen.popupText());
		assertTrue(DiaryScreen.popup().getContentView().findViewById(R.id.btnUpdate).isEnabled());

		// The first Back only dismisses the popup, leaving the activity running.
		screen.back();
		assertFalse("Back closes the popup first", DiaryScreen.popup().isShowing());
		assertFalse(screen.activity.isFinishing());

		// Slot 10 is 05:00, and the nearest row (06:20) is more than 30 minutes after it, so the
		// popup is empty and both Update and Delete are disabled.
		screen.longPress(6, 10);
		assertEquals("no row within 30 minutes: an empty popup at the slot",
				popupLine(DiaryRows.at(1, 5, 0), ""), DiaryScreen.popupText());
		assertFalse(DiaryScreen.popup().getContentView().findViewById(R.id.btnUpdate).isEnabled());
		assertFalse(DiaryScreen.popup().getContentView().findViewById(R.id.btnDelete).isEnabled());

		screen.back();
		// Slot 40 is 20:00, later than the noon event, which is the newest row.
		screen.longPress(6, 40);
		assertEquals("after the newest row: an empty popup at the slot",
				popupLine(DiaryRows.at(1, 20, 0), ""), DiaryScreen.popupText());

		// One Back closes the popup; the next one finishes the activity.
		screen.back();
		screen.back();
		assertTrue("then Back leaves the screen", screen.activity.isFinishing());
	}

	@Test
	public void insertUpdateAndDeleteChangeTheTableAfterTheirConfirmDialogs() {
		rowsUpToYesterday();
		DiaryScreen screen = DiaryScreen.openFromMain();

		screen.longPress(6, 10);
		// Tapping the date field opens a DatePickerDialog; its OK moves the empty popup's date to
		// two days ago and keeps 05:00.
		tap(R.id.txtDate);
		Calendar twoDaysAgo = Calendar.getInstance();
		twoDaysAgo.setTime(DiaryRows.at(2, 5, 0));
		DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		datePicker.updateDate(twoDaysAgo.get(Calendar.YEAR), twoDaysAgo.get(Calendar.MONTH), twoDaysAgo.get(Calendar.DAY_OF_MONTH));
		datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		tap(R.id.txtEventName);
		// List position 3 yields kind 12, as the kinds check after the insert shows.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 3, 3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		DiaryScreen.idle();
		assertEquals(popupLine(DiaryRows.at(2, 5, 0), "お風呂"), DiaryScreen.popupText());
		DiaryScreen.confirm(R.id.btnInsert);
		// The new row at 05:00 two days ago sorts before the 23:00 sleep that same day, so it
		// comes first.
		assertEquals(Arrays.asList(12, 1, 0, 11), DiaryRows.kinds());
		assertEquals(DiaryRows.at(2, 5, 0), DiaryRows.all().get(0).eventtime);
		screen.back();
		// Row 5 from the top is two days ago, and slot 10 there is exactly the new row's time.
		screen.longPress(5, 10);
		assertEquals("a row at the pressed slot opens", popupLine(DiaryRows.at(2, 5, 0), "お風呂"), DiaryScreen.popupText());

		screen.back();
		screen.longPress(6, 12);
		tap(R.id.txtEventName);
		// OK is pressed with no list item chosen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		DiaryScreen.idle();
		assertEquals("OK without a choice keeps the kind", popupLine(DiaryRows.at(1, 6, 20), "起きた"), DiaryScreen.popupText());
		tap(R.id.txtTime);
		TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		timePicker.updateTime(7, 45);
		timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		DiaryScreen.idle();
		DiaryScreen.confirm(R.id.btnUpdate);
		// Index 2 is the wake-up row; only its time changes to 07:45, and the kinds stay as they
		// were.
		assertEquals(DiaryRows.at(1, 7, 45), DiaryRows.all().get(2).eventtime);
		assertEquals(Arrays.asList(12, 1, 0, 11), DiaryRows.kinds());

		// Delete acts on the row still open in the popup, the wake-up, so kind 0 leaves the table.
		DiaryScreen.confirm(R.id.btnDelete);
		assertEquals(Arrays.asList(12, 1, 11), DiaryRows.kinds());
		// Slot 15 (07:30) held the updated wake-up's mark; a 0 there shows the grid was rebuilt
		// without it.
		assertEquals("the grid is redrawn from the table", 0, screen.view().getLogData()[1][15]);
	}

	@Test
	public void aPressWhileTheDatabaseFailsToOpenFindsNoEarlierResult() {
		rowsUpToYesterday();
		DiaryScreen screen = DiaryScreen.openFromMain();
		// The free edition's database was chosen and that app is gone: dbOpen fails.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putString("db", Definitions.PACKAGE_NAME_FREE).commit();
		// The press must still open an empty popup at the slot, not reuse a row found by an
		// earlier lookup.
		screen.longPress(6, 10);
		assertEquals(popupLine(DiaryRows.at(1, 5, 0), ""), DiaryScreen.popupText());
	}

	/** Sends an ACTION_UP touch to a field on the popup's current page. */
	private static void tap(int id) {
		ViewFlipper flipper = DiaryScreen.popup().getContentView().findViewById(R.id.flipper1);
		long now = SystemClock.uptimeMillis();
		// Only ACTION_UP is sent, and the field reacts to it; idle() then runs posted work so the
		// opened dialog exists for the caller.
		flipper.getCurrentView().findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
		DiaryScreen.idle();
	}

	@Test
	public void flingStepsToThePreviousAndNextRows() {
		rowsUpToYesterday();
		DiaryScreen screen = DiaryScreen.openFromMain();
		screen.longPress(6, 12);

		// A fling to the right steps from the wake-up to the previous row, the sleep two days ago,
		// which is the oldest.
		screen.fling(true);
		assertEquals(popupLine(DiaryRows.at(2, 23, 0), "寝た"), DiaryScreen.popupText());
		assertEquals("no earlier row: a faint left arrow", 20, arrow(R.id.icon_flip_left));
		screen.fling(true);
		assertEquals("at the first row a fling to the past stays", popupLine(DiaryRows.at(2, 23, 0), "寝た"), DiaryScreen.popupText());

		// Two flings to the left step forward through the wake-up to the noon event, the newest
		// row, so now the right arrow is faint.
		screen.fling(false);
		screen.fling(false);
		assertEquals(popupLine(DiaryRows.at(1, 12, 0), "トイレ"), DiaryScreen.popupText());
		assertEquals(100, arrow(R.id.icon_flip_left));
		assertEquals(20, arrow(R.id.icon_flip_right));
	}

	private static int arrow(int id) {
		// Arrows read 20 when there is no row in that direction and 100 otherwise.
		return ((ImageView) DiaryScreen.popup().getContentView().findViewById(id)).getImageAlpha();
	}

	@Test
	public void theOpenPopupAndItsRowComeBackAfterPauseAndResume() {
		rowsUpToYesterday();
		DiaryScreen screen = DiaryScreen.openFromMain();
		screen.longPress(6, 12);

		// Stopping the activity hides the popup; a restart must show it again on the same row.
		screen.controller.pause().stop();
		assertFalse(DiaryScreen.popup().isShowing());
		screen.controller.restart().start().resume();
		DiaryScreen.idle();
		assertTrue(DiaryScreen.popup().isShowing());
		assertEquals(popupLine(DiaryRows.at(1, 6, 20), "起きた"), DiaryScreen.popupText());
	}

	@Test
	public void aCorruptSavedStateLoadsAsNothingAndReleasesTheFile() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Bytes that cannot load as saved state are written under the name the serializer reads.
		try (FileOutputStream out = app.openFileOutput("viewDiarySerializer.dat", Context.MODE_PRIVATE)) {
			out.write("no saved state".getBytes());
		}
		// Counts this process's open file descriptors through /proc/self/fd, which works only on
		// Linux.
		int open = new File("/proc/self/fd").list().length;
		assertNull(new SerializeData(app).LoadData());
		// An equal count means the failed load closed its stream.
		assertEquals("open files", open, new File("/proc/self/fd").list().length);
	}

	@Test
	public void sampleDataShowsInTheDiary() throws Exception {
		Date first = new SimpleDateFormat("yyyy-MM-dd").parse("2013-10-11");
		// Whole days from the first sample day to today, plus 2 (86400000 ms a day), so list_days
		// reaches back past every sample row.
		long days = (DiaryRows.at(0, 0, 0).getTime() - first.getTime()) / 86400000L + 2;
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putString("list_days", String.valueOf(days)).commit();
		new SQLDataTest().CreateTestData(RuntimeEnvironment.getApplication());

		ViewDiary view = DiaryScreen.openFromMain().view();
		// The standard date is the newest sample row's time.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2013-10-27 05:45:18"), view.getStandardDate());
		assertEquals("2013-10-27 00:15 asleep", 2, view.getLogData()[0][0]);
		assertEquals("asleep until the last wake-up at 05:45", 11, view.getSleepLength()[0]);
		assertEquals("2013-10-26 21:01 event 12", 12, view.getEventData()[1][42]);
	}
}
