/*
 * Shows the sleep diary chart drawn by ViewDiary and turns touches into chart drag and zoom,
 * double-tap fitting, and a popup for editing one diary event. A long press maps the pressed point
 * to a time and loads the event within 30 minutes after it, or an undefined table at that time.
 * Horizontal flings page the popup through neighbouring events, and the insert, update and delete
 * buttons write popupData through SQLDataAccessor, then reload and redraw. Chart data comes from
 * the database window ending today, or from a file in the Downloads folder chosen through
 * ImportData. Popup state and the file choice are saved on pause and restored on resume, where
 * init must run before loadVariables because init resets popupData and isPopupViewing.
 */
package jp.co.calletec.sleepiary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ViewFlipper;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.co.calletec.sleepiary.advance.ImportData;
import jp.co.calletec.sleepiary.advance.ImportDataToViewDiaryInferface;
import jp.co.calletec.sleepiary.advance.PDFExporter;

/********************************************************************
 * 睡眠日記表示画面のActivity
 ********************************************************************/
public class ViewDiaryActivity extends Activity implements ViewDiaryToActivityEventInferface, ImportDataToViewDiaryInferface {

	/*************************
	 * 定数定義
	 *************************/
	// Debug-TAG
	private static final String TAG = "ViewDiaryActivity";
	
	/**
	 * Patterns for the popup's date and time fields; EEE adds the weekday name in the default
	 * locale, and HH gives a 24-hour clock that matches the time picker.
	 */
	private static final String DIALOG_DATE_FORMAT_STRING = "yyyy/MM/dd(EEE)";
	private static final String DIALOG_TIME_FORMAT_STRING = "HH:mm";

	// Intent識別コード
	private static final int EXPORT_ACTIVITY = 1; 

	// OptionsMenu
	private static final int MENU_ID1 = Menu.NONE;
	/**
	 * Menu.NONE is 0, so the two added items get IDs 0 and 1, which onOptionsItemSelected switches
	 * on.
	 */
	private static final int MENU_ID2 = Menu.NONE + 1;
	
	/*************************
	 * メンバ変数
	 *************************/
	// 描画対象のViewDiary
	private ViewDiary viewDiary; 

	// コンテキスト
	private Context context;

	// ジェスチャーイベントリスナ
	private GestureDetector gestureDetector;

	// ポップアップモード
	private boolean isPopupViewing;
	// ポップアップ画面の下位View（これがないとView配下にアクセスできない）
	private View popupView;
	
	// ポップアップ画面
	private PopupWindow popupWindow;
	/**
	 * Set in createPopupWindow and looked up again from popupView on every refreshPopupData.
	 */
	private ViewFlipper viewFlipper;
	
	// ポップアップ画面で表示するデータ
	private DiaryTable popupData;
	
	// フリック時の入眠・起床・イベントの左右端判定用
	private boolean flipLeftEnd, flipRightEnd;

	// インポートファイルからの表示フラグとファイル名
	private boolean flagDisplayFromFile;
	/**
	 * Plain file name inside the Downloads folder; fetchAllData reads it only while
	 * flagDisplayFromFile is true.
	 */
	private String importFileName;
	
	
	// インポートデータクラス
	private ImportData importData;

	// ダイアログで選択した番号
	private int selected;

	/*
	 * EventKindの配列（リスト表示上の表記順）
	 */
	private int[] EventKindList = {
			Definitions.EVENT_KIND.SLEEP,
			Definitions.EVENT_KIND.WAKEUP,
			Definitions.EVENT_KIND.EVENT01,
			Definitions.EVENT_KIND.EVENT02,
			Definitions.EVENT_KIND.EVENT03,
			Definitions.EVENT_KIND.EVENT04,
			Definitions.EVENT_KIND.EVENT05
	};

	/*********************************************************
	 * ジェスチャーイベントリスナの内容定義
	 * このActivity中にタッチイベントを検出した場合、以下のコールバックを受ける
	 *********************************************************/
	private final GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
		/**
		 * ロングタッチイベントのコールバック ポップアップを表示する
		 */
		@Override
		public void onLongPress(MotionEvent event) {
			// Runs only while the popup is hidden, so a long press on an open popup does not
			// replace the event being edited.
			Log.i(TAG, "onLongPress");
			if(popupWindow.isShowing() == false){
				// 画面サイズを取得
				WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
				// Uses the full display size, not the view size, as the frame ViewDiary.getTarget
				// maps the touch point into.
				Display disp = wm.getDefaultDisplay();
				// 縦画面で幅、高さ
				int windowWidth = disp.getWidth();
				int windowHeight = disp.getHeight();
				// ロングタッチの座標
				float X = event.getX();
				float Y = event.getY();
				// ロングタッチ座標のDate値を取得
				Date target = viewDiary.getTarget(X, Y, windowWidth, windowHeight); 
				// ロングタッチ座標時点とその翌ウィンドウのイベントを取得
				popupData = getEventThisWindow(target);
				// popupData now holds either the found event or an undefined table at the pressed
				// time; showPopup fills the fields from it.
				showPopup();
			}
		}
		
