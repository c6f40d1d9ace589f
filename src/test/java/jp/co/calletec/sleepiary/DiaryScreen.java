package jp.co.calletec.sleepiary;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Test helper: the diary as a user reaches it (the main screen's diary button) and touches it.
 * Positions follow ViewDiary's layout: a header pair before every seventh day row, 48 half-hour
 * slots after the date column, all in logical units times the cell factors and the fit scale.
 */
final class DiaryScreen {

	final ActivityController<ViewDiaryActivity> controller;
	final ViewDiaryActivity activity;

	private DiaryScreen(ActivityController<ViewDiaryActivity> controller) {
		this.controller = controller;
		this.activity = controller.get();
	}

	static DiaryScreen openFromMain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnDiary).performClick();
		DiaryScreen screen = new DiaryScreen(Robolectric.buildActivity(ViewDiaryActivity.class,
				shadowOf(main).getNextStartedActivity()).setup());
		idle();
		return screen;
	}

	/** Taps an item of the screen's options menu, as the screen builds it. */
	static void clickMenu(Activity screen, int itemId) {
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(itemId);
		assertNotNull("menu item " + itemId, item);
		screen.onOptionsItemSelected(item);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	ViewDiary view() {
		return (ViewDiary) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Window coordinates of the middle of a slot in a day row, counted from the top row. */
	float[] slot(int rowFromTop, int slot) {
		float scale = view().getWidth() / 680.6F;
		float y = (28.5F * (rowFromTop / 7 + 1) + 30F * rowFromTop + 15F) * 1.2F * scale;
		float x = (15F + 1.25F * slot + 0.625F) * 8.2F * scale;
		int[] location = new int[2];
		view().getLocationInWindow(location);
		return new float[] { x + location[0], y + location[1] };
	}

	void longPress(int rowFromTop, int slot) {
		longPressAt(slot(rowFromTop, slot));
	}

	void longPressAt(float[] at) {
		long down = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0], at[1], 0));
		idle();
	}

	/** A quick horizontal swipe; to the right steps to the previous row. */
	void fling(boolean toTheRight) {
		float from = toTheRight ? 100 : 500;
		float step = toTheRight ? 100 : -100;
		long down = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, 600, 0));
		for (int i = 1; i <= 3; i++) {
			activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, from + step * i, 600, 0));
		}
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, from + step * 4, 600, 0));
		idle();
	}

	void back() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** One finger down at from, moved to to, and lifted. */
	void drag(float[] from, float[] to) {
		long down = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_MOVE, to[0], to[1], 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, to[0], to[1], 0));
		idle();
	}

	void doubleTap(float[] at) {
		long down = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			long time = down + 50 * i;
			activity.dispatchTouchEvent(MotionEvent.obtain(i < 2 ? down : down + 100, time, actions[i], at[0], at[1], 0));
		}
		idle();
	}

	/** Two fingers either side of middle, spread from fromDistance to toDistance apart. */
	void pinch(float[] middle, float fromDistance, float toDistance) {
		long down = SystemClock.uptimeMillis();
		float x = middle[0];
		float y = middle[1];
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x - fromDistance / 2, y, 0));
		activity.dispatchTouchEvent(twoFingers(down, down + 10, MotionEvent.ACTION_POINTER_2_DOWN, x, y, fromDistance));
		activity.dispatchTouchEvent(twoFingers(down, down + 20, MotionEvent.ACTION_MOVE, x, y, toDistance));
		activity.dispatchTouchEvent(twoFingers(down, down + 30, MotionEvent.ACTION_POINTER_2_UP, x, y, toDistance));
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, x - toDistance / 2, y, 0));
		idle();
	}

	private static MotionEvent twoFingers(long down, long time, int action, float x, float y, float distance) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = x + (i == 0 ? -distance : distance) / 2;
			coords[i].y = y;
		}
		return MotionEvent.obtain(down, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Date, time and event name on the popup's current page. */
	static String popupText() {
		ViewFlipper flipper = popup().getContentView().findViewById(R.id.flipper1);
		return text(flipper, R.id.txtDate) + " " + text(flipper, R.id.txtTime) + " " + text(flipper, R.id.txtEventName);
	}

	private static String text(ViewFlipper flipper, int id) {
		return ((TextView) flipper.getCurrentView().findViewById(id)).getText().toString();
	}

	/** Taps a popup button, then the confirm dialog's positive button. */
	static void confirm(int buttonId) {
		popup().getContentView().findViewById(buttonId).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}
}
