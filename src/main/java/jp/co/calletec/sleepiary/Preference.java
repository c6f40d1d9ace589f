/*
 * Runs the app's settings screen, built from the pref XML resource, and keeps each entry's summary
 * line in step with its stored value. The text entries show their text or a fallback description,
 * and the db list shows one of two labels. Two change listeners check input before it is stored:
 * list_days must be a positive whole number, and the non-Advance DB choice is refused when
 * Definitions.isExistSleeipary is false. A shared-preference listener re-runs the summary update
 * after every stored change, but only between onResume and onPause.
 */
package jp.co.calletec.sleepiary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.util.Log;

public class Preference extends PreferenceActivity {
	
	final static String TAG = "Preference";
	
	private AlertDialog aDialog;
	private Context context;
	
	
	/**
	 * PreferenceScreenを作成
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        
        // Kept in a field because, inside the anonymous listener classes, this refers to the
        // listener rather than the activity, and the error dialog needs the activity as its
        // context.
        context = this;
        
        // XMLから設定を読み込み
        addPreferencesFromResource(R.xml.pref);
        
        // StandardAppなら 保存先DBの変更を禁止する
        if (! Definitions.isAdvanceApp(this)){
        	// The pref XML must define a ListPreference with key db, otherwise this cast or the
        	// setValue call below fails.
        	ListPreference lp = (ListPreference)getPreferenceScreen().findPreference("db"); 
        	// Outside the Advance app the DB choice is pinned to the jp.co.calletec.sleepiary package
        	// and greyed out, matching dbOpen, which ignores the preference in that case.
        	lp.setValue("jp.co.calletec.sleepiary");
        	lp.setEnabled(false);
        }
        
        // 概要を更新 
        updateSummary();
        
        // 日数のEditTextPreferenceにイベントリスナーを登録(日数に0以下や空の値が入れられないように)
        EditTextPreference etp = (EditTextPreference)findPreference( "list_days" );
        // Returning false from this listener leaves the stored value unchanged, so an invalid
        // entry never reaches shared preferences.
        etp.setOnPreferenceChangeListener(editTextPreference_OnPreferenceChangeListener);
        
        // DB設定のListPreferenceにイベントリスナーを登録(スリピアが存在しない時に選択させないように)
        ListPreference lp = (ListPreference)findPreference( "db" );
        // Registered for both app variants, though in the Standard app the entry is disabled and
        // cannot be changed from the screen.
        lp.setOnPreferenceChangeListener(listPreference_onPreferenceChangeListener);
        
    }//onCreate
    
    
    /**
     * サマリーの設定
     */
    private void updateSummary()
    {
    	// Called once from onCreate and again from the shared-preference listener after each
    	// stored change, so every summary follows the current stored values.
    	Log.i(TAG, "updateSummary");
    	
    	// 表示日数
	    EditTextPreference event = (EditTextPreference)getPreferenceScreen().findPreference( "list_days" );
	    setSummarySub(event, R.string.LIST_DAYSDescription );
	    // イベント１
	    event = (EditTextPreference)getPreferenceScreen().findPreference( "event01" );
	    setSummarySub(event, R.string.Event01Description );
	    // イベント2
	    event = (EditTextPreference)getPreferenceScreen().findPreference( "event02" );
	    setSummarySub(event, R.string.Event02Description );
	    // イベント3
	    event = (EditTextPreference)getPreferenceScreen().findPreference( "event03" );
	    setSummarySub(event, R.string.Event03Description );
	    // イベント4 
	    event = (EditTextPreference)getPreferenceScreen().findPreference( "event04" );
	    setSummarySub(event, R.string.Event04Description );
	    // イベント5 
	    event = (EditTextPreference)getPreferenceScreen().findPreference( "event05" );
	    setSummarySub(event, R.string.Event05Description );
	    // dbselect
	    ListPreference lp = (ListPreference)getPreferenceScreen().findPreference( "db" );
	    setSummarySub(lp, R.string.dbsave_summary );
    }//updateSummary

    
    /**
     * EditTextPreferenceのサマリーを設定する
     * @param event
     * @param descID
     */
    private void setSummarySub(EditTextPreference event, int descID){
    	
    	// A key missing from the XML makes findPreference return null, and that entry is then
    	// skipped. Text such as "Coffee" becomes the summary, while null or empty text shows the
    	// description resource.
    	if(event!=null){
	    	if (event.getText()!=null && 0<event.getText().length()){
	    		event.setSummary(event.getText());
	    	}
	    	else{
	    		event.setSummary(descID);
	    	}
    	}
    	
    }//setSummarySub
    
    
    /**
     * ListPReferenceのサマリーを設定する
     * @param lp
     * @param descID
     */
    private void setSummarySub(ListPreference lp, int descID){
    	
    	// The fallback description is shown only when no value is set.
    	if(lp!=null){
	    	if (lp.getValue()!=null && 0<lp.getValue().length()){
	    		// Any other non-empty value gets the free label, including the
	    		// jp.co.calletec.sleepiary package name.
	    		if (lp.getValue().equals("jp.co.calletec.sleepiaryadvance")){
	    			lp.setSummary(getResources().getString(R.string.dbselect_advance));
	    		}
	    		else{
	    			lp.setSummary(getResources().getString(R.string.dbselect_free));
	    		}
	    	}
	    	else{
	    		lp.setSummary(descID);
	    	}
    	}
    	
    }//setSummarySub
    
    
    private android.preference.Preference.OnPreferenceChangeListener editTextPreference_OnPreferenceChangeListener = new android.preference.Preference.OnPreferenceChangeListener(){

		public boolean onPreferenceChange(android.preference.Preference preference, Object newValue) {
			// newValue is the text typed into the dialog. It is turned into a string before any
			// check, so it must not be null.
			String input = newValue.toString();
			// Accepts only non-empty text that parses to a positive number: "7" is stored, while
			// "", "0" and text that is no int are refused.
			try {
				if (0<input.length() && 0<Integer.parseInt(input))
					return true;
				else
					return false;
			} catch (NumberFormatException e) {
				// Also reached for values beyond the int range, such as "3000000000", which are
				// refused just like non-numeric text.
				return false;
			}
		}//onPreferenceChange
    };//editTextPreference_OnPreferenceChangeListener
    
    
    /**
     * DBリストを選択時のイベントリスナー
     * スリピアが存在しない時に「スリピア」を選択させないように
     */
    private android.preference.Preference.OnPreferenceChangeListener listPreference_onPreferenceChangeListener = new android.preference.Preference.OnPreferenceChangeListener(){

		public boolean onPreferenceChange(android.preference.Preference preference, Object newValue) {
			// Choosing the jp.co.calletec.sleepiary DB is refused when Definitions.isExistSleeipary
			// reports it absent; the dialog explains why and the old value stays.
			if (newValue.equals("jp.co.calletec.sleepiary") && !Definitions.isExistSleeipary(context)){
				errorDialogNoSleepiary();
				return false;
			}
			return true;
		}//onPreferenceChange
    };//listPreference_onPreferenceChangeListener

    
    /**
     * Shows the nosleepiaryfree message with an OK button that only closes the dialog. The dialog
     * is kept in aDialog so that onPause can dismiss it.
     */
    protected void errorDialogNoSleepiary() {

    	AlertDialog.Builder adbBuilder = new AlertDialog.Builder(context);
    	adbBuilder.setMessage(R.string.nosleepiaryfree);
    	adbBuilder.setPositiveButton("OK", null);
    	
	    aDialog = adbBuilder.create();
	    aDialog.show();
	    
    }//errorDialogNoSleepiary
    
    
    // 設定 変更時のイベントリスナー
    private SharedPreferences.OnSharedPreferenceChangeListener listener
     = new SharedPreferences.OnSharedPreferenceChangeListener() {
        
    	// Fires for any key, not only the one that changed, and rebuilds all summaries. Values
    	// refused by the change listeners never get here.
    	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                              String key) {
        	Log.i(TAG, "onSharedPreferenceChanged");
        	// サマリーを更新
        	updateSummary();
        }//onSharedPreferenceChanged
        
        
    };//OnSharedPreferenceChangeListener
    
    
    
    @Override
    protected void onResume() {
    	super.onResume();
    	Log.i(TAG, "onResume");
    	// Registration lasts only while the screen is in the foreground and is paired with the
    	// unregister call in onPause.
    	getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
    }//onResume
    
    
    @Override
    protected void onPause() {
        super.onPause();
    	Log.i(TAG, "onPause");
        // The dialog, if open, is dismissed as well, so it does not stay tied to an activity that
        // is no longer in front.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(listener);
        
        // ダイアログが表示されていたら消す
        if (aDialog!=null && aDialog.isShowing())
        	aDialog.dismiss();
        
    }//onPause
    
}//Preference