		/**
		 * ダブルタップイベントのコールバック
		 */
		@Override
		public boolean onDoubleTap(MotionEvent event) {
			Log.i(TAG, "onDoubleTap");
			if(popupWindow.isShowing() == false){
				// Double tap resets the chart fit only when no popup covers it.
				viewDiary.fit();
			}
			// Returning false leaves the double tap unconsumed, so onTouchEvent still redraws as
			// usual.
			return false; 
		}

		@Override
		public boolean onDown(MotionEvent event) { 
			Log.i(TAG, "onDown");
			return false;
		}
		
		/**
		 * フリックイベントのコールバック ポップアップ内の表示するデータのスクロールを行う
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Flips the popup page only for a mainly horizontal fling faster than 300 px/s. For
			// velocityX -500 and velocityY 200, dx 500 beats both dy and 300, and since e2 is left
			// of e1 the next event is shown.
			Log.i(TAG, "onFilling");
			// velocityXが閾値を上回った場合にポップアップ内のイベントをページフリップするようにする
			// velocityY（上下フリック）絡みは何もしない
			if(popupWindow.isShowing()){
				boolean flag = false;
				float dx = Math.abs(velocityX);
				float dy = Math.abs(velocityY);
				if(dx > dy && dx > 300){
					// A finger moving right means going back in time to the earlier event.
					if(e1.getX() < e2.getX()){ // 右（過去方向）に移動
						if(flipLeftEnd == false){
							// 1つ前の日記データに更新した後で、ポップアップを表示する
							viewFlipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.act_left_in_anim));
							viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.act_right_out_anim));		
							// The flipper moves first, so the refreshPopupData below writes the
							// new event into the page that has just become current.
							viewFlipper.showPrevious();
							popupData = getEventPrevious(popupData.eventtime);
						}
					} else { // 左（未来方向）に移動
						if(flipRightEnd == false){
							// 1つ後の日記データに更新した後で、ポップアップを表示する
							viewFlipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.act_right_in_anim));
							viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.act_left_out_anim));		
							// Flipping is skipped at either end, where the last refresh found no
							// neighbouring event.
							viewFlipper.showNext();
							popupData = getEventNext(popupData.eventtime);
						}
					}
					// Runs even when no flip happened at an end, which simply redraws the same
					// event and recomputes both end flags.
					refreshPopupData();
					flag = true;
				}
				// True only for a horizontal fling that passed the threshold while the popup was
				// open.
				return flag;
			}
			// A fling with the popup closed is not consumed, so the chart's own drag handling is
			// unaffected.
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			Log.i(TAG, "onScroll");
			return false;
		}

		@Override
		public void onShowPress(MotionEvent event) { 
			Log.i(TAG, "MotionEvent");
		}

		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			Log.i(TAG, "onSingleTapUp");
			return false;
		}
		
		@Override
		public boolean onDoubleTapEvent(MotionEvent event) {
			Log.i(TAG, "onDoubleTapEvent");
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			Log.i(TAG, "onSingleTapConfirmed");
	    	// Single taps are reported as handled here, but onTouchEvent ignores the detector's
	    	// return value.
	    	return true;
		}

	};


	/*********************************************************
	 * Activityのライフサイクルに応じたイベント処理
	 *********************************************************/
	/**
	 * アクティビティ作成時のコールバック
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		// Only the platform setup happens here; view, popup and data are rebuilt in onResume each
		// time the screen comes back.
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * 初期化イベント
	 */
	private void init() {
		// Each resume creates a new ViewDiary, popup window and ImportData, so listeners set on
		// the old ones are discarded.
		viewDiary = new ViewDiary(this);
		popupData = new DiaryTable(); 
		// The chart view is the whole content of the activity; the popup is shown on top of it.
		setContentView(viewDiary);
		createPopupWindow();
		gestureDetector = new GestureDetector(this, onGestureListener);
		// Registers this activity with ViewDiary's static listener, through which onSurfaceChanged
		// is called back.
		ViewDiary.setListener(this);

		// Reset here, and loadVariables may set it back to true from saved state.
		isPopupViewing = false;
		importData = new ImportData(this);
		// Static registration through which the import flow calls onDecideFileName.
		ImportData.setListener(this);
	}

	/**
	 * リジューム時のコールバック
	 */
	@Override
	public void onResume(){
		super.onResume();
		// Must be set before init and fetchAllData, which pass context to MakeDiaryData,
		// SQLDataAccessor and event name lookup.
		context = this;
		Log.i(TAG, "onResume");
		
		// Order matters: init builds fresh objects, loadVariables then overwrites the popup and
		// file fields, and fetchAllData uses the restored file flag.
		init();	
		loadVariables(this);
		fetchAllData();
	}

	/**
	 * ポーズ時のコールバック
	 */
	@Override
	public void onPause(){
		Log.i(TAG, "onPause") ;
		super.onPause();
		// Passing false dismisses the window but keeps isPopupViewing, so the saved state
		// remembers an open popup and onSurfaceChanged shows it again after resume.
		closePopup(false);
		// Stores popup visibility, popup data and the import-file choice for loadVariables in the
		// next onResume.
		saveVariables(this);
	}

