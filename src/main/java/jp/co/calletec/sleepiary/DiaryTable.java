/*
 * Mutable record for one diary row, holding its id, event time and event kind. The clone is
 * shallow, so a clone shares the same Date. init resets the record to unsaved: id -1, kind
 * EVENT_NO_DATA and the given or current time.
 */
package jp.co.calletec.sleepiary;

import java.util.Date;

/**
 * 日誌のデータを保持するクラス。データベースのテーブル構造とリンクがある。
 */
public class DiaryTable implements Cloneable {
	/** ID */
	public int _id;
	/** イベント時刻 */
	public Date eventtime;
	/** イベント種別 */
	public int eventkind;
	/** イベントの無いレコードの種別値 */
	public final int EVENT_NO_DATA = -1;
	
	/**
	 * Clone機能 
	 */
	@Override
	public DiaryTable clone() throws CloneNotSupportedException {
		return (DiaryTable) super.clone();
	}

	/**
	 * 現在日時を基準値として、初期化を行う
	 * 
	 */
	public void init() {
		init(new Date());
	}

	/**
	 * 渡された日時を基準値として、初期化を行う
	 * 
	 * @param date 基準値
	 */
	public void init(Date date) {
		_id = -1;
		eventtime = date;
		eventkind = EVENT_NO_DATA;
	}
}
