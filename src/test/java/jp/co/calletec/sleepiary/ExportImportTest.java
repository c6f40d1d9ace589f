/*
 * Robolectric tests of export, import and Read, each started from a fresh MainActivity and its
 * options menu through DiaryScreen.clickMenu. Export writes a JSON array of every row into the
 * external Downloads directory, or sends that file by mail. Import and Read both list those files
 * in a chooser dialog. Import replaces the table on a background thread after a confirm dialog.
 * Read only shows the chosen file's rows in the diary.
 */
package jp.co.calletec.sleepiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.co.calletec.sleepiary.advance.ExportData;

/** Jobs 7, 8 and 12: export from the main screen's menu, import, and Read in the diary. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDrawingSurfaceView.class, qualifiers = "w360dp-h640dp-xhdpi")
public class ExportImportTest {

	/**
	 * Item ids of the options menus the screens build; clickMenu fails if the id is missing.
	 */
	private static final int MENU_EXPORT = 2;
	private static final int MENU_IMPORT = 3;
	private static final int MENU_READ = 1;

	/**
	 * JUnit makes a new instance for each test, so each test gets its own main screen.
	 */
	private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

	/**
	 * Where export writes and where import and Read look for files.
	 */
	private static File downloads() {
		return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
	}

	/**
	 * Kinds 1, 0 and 13, oldest first.
	 */
	private static void threeRows() {
		DiaryRows.insert(Definitions.LOG_SLEEP, DiaryRows.at(2, 23, 0));
		DiaryRows.insert(Definitions.LOG_WAKEUP, DiaryRows.at(1, 6, 20));
		DiaryRows.insert(Definitions.EVENT_KIND.EVENT03, DiaryRows.at(1, 12, 0));
	}

	/** Opens Export from the main screen's menu and taps a row of its list. */
	private ExportData export(int row) {
		DiaryScreen.clickMenu(main, MENU_EXPORT);
		// Built from the intent the main screen started, so ExportData receives the same extras;
		// row 0 of its list exports to a file, row 1 mails it.
		ExportData export = Robolectric.buildActivity(ExportData.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = export.findViewById(R.id.listExport);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		DiaryScreen.idle();
		return export;
	}

	private static File exportedFile() {
		// Exactly one file whose name matches the export pattern must exist.
		File[] files = downloads().listFiles((dir, name) -> name.matches("Sleepiary_export_[0-9]{14}\\.txt"));
		assertEquals(1, files.length);
		return files[0];
	}

	@Test
	public void exportToFileWritesEveryRowAsJsonAndShowsThePath() throws Exception {
		threeRows();
		export(0);
		File file = exportedFile();
		// Rows come out in table order: index 0 is the sleep two days ago and index 2 the event of
		// kind 13, with eventtime written as yyyy-MM-dd HH:mm:ss.
		JsonArray rows = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonArray();
		assertEquals(3, rows.size());
		assertEquals(13, rows.get(2).getAsJsonObject().get("eventkind").getAsInt());
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(DiaryRows.at(2, 23, 0)),
				rows.get(0).getAsJsonObject().get("eventtime").getAsString());
		assertEquals("保存先：" + file.getPath(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void aSecondQuickExportLeavesWholeJsonFiles() throws Exception {
		threeRows();
		ListView list = export(0).findViewById(R.id.listExport);
		// A second export right after the first; whether it writes a new file or the same name
		// again, every file must parse to all three rows.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		for (File file : downloads().listFiles()) {
			String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			assertEquals(json, 3, JsonParser.parseString(json).getAsJsonArray().size());
		}
	}

	@Test
	public void exportToMailSendsTheFile() {
		threeRows();
		ExportData export = export(1);
		Intent sent = shadowOf(export).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The mail intent's stream is the exported file's file URI.
		assertEquals(Uri.fromFile(exportedFile()), sent.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void exportWithNoRowsShowsTheFailureDialog() {
		export(0);
		assertEquals("エクスポートできませんでした", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// No rows means nothing is written: Downloads is either absent or empty.
		assertFalse(downloads().exists() && downloads().list().length > 0);
	}

	@Test
	public void importWithNoExportFileShowsNoData() {
		DiaryScreen.clickMenu(main, MENU_IMPORT);
		assertEquals("インポートできるファイルがありません", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	/** Chooses the only export file in the import / read dialog and taps its positive button. */
	private static void chooseTheFile() {
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// The chooser's view is a ListView; item 0 is the only export file there.
		ListView files = (ListView) shadowOf(chooser).getView();
		files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		DiaryScreen.idle();
	}

	/** Waits for the import thread, whose end closes its progress dialog. */
	private static void waitForImport() throws InterruptedException {
		// The import runs off the main thread, so this polls up to 500 times at 10 ms, running the
		// main looper each time. It stops when the progress dialog is hidden or the read-failure
		// dialog appears, and otherwise fails after about five seconds.
		for (int i = 0; i < 500; i++) {
			DiaryScreen.idle();
			Dialog latest = ShadowDialog.getLatestDialog();
			if (latest instanceof ProgressDialog && !latest.isShowing()
					|| latest instanceof AlertDialog && "ファイルを読み込めませんでした".equals(shadowOf((AlertDialog) latest).getTitle())) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("the import did not end");
	}

	@Test
	public void importReplacesAllRowsWithTheFilesRows() throws Exception {
		threeRows();
		export(0);
		List<DiaryTable> exported = DiaryRows.all();
		// A row of kind 15 that is missing from the file; the import must remove it.
		DiaryRows.insert(Definitions.EVENT_KIND.EVENT05, DiaryRows.at(0, 1, 0));

		DiaryScreen.clickMenu(main, MENU_IMPORT);
		chooseTheFile();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("置き換える", shadowOf(confirm).getTitle());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForImport();

		List<DiaryTable> imported = DiaryRows.all();
		// Only the file's rows remain, in their order, with their times.
		assertEquals(Arrays.asList(1, 0, 13), DiaryRows.kinds());
		for (int i = 0; i < imported.size(); i++) {
			assertEquals(exported.get(i).eventtime, imported.get(i).eventtime);
		}
	}

	@Test
	public void importOfAFileThatIsNotAnExportShowsTheErrorDialog() throws Exception {
		DiaryRows.insert(Definitions.LOG_SLEEP, DiaryRows.at(1, 23, 0));
		downloads().mkdirs();
		// The name matches the export pattern, so the chooser lists it, but the content is not
		// JSON.
		try (FileWriter writer = new FileWriter(new File(downloads(), "Sleepiary_export_20200101000000.txt"))) {
			writer.write("not an export");
		}
		DiaryScreen.clickMenu(main, MENU_IMPORT);
		chooseTheFile();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForImport();
		assertEquals("ファイルを読み込めませんでした", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("the table is left as it was", Arrays.asList(1), DiaryRows.kinds());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void readShowsTheFilesRowsInTheDiaryOnLightYellowUntilBack() {
		threeRows();
		export(0);
		// An empty table ensures that any rows drawn after Read can only come from the file.
		SQLDataAccessor accessor = new SQLDataAccessor();
		accessor.dbOpen(main);
		accessor.dbDelete();
		accessor.dbClose();

		DiaryScreen diary = DiaryScreen.openFromMain();
		assertEquals(0xFFFFFFFF, corner(diary));
		DiaryScreen.clickMenu(diary.activity, MENU_READ);
		chooseTheFile();
		assertTrue(diary.view().isFlagDisplayFromFile());
		// Index 0 is the file's newest day, yesterday; slot 12 is 06:20.
		assertEquals("the file's wake-up on its newest day, 06:20", Definitions.LOG_SEMI_SLEEP, diary.view().getLogData()[0][12]);
		assertEquals(Definitions.EVENT_KIND.EVENT03, diary.view().getEventData()[0][24]);
		// The grid's background turns from white to light yellow while it shows a file.
		assertEquals(0xFFFFFFCC, corner(diary));

		diary.controller.pause().resume();
		DiaryScreen.idle();
		assertEquals("the file view comes back after a pause", 0xFFFFFFCC, corner(diary));
		assertEquals(Definitions.EVENT_KIND.EVENT03, diary.view().getEventData()[0][24]);

		diary.back();
		assertTrue(diary.activity.isFinishing());
		// A diary opened after the finished one draws from the table again, on white.
		diary.controller.pause().stop().destroy();
		DiaryScreen again = DiaryScreen.openFromMain();
		assertFalse(again.view().isFlagDisplayFromFile());
		assertEquals(0xFFFFFFFF, corner(again));
	}

	/** The diary surface's bottom left pixel, below the grid and legend. */
	private static int corner(DiaryScreen diary) {
		ShadowDrawingSurfaceView surface = org.robolectric.shadow.api.Shadow.extract(diary.view());
		// Reads pixel (2, height - 2) from the shadow's bitmap, which needs the native graphics
		// mode set on the test.
		return surface.getBitmap().getPixel(2, surface.getBitmap().getHeight() - 2);
	}
}
