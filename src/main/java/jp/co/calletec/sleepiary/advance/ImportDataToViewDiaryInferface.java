/*
 * Callback receiving the chosen export file name when import runs in diary-view mode.
 */
package jp.co.calletec.sleepiary.advance;

import java.util.EventListener;

public interface ImportDataToViewDiaryInferface extends EventListener {
	public void onDecideFileName(final String fname);
}
