/*
 * Robolectric tests of the PDF export screen reached from the diary's menu. Setup stores a 30-day
 * list length and inserts three diary rows. pdf(row) opens the diary, picks menu item 0, starts
 * PDFExporter from the intent that produced and taps one export row. waitFor then polls until the
 * background work ends in an alert dialog or a started activity. The tests check the saved file
 * and its page count, two quick taps, the mail intent, and the failure dialog when the Downloads
 * directory is missing.
 */
package jp.co.calletec.sleepiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.co.calletec.sleepiary.advance.PDFExporter;

/** Job 11: the diary's PDF menu item. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDrawingSurfaceView.class, qualifiers = "w360dp-h640dp-xhdpi")
public class PdfTest {

	private static final int MENU_PDF = 0;
	/**
	 * Tests create or delete this directory to decide whether the PDF can be written.
	 */
	private final File downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);

	@Before
	public void thirtyDaysOfRows() {
		// The page count checks expect 3 pages from this value, as ceil(30 / 14).
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putString("list_days", "30").commit();
		DiaryRows.insert(Definitions.LOG_SLEEP, DiaryRows.at(2, 23, 0));
		DiaryRows.insert(Definitions.LOG_WAKEUP, DiaryRows.at(1, 6, 20));
		DiaryRows.insert(Definitions.EVENT_KIND.EVENT04, DiaryRows.at(1, 12, 0));
	}

	/** Opens the PDF screen from the diary's menu and taps a row of its list. */
	private PDFExporter pdf(int row) {
		DiaryScreen diary = DiaryScreen.openFromMain();
		DiaryScreen.clickMenu(diary.activity, MENU_PDF);
		Intent intent = shadowOf(diary.activity).getNextStartedActivity();
		PDFExporter pdf = Robolectric.buildActivity(PDFExporter.class, intent).setup().get();
		ListView list = pdf.findViewById(R.id.listExport);
		// Tapping passes the row's view, with the row as both position and id; the tests use row 0
		// to save to a file and row 1 to send by mail.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		return pdf;
	}

	/** Waits for the PDF threads: each end shows a dialog, or, for mail, starts the mail app. */
	private static void waitFor(PDFExporter pdf, int dialogs) throws InterruptedException {
		// Gives up after 1000 rounds of 10 ms sleep, roughly ten seconds plus idle time, with an
		// AssertionError.
		for (int i = 0; i < 1000; i++) {
			DiaryScreen.idle();
			// Mail ends by starting an activity rather than showing a dialog. peek leaves that
			// intent in place so toMailSendsThePdf can still take it.
			if (finished() >= dialogs || shadowOf(pdf).peekNextStartedActivity() != null) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("the PDF was not finished");
	}

	/** The success or failure dialogs that PDF threads have shown. */
	private static int finished() {
		int shown = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// ProgressDialog is itself an AlertDialog, so it is excluded explicitly, and dismissed
			// dialogs are skipped through isShowing.
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
				shown++;
			}
		}
		return shown;
	}

	private File pdfFile() {
		// Matches only exported names, with 14 digits after the prefix; the assertion then
		// requires exactly one such file.
		File[] files = downloads.listFiles((dir, name) -> name.matches("Sleepiary_PDF_[0-9]{14}\\.pdf"));
		assertEquals(1, files.length);
		return files[0];
	}

	@Test
	public void toFileWritesThePdfAndShowsItsPath() throws Exception {
		downloads.mkdirs();
		PDFExporter pdf = pdf(0);
		waitFor(pdf, 1);
		File file = pdfFile();
		assertEquals("保存先：" + file.getPath(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// ISO-8859-1 maps each byte to one char, so byte-level PDF markers can be searched as
		// text.
		String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(content.startsWith("%PDF-"));
		// The trailing space keeps a larger count such as 30 from matching.
		assertTrue("ceil(30 / 14) pages", content.contains("/Count 3 "));
	}

	@Test
	public void aSecondQuickTapWritesAWholePdfToo() throws Exception {
		downloads.mkdirs();
		PDFExporter pdf = pdf(0);
		ListView list = pdf.findViewById(R.id.listExport);
		// The second tap comes before any waiting, so both exports run together. Each must show
		// its own dialog, and every file in Downloads must still hold all 3 pages.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		waitFor(pdf, 2);
		assertEquals(2, finished());
		for (File file : downloads.listFiles()) {
			String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
			assertTrue(file.getName(), content.contains("/Count 3 "));
		}
	}

	@Test
	public void toMailSendsThePdf() throws Exception {
		downloads.mkdirs();
		PDFExporter pdf = pdf(1);
		waitFor(pdf, 1);
		// Takes the intent that waitFor only peeked at.
		Intent sent = shadowOf(pdf).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(Uri.fromFile(pdfFile()), sent.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void aFileThatCannotBeWrittenGivesTheFailureDialog() throws Exception {
		// With Downloads gone there is nowhere to write the file, so the export must end in the
		// failure dialog.
		downloads.delete();
		PDFExporter pdf = pdf(0);
		waitFor(pdf, 1);
		assertEquals("PDFを出力できませんでした", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
