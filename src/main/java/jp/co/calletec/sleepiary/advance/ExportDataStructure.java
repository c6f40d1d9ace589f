/*
 * Carries an icon bitmap and a title as a mutable pair, read and set through plain accessors; both
 * stay null until set.
 */
package jp.co.calletec.sleepiary.advance;

import android.graphics.Bitmap;

/**
 * 出力方法リストの1行分（アイコンとタイトル）を保持するクラス
 */
public class ExportDataStructure {
	/** アイコン */
	private Bitmap img;
	/** タイトル */
	private String title;

	public Bitmap getImg() {
		return img;
	}

	public void setImg(Bitmap img) {
		this.img = img;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
