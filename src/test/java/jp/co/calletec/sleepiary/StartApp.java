/*
 * A single test renders the launcher activity's window to a PNG in target, then clicks the diary
 * button and saves the diary's surface bitmap. Native graphics mode makes the drawing produce real
 * pixels. The qualifiers fix a 360×640 dp screen at 2x density. The target directory must already
 * exist, since the PNG output stream is opened there.
 */
package jp.co.calletec.sleepiary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

/**
 * The start: launches the app's launcher activity, as the manifest names it, under Robolectric
 * and saves what its screen shows to target/main-screen.png, then opens the diary from its button
 * and saves the diary's surface to target/diary-screen.png.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDrawingSurfaceView.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The intent names whatever activity the manifest marks as the launcher, so the test
		// follows the manifest instead of a fixed class.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity main = Robolectric.buildActivity(activityOf(launch), launch).setup().get();
		View screen = main.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; at 2x density the screen is 720×1280
		// pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		save(bitmap, "main-screen.png");

		main.findViewById(R.id.btnDiary).performClick();
		Intent diaryIntent = shadowOf(main).getNextStartedActivity();
		Activity diary = Robolectric.buildActivity(activityOf(diaryIntent), diaryIntent).setup().get();
		// The content view's first child is taken to be the diary's SurfaceView. Its shadow holds
		// the bitmap that was created once the view was attached and laid out.
		ShadowDrawingSurfaceView surface = Shadow.extract(((ViewGroup) diary.findViewById(android.R.id.content)).getChildAt(0));
		save(surface.getBitmap(), "diary-screen.png");
	}

	private static Class<? extends Activity> activityOf(Intent intent) throws ClassNotFoundException {
		// Needs an explicit component; asSubclass throws ClassCastException if the named class is
		// not an Activity.
		return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
	}

	private static void save(Bitmap bitmap, String name) throws IOException {
		File file = new File("target", name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file.getAbsolutePath());
	}
}
