package jp.co.calletec.sleepiary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host part of a SurfaceView that Robolectric leaves out: a surface the size of the view
 * whose canvas draws on a bitmap, created (callbacks surfaceCreated, then surfaceChanged) once
 * the view is attached and laid out, at the main looper's next turn as on a device.
 */
@Implements(SurfaceView.class)
public class ShadowDrawingSurfaceView extends ShadowSurfaceView {

	private final BitmapHolder holder = new BitmapHolder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Implementation
	@Override
	protected void onAttachedToWindow() {
		new Handler(Looper.getMainLooper()).post(() -> {
			int width = realView.getWidth();
			int height = realView.getHeight();
			holder.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
				callback.surfaceCreated(holder);
			}
			holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
		});
	}

	/** The bitmap the view last drew on. */
	public Bitmap getBitmap() {
		return holder.bitmap;
	}

	private static class BitmapHolder extends ShadowSurfaceView.FakeSurfaceHolder {
		private Bitmap bitmap;

		@Override
		public Canvas lockCanvas() {
			return new Canvas(bitmap);
		}
	}
}