	/**
	 * アクティビティ終了時のコールバック
	 */
	@Override
	protected void onDestroy(){
		Log.i(TAG, "onDestroy") ;
		super.onDestroy();
		// Closes any file-select or delete-confirm dialog the import flow still has open before
		// the activity goes away.
		if(importData != null){
			importData.dismissFileSelectDialog();
			importData.dismissDeleteConfirmDialog();
		}
	}
	
	/*********************************************************
	 * オプションメニュー関連イベント
	 *********************************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i(TAG, "onCreateOptionsMenu") ;
		// The export and import items are only added for the advance app; returning true in both
		// cases still allows the menu to be shown.
		if(Definitions.isAdvanceApp(this)){
			getMenuInflater().inflate(R.menu.main, menu);
			// Item IDs match the MENU_ID cases in onOptionsItemSelected.
			MenuItem menu1 = menu.add(Menu.NONE, MENU_ID1, Menu.NONE, R.string.pdf_export);
			MenuItem menu2 = menu.add(Menu.NONE, MENU_ID2, Menu.NONE, R.string.action_read);
			
			menu1.setIcon(android.R.drawable.ic_menu_upload);
			menu2.setIcon(android.R.drawable.ic_menu_set_as);
		}
		return true;
	}

    /**
     * メニュー選択時のコールバック
     */
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		Log.i(TAG, "onOptionsItemSelected: MENUID=" + item.getItemId()) ;
        switch (item.getItemId())
        {
            case MENU_ID1:
            {
                Log.d(TAG, "MENU_ID1 Clicked.");
                
                // PDF出力Activityを起動する
                Gson gson = new Gson();
                Intent intent = new Intent(this, PDFExporter.class);
                // Each dataset the chart currently holds is passed to PDFExporter as a JSON string
                // extra, so that activity works from what is on screen.
                intent.putExtra("LogData", gson.toJson(viewDiary.getLogData()));
                intent.putExtra("EventData", gson.toJson(viewDiary.getEventData()));
                intent.putExtra("SleepLength", gson.toJson(viewDiary.getSleepLength()));
                intent.putExtra("standardDate", gson.toJson(viewDiary.getStandardDate()));
                // The request code EXPORT_ACTIVITY marks the result of this export launch.
                this.startActivityForResult(intent, EXPORT_ACTIVITY);
                Log.d(TAG, "Preference kicked.");
                return true;
            }
            case MENU_ID2:
            {
                Log.d(TAG, "MENU_ID2 Clicked.");
                              
                // データインポートを実行する
                importData.setFlagFromDiary(true);
                importData.doImport();
                return true;
            }
        }
        // Any other item is handed to the platform.
        return super.onOptionsItemSelected(item);
    }

    /*********************************************************
	 * キー押下時のイベント
	 *********************************************************/
	/**
	 * キー押下時のコールバック
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, "onKeyDown") ;
		boolean f = false;
		// Back closes an open popup first and only leaves the screen on a second press;
		// closePopup(true) also clears isPopupViewing so it is not restored.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 戻るキー
			if(popupWindow.isShowing()){
				closePopup(true);
			}else{
				// ファイルからの読み込み状態を開放する
				flagDisplayFromFile = false;
				// Clearing the file flag here means the next data load reads the database rather
				// than the imported file.
				finish();
			}
			f = true;
		}
		// Other keys return false without calling the superclass handler.
		return f;
	}

	/*********************************************************
	 * タッチ操作時のイベントおよび表示データの移動処理
	 *********************************************************/
	/**
	 * タッチイベントのコールバック
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event){
		Log.i(TAG, "onTouchEvent: " + event.getAction()) ;
		// While the popup is open, the chart's drag and zoom state is left alone, but the gesture
		// detector still receives the event.
		if(!popupWindow.isShowing()){
			int pointerCount = event.getPointerCount();
			// getAction() is compared without masking, so the pointer cases match by the encoded
			// pointer index: ACTION_POINTER_UP for index 0 and the POINTER_2 constants for index
			// 1.
			switch(event.getAction()){
				// 1本目タッチ
				case MotionEvent.ACTION_DOWN:
					Log.i(TAG, "ACTION_DOWN");
					viewDiary.setModeDrag();
					break;
				// 1本目タッチ後、指を話した場合
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					Log.i(TAG, "ACTION_UP: pointercount = " + pointerCount);
					// Two pointers at an up event means one finger remains, so the chart is
					// readied for a drag instead of stopped.
					if(pointerCount == 2) {
						// 指が2本ある状態の場合
						viewDiary.setModePreDRAG();
					}
					else {
						viewDiary.setModeNone();
					}
					break;
				// 1本目タッチの後、指を動かした場合
				case MotionEvent.ACTION_MOVE:
					Log.i(TAG, "ACTION_MOVE");
					if(pointerCount == 2) {
						viewDiary.setModeZoom();
					}
					// Called on every move after the mode is updated, with two pointers switching
					// to zoom first.
					viewDiary.actionZoom(event);
					break;
				// 2本目タッチ
				case MotionEvent.ACTION_POINTER_2_DOWN:
					Log.i(TAG, "ACTION_POINTER_2_DOWN");
					viewDiary.setModeZoom();
					// Records the starting distance between the two fingers as the reference for
					// later zoom steps.
					viewDiary.setPreZoomLength(event);
					break;
				// 2本目を離した場合
				case MotionEvent.ACTION_POINTER_2_UP:
					Log.i(TAG, "ACTION_POINTER_2_UP");
					viewDiary.setModeDrag();
					break;
			}
			// Saves this event's position as the reference for the next move.
			viewDiary.setOldPosition(event);
		}
		// The detector sees every event, popup open or not, so long press, double tap and fling
		// still work.
		gestureDetector.onTouchEvent(event);
		// Redraws the chart after every touch event.
		viewDiary.doDraw();
		return false;
	}
	
	/*********************************************************
	 * ポップアップ画面の画面操作関連のイベント定義
	 *********************************************************/
	/**
	 * ポップアップ画面の作成。、ポップアップ画面が表示される際のボタン押下イベントを定義する。 
	 */
	@SuppressWarnings("deprecation")
	private void createPopupWindow() {
		// ポップアップ画面「PopupWindow」の作成
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the layout parameters are set explicitly on the next lines.
		popupView = inflater.inflate(R.layout.event_edit, null);		
		// ViewFlipperの作成
		viewFlipper = (ViewFlipper)popupView.findViewById(R.id.flipper1);
		// 画面全体サイズに対する親の横長、子の追従の設定
		popupView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,	ViewGroup.LayoutParams.WRAP_CONTENT));
		popupView.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.screen_background_dark_transparent));

		popupWindow = new PopupWindow(this);
		popupWindow.setContentView(popupView);	
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A non-focusable popup leaves key events with the activity, which is how onKeyDown sees
		// Back while the popup is open.
		popupWindow.setFocusable(false);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setAnimationStyle(R.style.AnimationFade);
		
		// 編集項目のViewへのリスナ設定
		for(int i = 0; i < viewFlipper.getChildCount(); i++){
			View view = viewFlipper.getChildAt(i);
			setOnClick_txtDate(view.findViewById(R.id.txtDate));
			setOnClick_txtTime(view.findViewById(R.id.txtTime));
			setOnClick_txtEventName(view.findViewById(R.id.txtEventName));
		}

		// ポップアップ画面へのタッチイベントをジェスチャー検出にも渡す
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
    		public boolean onTouch(View v, MotionEvent event) {
				Log.i(TAG, "onTouch in popupWindow");
    			gestureDetector.onTouchEvent(event);
    			return false;
    		}
    	});
	}

	/**
	 * 日付の選択用ダイアログ設定
	 * @param view
	 */
	public void setOnClick_txtDate(View view){
		// 日付選択Dialogの設定
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_UP:
					Log.i(TAG, "onClick_txtDate");
					Calendar calendar = Calendar.getInstance();
					// Reads popupData at tap time, so the picker opens on the event currently
					// shown.
					calendar.setTime(popupData.eventtime);
					int year = calendar.get(Calendar.YEAR);
					int month = calendar.get(Calendar.MONTH);
					int day = calendar.get(Calendar.DAY_OF_MONTH);
					int hour = calendar.get(Calendar.HOUR_OF_DAY);
					int minutes = calendar.get(Calendar.MINUTE);
					int second = calendar.get(Calendar.SECOND);
					DatePickerDialog alertDialog = new DatePickerDialog(v.getContext(),
							new DatePickerDialog.OnDateSetListener() {

						// イベント発効日の変更とポップアップ表示の更新
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							Log.d(TAG, "onDateSet:" + String.valueOf(year) + "/" + String.valueOf(monthOfYear + 1) + "/" + String.valueOf(dayOfMonth));
									// イベント発効日の変更処理を実行する							
									Calendar calendar = Calendar.getInstance();  
									// Keeps the event's hour, minute and second and replaces only
									// the date, with monthOfYear 0-based like Calendar.MONTH.
									calendar.set(year, monthOfYear, dayOfMonth, hour, minutes, second);
									popupData.eventtime = calendar.getTime();
									// ポップアップの表示を更新する
									refreshPopupData();
								}
							}, year, month, day);
					alertDialog.show();
					break;
				}
				// Not consuming the touch lets the field's own handling continue.
				return false;
			}
		});
	}
	
	/**
	 * 時刻の選択用ダイアログ設定
	 * @param view
	 */
	public void setOnClick_txtTime(View view){
		// 時刻選択Dialogの設定
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP){
					Log.i(TAG, "onClick_txtTime");					
					Calendar calendar = Calendar.getInstance();
					// The date part is taken now and reused when the new time is set.
					calendar.setTime(popupData.eventtime);
					int year = calendar.get(Calendar.YEAR);
					int month = calendar.get(Calendar.MONTH);
					int day = calendar.get(Calendar.DAY_OF_MONTH);
					int hour = calendar.get(Calendar.HOUR_OF_DAY);
					int minutes = calendar.get(Calendar.MINUTE);
					TimePickerDialog alertDialog = new TimePickerDialog(v.getContext(),
							new TimePickerDialog.OnTimeSetListener() {
								
						// イベント発効時刻の変更処理								
						public void onTimeSet(TimePicker view, int hour, int minutes) {
							Log.d(TAG, "onDateSet:" + String.valueOf(hour) + ":" + String.valueOf(minutes + 1));
										
									Calendar calendar = Calendar.getInstance();  									
									// Keeps the date, replaces hour and minute, and sets seconds
									// to 0.
									calendar.set(year, month, day, hour, minutes, 0);
									popupData.eventtime = calendar.getTime();
									// ポップアップの表示を更新する
									refreshPopupData();
								}
							}, hour, minutes, true);
					alertDialog.show();
				}
				return false;
			}
		});
	}

	/**
	 * イベントの選択用ダイアログ設定
	 * @param view
	 */
	public void setOnClick_txtEventName(View view){
		// イベント種別選択Dialogの設定
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP){
					Log.i(TAG, "onClick_txtEventName");
					// Names are in EventKindList order, so a row index maps straight to an event
					// kind.
					String[] items = makeEventList(v.getContext());
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(v.getContext());
					// The preselected row is the position of the current kind, and OK without a tap
					// keeps it. A kind not in EventKindList preselects row 0.
					selected = getEventPosition(popupData.eventkind);
					alertDialog.setSingleChoiceItems(items, selected,
							new DialogInterface.OnClickListener() {
								// which (値渡し) について
								// このリスナはイベント種別のリスト選択時に呼び出されるので、
								// リスト選択を行ったインデックス数(which)をセットする
								public void onClick(DialogInterface dialog, int whichSelect) {
									Log.d(TAG, "Selected: " + whichSelect);
									//　選択肢のIDを設定
									selected = whichSelect;
								}
							});
					alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						// [OK]ボタンを押下時の動作
						public void onClick(DialogInterface dialog, int whichButton) {
							// Turns the chosen row back into its event kind and shows it on the
							// popup.
							popupData.eventkind = getEventKind(selected);
							refreshPopupData();
						}
					});			
					alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						// [Cancel]ボタンを押下時の動作
						public void onClick(DialogInterface dialog, int whichButton) {
							// 処理をキャンセル
						}
					});
					// Cancel and dismissing the dialog leave popupData unchanged.
					alertDialog.show();
				}
				return false;
			}
		});
	}

	/**
	 * イベント種別名リストの編集
	 * @param context
	 * @return　イベント種別リスト内容
	 */
	private String[] makeEventList(Context context) {
		// One display name per entry in EventKindList, in the same order.
		String[] items = new String[EventKindList.length];
        for (int i = 0; i < items.length; i++) {
        	items[i] = Definitions.EVENT_KIND.getEventName(context, EventKindList[i]);
        }
		return items;
	}
	
	// ダイアログ選択番号からイベントIDを取得
	private int getEventKind(int position) {
		// position must be within 0 to 6, the indexes of EventKindList.
		return EventKindList[position];
	}
	
	// イベントIDからダイアログ選択番号を取得
	private int getEventPosition(int kind) {
		// Scans the whole list and returns the position whose kind matches.
		int pos = 0;
		for(int i = 0; i < EventKindList.length; i++) {
			if(EventKindList[i] == kind) pos = i;
		}
		return pos;
	}
	
	/**
	 * 登録ボタン押下時のイベント
	 * @param view
	 */
	public void onClick_btnInsert(View view){
		// After confirmation, inserts popupData as it is, then reloads and redraws the chart.
		Log.i(TAG, "onClick_btnInsert"); 
		
		final Resources r = getResources();
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(view.getContext());
		alertDialog.setTitle(r.getString(R.string.diary_insert));
		alertDialog.setMessage(r.getString(R.string.diary_insert_confirm));
		alertDialog.setIcon(android.R.drawable.ic_menu_add);
		alertDialog.setPositiveButton(getResources().getString(R.string.diary_insert_btn), new DialogInterface.OnClickListener() {
			// [OK]ボタンを押下時の動作
			public void onClick(DialogInterface dialog, int whichButton) {
				// Writes whatever popupData holds when OK is pressed, including edits made in the
				// popup.
				dbInsert(view.getContext());
				fetchAllData();
				viewDiary.doDraw();
			}
		});			
		alertDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			// [Cancel]ボタンを押下時の動作
			public void onClick(DialogInterface dialog, int whichButton) {
				// 処理をキャンセル
			}
		});
		alertDialog.show();
	}

	/**
	 * 修正ボタン押下時のイベント
	 * @param view
	 */	public void onClick_btnUpdate(View view){
		// Same confirm-then-write flow as insert, but updates the stored row for popupData.
		Log.i(TAG, "onClick_btnUpdate");

		final Resources r = getResources();
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(view.getContext());
		alertDialog.setTitle(r.getString(R.string.diary_update));
		alertDialog.setMessage(r.getString(R.string.diary_update_confirm));
		alertDialog.setIcon(android.R.drawable.ic_menu_save);
		alertDialog.setPositiveButton(getResources().getString(R.string.diary_edit), new DialogInterface.OnClickListener() {
			// [OK]ボタンを押下時の動作
			public void onClick(DialogInterface dialog, int whichButton) {
				// Update and delete run only for a loaded event, since refreshPopupData disables
				// both buttons when _id is -1.
				dbUpdate(view.getContext());
				fetchAllData();
				viewDiary.doDraw();
			}
		});			
		alertDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			// [Cancel]ボタンを押下時の動作
			public void onClick(DialogInterface dialog, int whichButton) {
				// 処理をキャンセル
			}
		});
		alertDialog.show();
	}
	
	/**
	 * 削除ボタン押下時のイベント
	 * @param view
	 */
	public void onClick_btnDelete(View view){
		// Confirms, deletes the row with popupData's _id, then reloads and redraws.
		Log.i(TAG, "onClick btnDelete");
		
		final Resources r = getResources();
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(view.getContext());
		alertDialog.setTitle(r.getString(R.string.diary_delete));
		alertDialog.setMessage(r.getString(R.string.diary_delete_confirm));
		alertDialog.setIcon(android.R.drawable.ic_menu_delete);
		alertDialog.setPositiveButton(getResources().getString(R.string.diary_delete), new DialogInterface.OnClickListener() {
			// [OK]ボタンを押下時の動作
			public void onClick(DialogInterface dialog, int whichButton) {
				dbDelete(view.getContext());
				fetchAllData();
				viewDiary.doDraw();
			}
		});			
		alertDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			// [Cancel]ボタンを押下時の動作
			public void onClick(DialogInterface dialog, int whichButton) {
				// 処理をキャンセル
			}
		});
		alertDialog.show();
	}

	/**
	 * データベースへの追加
	 */
	private void dbInsert(Context context){
		// Each write opens the database, does one operation and closes it again.
		SQLDataAccessor sqlDataAccessor = new SQLDataAccessor();
		sqlDataAccessor.dbOpen(context);
		sqlDataAccessor.dbInsert(popupData);
		sqlDataAccessor.dbClose();
	}

	/**
	 * データベースの修正
	 */
	private void dbUpdate(Context context){
		SQLDataAccessor sqlDataAccessor = new SQLDataAccessor();
		sqlDataAccessor.dbOpen(context);
		sqlDataAccessor.dbUpdate(popupData);
		sqlDataAccessor.dbClose();
	}

	/**
	 * データベースの削除
	 */
	private void dbDelete(Context context) {
		SQLDataAccessor sqlDataAccessor = new SQLDataAccessor();
		sqlDataAccessor.dbOpen(context);
		// Only the id is used, so the other popupData fields do not matter for deletion.
		sqlDataAccessor.dbDelete(popupData._id);
		sqlDataAccessor.dbClose();
	}

	/*********************************************************
	 * ポップアップの表示、制御メソッド
	 *********************************************************/
	/**
	 * ポップアップ画面の表示
	 */
	private void showPopup() {
		// Set before showing so the state survives onPause and can be restored by
		// onSurfaceChanged.
		isPopupViewing = true;	
		Log.i(TAG, "showPopup: viewing=" + isPopupViewing);
		popupWindow.showAtLocation(viewDiary, Gravity.CENTER, 0, 0);
		// Fills the fields only after the window is shown, so the current flipper page is filled.
		refreshPopupData();
	}
	
	/**
	 * ポップアップ画面の非表示
	 */
	private void closePopup(boolean flagdown) {
		// Only an explicit close clears the viewing flag; a close on pause keeps it for restoring.
		if(flagdown) isPopupViewing = false;
		Log.i(TAG, "closePopup: viewing=" + isPopupViewing) ;
		if(popupWindow.isShowing()){
			popupWindow.dismiss();
		}
	}
	
	// ポップアップ画面の表示データを更新する
	private void refreshPopupData() {
		// Reads the current flipper page each time so the fields written belong to the visible
		// page.
		viewFlipper = (ViewFlipper)popupView.findViewById(R.id.flipper1);
		View view = viewFlipper.getCurrentView();
		@SuppressLint("SimpleDateFormat") SimpleDateFormat sdfDate = new SimpleDateFormat(DIALOG_DATE_FORMAT_STRING);
		@SuppressLint("SimpleDateFormat") SimpleDateFormat sdfTime = new SimpleDateFormat(DIALOG_TIME_FORMAT_STRING);
		EditText txtDate = (EditText)view.findViewById(R.id.txtDate);
		TextView txtTime = (TextView)view.findViewById(R.id.txtTime);
		EditText txtEventName = (EditText)view.findViewById(R.id.txtEventName);
		Button btnUpdate = (Button)popupView.findViewById(R.id.btnUpdate);
		Button btnDelete = (Button)popupView.findViewById(R.id.btnDelete);
		ImageView imgLeft = (ImageView)popupView.findViewById(R.id.icon_flip_left);
		ImageView imgRight = (ImageView)popupView.findViewById(R.id.icon_flip_right);
		
		txtDate.setText(sdfDate.format(popupData.eventtime));
		txtTime.setText(sdfTime.format(popupData.eventtime));
		txtEventName.setText( Definitions.EVENT_KIND.getEventName(context, popupData.eventkind));
		// An _id of -1 marks a table that is not yet stored, for which only insert makes sense.
		if(popupData._id == -1){ 
			// None tableの場合は、更新ボタンと削除ボタンを無効にする
			btnUpdate.setEnabled(false);
			btnDelete.setEnabled(false);
		} else {
			btnUpdate.setEnabled(true);
			btnDelete.setEnabled(true);
		}
	
		// フリック操作の可不可を制御（可能：100、不可：20 でアイコン表示制御） 
		flipLeftEnd = isEmptyDiaryTable(getEventPrevious(popupData.eventtime));
		flipRightEnd = isEmptyDiaryTable(getEventNext(popupData.eventtime));
		// Alpha 20 dims an arrow when there is no event that way; 100 shows it as available.
		imgLeft.setAlpha((flipLeftEnd)  ? 20: 100);
		imgRight.setAlpha((flipRightEnd) ? 20: 100);
	}
	
	/*********************************************************
	 * 表示対象のデータを取得してViewDiaryクラスに渡す
	 *********************************************************/
	/**
	 * データベース（又はインポートファイル）から取得したデータをViewDiaryクラスに渡す
	 */
	private void fetchAllData() {
		// Reads either the imported file or the database window, then gives ViewDiary the log,
		// event and sleep-length data MakeDiaryData built.
		Log.i(TAG, "fetchAllData: fromFile=" + isFlagDisplayFromFile()) ;
		MakeDiaryData makeDiaryData = new MakeDiaryData(context);
		if(isFlagDisplayFromFile()){
			// Builds the path to the Downloads folder on external storage; the file name is
			// appended after another slash.
			String filename = Environment.getExternalStorageDirectory().getPath() + "/"+ Environment.DIRECTORY_DOWNLOADS;
			viewDiary.setStandardDate(makeDiaryData.makeDiaryData(importData.getDataFromFile(filename + "/" + importFileName)));
		}
		else {
			SQLDataAccessor sqlDataAccessor = new SQLDataAccessor();			
			// 当日を終端とする表示期間のデータを取得し、基準日付を設定する
			if(fetchWindowDayData(sqlDataAccessor, new Date()) > 0){
				viewDiary.setStandardDate(makeDiaryData.makeDiaryData(sqlDataAccessor.getData()));
			}
		}
		// ファイルからの表示かどうかをViewDiaryにも設定
		viewDiary.setFlagDisplayFromFile(isFlagDisplayFromFile());
		viewDiary.setLogData(makeDiaryData.getLogData());
		viewDiary.setEventData(makeDiaryData.getEventData());
		viewDiary.setSleepLength(makeDiaryData.getSleepLength());
	}
	
	/**
	 * 日記表示の起点日付を、表示日数ListDays分（1日＝24時間）だけ遡った日付から計算する。
	 * @param sqlDataAccessor : SQLデータアクセッサ
	 * @param date : 表示対象終端日付
	 * @return　表示Window中のデータ総件数
	 */
	private int fetchWindowDayData(SQLDataAccessor sqlDataAccessor, Date date) {
		// For getListDays 7, the start is 7 × 86,400,000 = 604,800,000 ms before date, then cut to
		// that day's 00:00:00. The end is date's day at 23:59:59, so the query covers 8 calendar
		// days.
		Log.i(TAG, "fetchWindowDayData: " + date) ;
		// 表示Window中のデータ総件数
		int count = 0;
		MakeDiaryData makeDiaryData = new MakeDiaryData(context);
		@SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// 終端日付をSQL用の日付形式に編集する。
		String enddate = formatter.format(date).substring(0, 10);
		// 表示日数分遡った開始日付を求める
		Date tmp_date = new Date(date.getTime() - 86400000L * makeDiaryData.getListDays());
		String startdate = formatter.format(tmp_date).substring(0, 10);
		try {
			// Parsing the padded strings back gives the exact day boundaries used in the query.
			Date s = formatter.parse(String.format("%s 00:00:00", startdate)); 
			Date e = formatter.parse(String.format("%s 23:59:59", enddate));
			sqlDataAccessor.dbOpen(context);
			sqlDataAccessor.dbSelect(s, e);
			sqlDataAccessor.dbClose();	
			// The count is read after closing, from the result the select already stored in the
			// accessor.
			count = sqlDataAccessor.getCount();
		} catch (Exception e) {
			Log.d(TAG, "ViewDiary: " + e.getMessage());
		}
		return count;
	}
	
	/*********************************************************
	 * 以下、各種イベントのコールバック処理
	 *********************************************************/	
	@Override
	public void onDecideFileName(String fileName) {
		// ファイル選択ダイアログで選択されたファイル名を受け取り設定、表示処理を実行する
		importFileName = fileName;
		// A null name means nothing was chosen: the name is cleared and the current display stays
		// as it is.
		if(fileName != null){
			setFlagDisplayFromFile(true);
			fetchAllData();
			viewDiary.doDraw();
		}
	}

	/**
	 * 指定されたDate以降（又は以前）で最初のイベント情報を取得する
	 * 無い場合は、未定義のDiaryTableを返す
	 */
	private DiaryTable getEvent(Date date, boolean dir) {
		// Opens its own accessor and returns the first row found, or an undefined table at the
		// given date.
		DiaryTable diaryTable = new DiaryTable();
		SQLDataAccessor sqlDataAccessor = new SQLDataAccessor();
		int count = 0;
		sqlDataAccessor.dbOpen(context);
		// true asks for the first event after date, false for the first before it.
		if(dir){ // 方向フラグ = true の場合に以降方向に取得する
			count = sqlDataAccessor.getEventOneAfter(date);
		} else {
			count = sqlDataAccessor.getEventOneBefore(date);
		}
		sqlDataAccessor.dbClose();
		if(count > 0){
			// Only the first row of the result is used.
			diaryTable = sqlDataAccessor.getData().get(0);
		} else {
			// init(date) gives the undefined table the javadoc describes, which the callers test
			// with isEmptyDiaryTable.
			diaryTable.init(date);
		}
		return diaryTable;
	}
	
	/**
	 * 指定時点以降で最初のイベントを取得する
	 * 指定時点から30分以内にイベントがない場合は、未定義のDiaryTableを返す
	 * @param targetDate
	 * @return
	 */
	public DiaryTable getEventThisWindow(Date targetDate) {
		// 指定時点以降のイベントを取得（getEventNextは指定時刻ちょうどを含まないため、1秒前から探す）
		DiaryTable dt = getEventNext(new Date(targetDate.getTime() - 1000L));
		// 指定座標位置とイベントとの時間差チェック
		// 指定座標位置30分以内にイベントがない場合は、未定義のDiaryを定義する
		if(dt != null){
			// 1800000 ms is 30 minutes. An event 45 minutes after the pressed time, or none at all,
			// gives an undefined table at the pressed time.
			if(isEmptyDiaryTable(dt) || dt.eventtime.getTime() - targetDate.getTime() > 1800000L){
				// Also replaces a found event that is too far away, so the popup opens at the
				// pressed time ready for insert.
				dt.init(targetDate);
			}
		}
		// Always a table: a found event at most 30 minutes after the pressed time, or an undefined
		// one.
		return dt;
	}

	/**
	 * 指定されたDate以降で最初のイベント情報を取得する
	 * 無い場合は、未定義のDiaryTableを返す
	 */
	private DiaryTable getEventNext(Date date) {
		// Looks strictly after date, which is why getEventThisWindow starts one second earlier.
		return getEvent(date ,true);
	}
	
	/**
	 * 指定されたDate以前で最初のイベント情報を取得する
	 * 無い場合は、未定義のDiaryTableを返す
	 */
	private DiaryTable getEventPrevious(Date date) {
		// Feeds flings back in time and the left-end check in refreshPopupData.
		return getEvent(date, false);
	}

	/**
	 * 事前に作成したDiaryTableが定義されたものか否かを判定する
	 * @return　true=未定義 / false=定義済み
	 */
	private boolean isEmptyDiaryTable(DiaryTable dt) {
		// -1 is the id marking a table that is not stored in the database.
		return (dt._id == -1) ? true : false;
	}

	@Override
	public void onSurfaceChanged() {
		// Shows the popup again after the surface is rebuilt if it was open before, using the
		// popupData restored in onResume.
		Log.i(TAG, "onSurfaceChanged: viewing=" + isPopupViewing) ;
		if(isPopupViewing){
			popupWindow.showAtLocation(viewDiary, Gravity.CENTER, 0, 0);
			refreshPopupData();
		}
	}

	private void saveVariables(Context context){
		// ViewDiarySerializer is an inner class, so it is created through this SerializeData
		// instance.
		SerializeData sd = new SerializeData(context);
		SerializeData.ViewDiarySerializer vds = sd.new ViewDiarySerializer();
		vds.setPopupViewing(isPopupViewing);
		vds.setPopupData(popupData);
		vds.setFlagDisplayFromFile(flagDisplayFromFile);
		vds.setImportFileName(importFileName);
		// Written as one record, which loadVariables reads back as a whole.
		sd.SaveData(vds);
	}
	
	private boolean loadVariables(Context context){
		SerializeData sd = new SerializeData(context);
		SerializeData.ViewDiarySerializer vds = sd.LoadData();
		// With no saved record, the fresh values from init and the current file fields are kept.
		if(vds != null){
			isPopupViewing = vds.isPopupViewing();
			popupData = vds.getPopupData();
			flagDisplayFromFile = vds.isFlagDisplayFromFile();
			importFileName = vds.getImportFileName();
		}
		// Reports whether saved state was found.
		return (vds != null);
	}
	
	/**
	 * フラグ：グラフをファイルから読み込んだかどうかを返す
	 */
	public boolean isFlagDisplayFromFile() {
		// True while the chart shows an imported file rather than the database window.
		return flagDisplayFromFile;
	}
	
	/**
	 * フラグ：グラフをファイルから読み込んだかどうかを設定する。
	 */
	public void setFlagDisplayFromFile(final boolean flagDisplayFromFile) {
		// Set true when a file is chosen and cleared by Back; fetchAllData reads it on the next
		// load.
		this.flagDisplayFromFile = flagDisplayFromFile;
	}

}
