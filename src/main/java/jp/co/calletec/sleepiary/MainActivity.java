/*
 * Main screen. The sleep, wake-up and event buttons store records through SQLDataAccessor, while
 * the diary button and the options menu open other screens. A seek bar sets this window's
 * brightness. currentBrightness is shared by the seek bar listener, onResume and onPause: it is
 * loaded from its own preferences file on resume, applied to the window, then saved and reset to
 * the system default on pause. The event spinner is filled from the user's event names and rebuilt
 * when the settings screen returns.
 */
package jp.co.calletec.sleepiary;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import jp.co.calletec.sleepiary.advance.ExportData;
import jp.co.calletec.sleepiary.advance.ImportData;

/**
 * メイン画面を担当するActivityクラス
 */
public class MainActivity extends Activity implements View.OnClickListener {

	/** ログクラス */
	static final String TAG = "MainActivity";
	/** 設定画面表示用Request ID */
	private static final int PREFERENCE_ACTIVITY = 1;
	/** エクスポート画面表示用Request ID */
	private static final int EXPORT_ACTIVITY = 2;
	/** DBアクセス用 */
	private SQLDataAccessor sqlDataAccessor;

	/** 輝度用デフォルト値 */
	private static final float BRIGHTNESS_DEFAULT = -1;
	/** 輝度設定上限値 */
    private static final int BRIGHTNESS_MAX = 50;
	
	/** 輝度制御用 */
	private float currentBrightness = BRIGHTNESS_DEFAULT;

