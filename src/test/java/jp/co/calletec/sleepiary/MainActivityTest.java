/*
 * Robolectric tests of the main screen, each on a MainActivity built in setUp. They check the
 * diarydata kinds that the sleep, wake-up and event buttons store (through DiaryRows) and the
 * toasts they show. They also check how the brightness bar sets the window's screen brightness
 * across pause and resume, and that the diary button starts ViewDiaryActivity.
 */
package jp.co.calletec.sleepiary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-5: the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Kept so the brightness test can pause and resume the same activity.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
	}

	@Test
	public void sleepButtonStoresKindOneAndToastsItsName() {
		main.findViewById(R.id.btnSleep).performClick();
		assertEquals(Collections.singletonList(1), DiaryRows.kinds());
		assertEquals("寝た", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wakeupButtonStoresKindZero() {
		main.findViewById(R.id.btnWakeup).performClick();
		assertEquals(Collections.singletonList(0), DiaryRows.kinds());
		assertEquals("起きた", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eventButtonStoresTheChosenEventsKind() {
		Spinner events = main.findViewById(R.id.spnEvents);
		assertEquals(Arrays.asList("トイレ", "お風呂", "食事", "運動", "薬"), Arrays.asList(
				events.getItemAtPosition(0), events.getItemAtPosition(1), events.getItemAtPosition(2),
				events.getItemAtPosition(3), events.getItemAtPosition(4)));
		// The kind is 11 plus the spinner position: position 2 gives 13 and position 4 gives 15.
		events.setSelection(2);
		main.findViewById(R.id.btnEvent).performClick();
		events.setSelection(4);
		main.findViewById(R.id.btnEvent).performClick();
		assertEquals(Arrays.asList(13, 15), DiaryRows.kinds());
		assertEquals("薬", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void brightnessIsSavedOnPauseAndBackAfterResume() {
		SeekBar bar = main.findViewById(R.id.seekBrightness);
		bar.setProgress(30);
		// Progress 30 becomes brightness 0.30, progress divided by 100.
		assertEquals(0.30f, main.getWindow().getAttributes().screenBrightness, 1e-6f);

		controller.pause();
		// Pausing gives the window back the system default, -1, while the progress is kept for the
		// resume.
		assertEquals(-1f, main.getWindow().getAttributes().screenBrightness, 0f);
		controller.resume();
		assertEquals(30, bar.getProgress());
		assertEquals(0.30f, main.getWindow().getAttributes().screenBrightness, 1e-6f);

		bar.setProgress(0);
		// Progress 0 maps to -1, the system default, rather than a brightness of 0.
		assertEquals("the bar's bottom is the system default", -1f, main.getWindow().getAttributes().screenBrightness, 0f);
	}

	@Test
	public void diaryButtonOpensTheDiary() {
		main.findViewById(R.id.btnDiary).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		// Only the started intent's target class is checked; the diary itself is not launched.
		assertEquals(ViewDiaryActivity.class.getName(), started.getComponent().getClassName());
	}
}
