/*
 * Lets the diary view notify its listener after each surface resize.
 */
package jp.co.calletec.sleepiary;

import java.util.EventListener;

public interface ViewDiaryToActivityEventInferface extends EventListener {
	
	public abstract void onSurfaceChanged();
}