	/**
	 * Set only when import is chosen from the menu; onDestroy uses it to dismiss the dialogs it
	 * opened.
	 */
	private ImportData importData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Button sizes and spinner items are set before the accessor and seek bar, and the layout
		// must be inflated first because both look up views by id.
		setControlProperties();
		addSpinerItems();
		// Created once here, but onClick opens and closes its database around each button press.
		sqlDataAccessor = new SQLDataAccessor();
		// 輝度制御用
		setSeekBarEvent();
	}
	
	// OptionMenuの作成
	private static final int MENU_ID1 = 0;
	private static final int MENU_ID2 = 1;
	private static final int MENU_ID3 = 2;
	private static final int MENU_ID4 = 3;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i(TAG, "onCreateOptionsMenu");
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Menu.NONE as order keeps items in the order they are added.
		int order = Menu.NONE;
		
		menu.add(Menu.NONE, MENU_ID1, order, R.string.action_settings).setIcon(android.R.drawable.ic_menu_preferences);

		// Export/Importメニューアイテム追加
		if (Definitions.isAdvanceApp(this)) {
			MenuItem menuExport = menu.add(Menu.NONE, MENU_ID3, order, R.string.action_export);
			MenuItem menuImport = menu.add(Menu.NONE, MENU_ID4, order, R.string.action_import);
			menuExport.setIcon(android.R.drawable.ic_menu_upload);
			menuImport.setIcon(android.R.drawable.ic_menu_set_as);
		}
		
		return true;
	}

	/**
	 * Activityの再開時の処理を行う
	 */
	@Override 
	protected void onResume() { 
		Log.d(TAG, "onResume");
		super.onResume(); 
		
		/** 輝度制御用 */
    	currentBrightness = loadBrightness();
        // Restores the brightness saved in onPause (or -1 if none was saved), applies it and moves
        // the slider to match.
        setBrightness(currentBrightness);
    	final SeekBar seekBar = (SeekBar) findViewById(R.id.seekBrightness);
		seekBar.setProgress(makeSeekBarValue(currentBrightness));

	    final Button btnSleep = (Button) findViewById(R.id.btnSleep);
	    // Listeners are set again on every resume; setting the same listener again simply replaces
	    // it.
	    btnSleep.setOnClickListener(this);

	    final Button btnWakeup = (Button) findViewById(R.id.btnWakeup);
	    btnWakeup.setOnClickListener(this);

	    final Button btnEvent = (Button) findViewById(R.id.btnEvent);
	    btnEvent.setOnClickListener(this);

	    final Button btnDiary = (Button) findViewById(R.id.btnDiary);
	    btnDiary.setOnClickListener(this);
	}

	/**
	 * Activityの休止時の処理を行う
	 */
   @Override
   protected void onPause() {
	    Log.i(TAG, "onPause");
        super.onPause();
	    /** 輝度制御用 */
        saveBrightness(currentBrightness);
        // After saving, the window override is cleared to -1, which hands brightness back to the
        // system setting while the screen is not shown.
        setBrightness(BRIGHTNESS_DEFAULT);
   }

   /**
    * Activityの終了時の処理を行う
    * 
    */
  @Override
  protected void onDestroy() {
	    Log.i(TAG, "onDestroy");
      super.onDestroy();
	  // importData stays null unless import was used, so the dialogs are dismissed only when they
	  // may exist; this keeps them from staying attached to a destroyed activity.
	  if (importData != null) {
		  importData.dismissFileSelectDialog();
		  importData.dismissDeleteConfirmDialog();
	  }
  }

  /**
   * Activityの結果の復帰時の処理を行う
   * 
   */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // Only the settings result is acted on: the event names may have changed, so the spinner
        // is rebuilt. Export results are ignored.
        switch (requestCode) {
        case PREFERENCE_ACTIVITY:
        	addSpinerItems();
            break;
        default:
            break;
        }
	}

	/**
	 * 各ボタンのイベント処理を行う
	 * 
	 * @param v View
	 * 
	 */
    @Override
    public void onClick(View v) {
	    Log.i(TAG, "onClick");
		// The database is opened for every click, the diary button included, and closed again
		// after the switch.
		sqlDataAccessor.dbOpen(this);
		Resources res = getResources();
		Toast ts;
	    switch(v.getId()){
	    case R.id.btnSleep:
	    	sqlDataAccessor.insertSleep();
			ts = Toast.makeText(this, res.getString(R.string.action_sleep), Toast.LENGTH_LONG);
			ts.show();
	        break;
	    case R.id.btnWakeup:
	    	sqlDataAccessor.insertWakeup();
			ts = Toast.makeText(this, res.getString(R.string.action_wakeup), Toast.LENGTH_LONG);
			ts.show();
	        break;
	    case R.id.btnEvent:
	        final Spinner selectSpinner = (Spinner) findViewById(R.id.spnEvents);
	    	sqlDataAccessor.insertEvent(selectSpinner.getSelectedItemPosition());
	    	
			// The toast shows the spinner's label, i.e. the user's name for the event just
			// recorded.
			ts = Toast.makeText(this, selectSpinner.getSelectedItem().toString(), Toast.LENGTH_LONG);
			ts.show();
	        break;
	    case R.id.btnDiary:
	        openDiaryView();
	        break;
	    }
		sqlDataAccessor.dbClose();
    }
    
    /**
     * SeekBarにControlイベントを作成する
     */
    private void setSeekBarEvent() {
    	// The window's current brightness is read only if no value has been set yet; in onCreate
    	// that is always the case, since the field starts at the default.
    	if (currentBrightness == BRIGHTNESS_DEFAULT) {
            currentBrightness = getBrightness();	
    	}
    	final SeekBar seekBar = (SeekBar) findViewById(R.id.seekBrightness);
    	// A maximum of 50 limits the slider to brightness 0 to 0.5, because values are progress /
    	// 100.
    	seekBar.setMax(BRIGHTNESS_MAX);
		seekBar.setProgress(makeSeekBarValue(currentBrightness));
	    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
	        // つまみがドラッグされると呼ばれる
	        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	        	Log.v("onProgressChanged()",String.valueOf(progress) +", "+ String.valueOf(fromUser));
	        	// Each move updates both the shared field and the window at once, so onPause saves
	        	// whatever the slider last set.
	        	currentBrightness = getBrightnessFromSeekBarProgress(progress);
				setBrightness(currentBrightness);
	        }
	        // つまみがタッチされた時に呼ばれる
	        public void onStartTrackingTouch(SeekBar seekBar){
	        	Log.v("onStartTrackingTouch()",String.valueOf(seekBar.getProgress()));
	        }
	        // つまみがリリースされた時に呼ばれる
	        public void onStopTrackingTouch(SeekBar seekBar) { 
	        	Log.v("onStopTrackingTouch()",String.valueOf(seekBar.getProgress()));
	        }
	    });
    }    
    
    /**
     * currentBrightnessからSeekBarの位置を求める
     * 
     * @param br currentBrightness（輝度）
     * @return SeekBarの位置
     */
    private int makeSeekBarValue(float br) {
    	int val;
    	// The default -1 maps to slider position 0. Otherwise the value is scaled by 100 and
    	// truncated, then capped at 50; for example, 0.37 gives 37 and 0.8 gives 80, capped to 50.
    	if (br == BRIGHTNESS_DEFAULT) {
    		val = 0;
    	} else {
    		val = (int)(br * 100);
    	}
    	if (val > BRIGHTNESS_MAX) val = BRIGHTNESS_MAX;
    	return val;
    }
    
    /**
     * SeekBarの位置からcurrentBrightnessを求める
     * 
     * @param progress SeekBarの位置
     * @return currentBrightness（輝度）
     */
    private float getBrightnessFromSeekBarProgress(int progress) {
    	float br;
    	// Position 0 means "system default" (-1), not zero brightness, which keeps it in step with
    	// makeSeekBarValue; for example, position 25 gives 0.25.
    	if (progress == 0) {
    		br = BRIGHTNESS_DEFAULT;
    	} else {
    		br = progress / 100.0f;
    	}
    	return br;
    }
    
    /**
     * OptionMenuで選択されたとき
     * 
     * @param item MenuItem
     */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled here report true; anything else is passed to the superclass.
		boolean result=true;
		Log.i(TAG, "onOptionsItemSelected: MENUID=" + item.getItemId());
		switch (item.getItemId()) {
		case MENU_ID1:
	        Log.d(TAG, "MENU_ID1 Clicked.");
			Intent intent=new Intent(this, Preference.class);
            startActivityForResult(intent, PREFERENCE_ACTIVITY);
            Log.d(TAG, "Preference kicked.");
		    break;
		case MENU_ID2:
	        Log.d(TAG, "MENU_ID2 Clicked.");
	        openDiaryView();
		    break;
		case MENU_ID3:
	        Log.d(TAG, "MENU_ID3 Clicked.");
	    	Intent intent3 = new Intent(this, ExportData.class);
	        startActivityForResult(intent3, EXPORT_ACTIVITY);
			break;
		case MENU_ID4:
	        Log.d(TAG, "MENU_ID4 Clicked.");
	    	// A fresh ImportData is made on each selection and kept in the field so onDestroy can
	    	// close its dialogs.
	    	importData = new ImportData(this);
	    	importData.doImport();
			break;
		default:
			result=super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
    
	/**
	 * DiaryViewを開く
	 * 
	 */
    private void openDiaryView() {
		Intent intent=new Intent(this, ViewDiaryActivity.class);
        startActivity(intent);
    }

    /**
     *　画面各コントロールの表示設定を行う
     * 
     */
    private void setControlProperties() {
	    Log.i(TAG, "setControlProperties");
    	WindowManager windowmanager= (WindowManager)this.getSystemService(WINDOW_SERVICE);
    	Display disp=windowmanager.getDefaultDisplay();
    	// Width of the default display in pixels, used to size the two main buttons.
    	int width=disp.getWidth();

    	Button btnSleep = (Button) findViewById(R.id.btnSleep);
    	Button btnWakeup = (Button) findViewById(R.id.btnWakeup);
    	
    	final int GAP = 3;
    	int buttons = 1;
    	// With one button per row, each is the screen width minus 24 pixels; for example, a
    	// 720-pixel screen gives buttons 696 wide and 128 high.
    	btnSleep.setWidth((width - (GAP * 8)) / buttons);
    	btnSleep.setHeight(128);
    	btnWakeup.setWidth((width - (GAP * 8)) / buttons);
    	btnWakeup.setHeight(128);
    }

    /**
     * 設定画面での変更内容が有る場合にドロップダウンを改めて作り直す
     * 
     */
    private void addSpinerItems() {
	    Log.i(TAG, "addSpinerItems");
    	// イベント選択スピナ(spnEvents)にアダプタをセットする
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    	// リソースを取得する
    	Resources res = getResources();
    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		// Five items, added in order event01 to event05, so spinner positions 0 to 4 line up with
		// EVENT01 to EVENT05 in Definitions.getEventKind.
		adapter.add(sp.getString("event01", res.getString(R.string.Event01Description)));
		adapter.add(sp.getString("event02", res.getString(R.string.Event02Description)));
		adapter.add(sp.getString("event03", res.getString(R.string.Event03Description)));
		adapter.add(sp.getString("event04", res.getString(R.string.Event04Description)));
		adapter.add(sp.getString("event05", res.getString(R.string.Event05Description)));
		final Spinner selectSpinner = (Spinner) findViewById(R.id.spnEvents);
		// The current selection is read before the adapter is replaced and set again afterwards,
		// so rebuilding after the settings screen does not reset the chosen event.
		int selId = selectSpinner.getSelectedItemPosition();
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		selectSpinner.setAdapter(adapter);
		selectSpinner.setSelection(selId);
    }
    
	/**
	 * 画面の輝度を取得する
	 * 
	 * @return 現在の輝度（-1/default、0 ～ 1/max）
	 */
    private float getBrightness(){
    	WindowManager.LayoutParams params = getWindow().getAttributes();
    	// screenBrightness is -1 when the window does not override the system brightness,
    	// otherwise a value from 0 to 1.
    	float brightness= params.screenBrightness;
    	Log.i(TAG, "getBrightness:"+brightness);
    	return brightness;
    }

	/**
	 * 画面の輝度を設定する
	 * 
	 * @param brightness 輝度（-1/default、0 ～ 1/max）
	 */
    private void setBrightness(float brightness) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = brightness;
        Log.i(TAG, "Brightness="+brightness);
        // The copied attributes must be written back with setAttributes for the change to take
        // effect.
        getWindow().setAttributes(params);
	}
	
	/**
	 * 輝度情報をSharedPreferenceに保存する
	 * 
	 * @param f 輝度
	 */
	private void saveBrightness(float f) {
		// Stored in a separate private preferences file named "brightness", not in the default
		// preferences used for event names.
		SharedPreferences pref = getSharedPreferences("brightness", MODE_PRIVATE);
		SharedPreferences.Editor editer = pref.edit();
		editer.putFloat("currentBrightness", f);
		// commit writes synchronously, so the value is on disk before onPause returns.
		editer.commit();
	}
	
	/**
	 * SharedPreferenceから輝度情報を取得する
	 */
	private float loadBrightness() {
		SharedPreferences pref = getSharedPreferences("brightness", MODE_PRIVATE);
		// With nothing saved yet, this returns -1, meaning the system default.
		return pref.getFloat("currentBrightness", BRIGHTNESS_DEFAULT);
	}

	/**
	 * テスト用データを作成する
	 */
	private void createTestData() {
		SQLDataTest sdt = new SQLDataTest();
		sdt.CreateTestData(this);
	}

}
