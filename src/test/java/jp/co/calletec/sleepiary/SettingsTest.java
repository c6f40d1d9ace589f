/*
 * Robolectric tests of the settings activity, which the main screen opens from its first menu
 * item. setUp blanks the event02 name before the main activity starts, then builds the settings
 * activity from the intent that main started. The tests check summaries, the validation of the day
 * count, the database choice that is refused until the free package is installed, and a renamed
 * event reaching the main screen's spinner. The helpers open each preference's dialog through the
 * settings list, act on it, and idle the main looper so the results are visible before asserting.
 */
package jp.co.calletec.sleepiary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 6: the settings screen, opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private MainActivity main;
	private Intent settingsIntent;
	/**
	 * The app's own settings activity, built like any other activity.
	 */
	private Preference settings;

	@Before
	public void setUp() {
		// An empty name must make the summary fall back to the preference's description, as the
		// first test checks.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putString("event02", "").commit();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(0);
		settingsIntent = shadowOf(main).getNextStartedActivity();
		settings = Robolectric.buildActivity(Preference.class, settingsIntent).setup().get();
	}

	@Test
	public void summariesShowTheCurrentValuesOrTheDescription() {
		// setUp never writes list_days, so 14 here is the value the app starts with.
		assertEquals("14", settings.findPreference("list_days").getSummary());
		assertEquals("トイレ", settings.findPreference("event01").getSummary());
		assertEquals("empty name: its description", "お風呂", settings.findPreference("event02").getSummary());
		assertEquals("Advance版のデータベース", settings.findPreference("db").getSummary());
	}

	@Test
	public void daysShownTakesOnlyANumberAboveZero() {
		EditTextPreference days = (EditTextPreference) settings.findPreference("list_days");
		enter(days, "7");
		assertEquals("7", days.getText());
		assertEquals("7", days.getSummary());
		// Empty text, zero, and 99999999999, which is above the int maximum of 2147483647, are
		// each rejected, so the text stays 7.
		enter(days, "");
		enter(days, "0");
		enter(days, "99999999999");
		assertEquals("7", days.getText());
	}

	@Test
	public void freeDatabaseIsRefusedUntilTheFreeAppIsInstalled() {
		ListPreference db = (ListPreference) settings.findPreference("db");
		// Row 0 is the free version's database. Without that package the value keeps the advance
		// package and a refusal dialog appears.
		choose(db, 0);
		assertEquals("jp.co.calletec.sleepiaryadvance", db.getValue());
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.nosleepiaryfree), shadowOf(refusal).getMessage());

		// Registering a package under the free name with the shadow package manager is enough for
		// the same choice to be accepted.
		PackageInfo free = new PackageInfo();
		free.packageName = Definitions.PACKAGE_NAME_FREE;
		shadowOf(settings.getPackageManager()).installPackage(free);
		choose(db, 0);
		assertEquals(Definitions.PACKAGE_NAME_FREE, db.getValue());
		assertEquals("無料版のデータベース", db.getSummary());
	}

	@Test
	public void renamedEventsShowInTheSpinnerBackOnTheMainScreen() {
		enter((EditTextPreference) settings.findPreference("event01"), "昼寝");
		settings.finish();
		// Delivering the result mimics returning to main, and the spinner's first entry must then
		// show the new name.
		shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
		Spinner events = main.findViewById(R.id.spnEvents);
		assertEquals("昼寝", events.getItemAtPosition(0));
	}

	/** Opens the preference's dialog from the settings list, as a tap does. */
	private void open(DialogPreference preference) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Finds the preference's list position by identity and clicks it there, since the
			// dialog opens only through the list.
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(null, i, i);
			}
		}
		// Lets the posted dialog work finish so getDialog returns the shown dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void enter(EditTextPreference preference, String text) {
		open(preference);
		// The text goes into the dialog's field first. The positive button then commits it through
		// the preference's own checks.
		preference.getEditText().setText(text);
		((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void choose(ListPreference preference, int row) {
		open(preference);
		((AlertDialog) preference.getDialog()).getListView().performItemClick(null, row, row);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
