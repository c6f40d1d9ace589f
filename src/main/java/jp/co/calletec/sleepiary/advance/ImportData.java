/*
 * Restores or opens diary data from JSON files that the export screen saved in the external
 * Downloads folder. doImport lists files matching the export name pattern and shows a selection
 * dialog; tapping a row stores its name in filename. The positive button then either hands that
 * name to the static listener (diary-view mode, set by setFlagFromDiary) or asks for confirmation
 * and, on a new thread, replaces every database row with the file's contents. The Handler created
 * in the constructor carries progress and error dialogs back to the constructing thread, and the
 * two dismiss methods let the owner close open dialogs.
 */
package jp.co.calletec.sleepiary.advance;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.calletec.sleepiary.DiaryTable;
import jp.co.calletec.sleepiary.R;
import jp.co.calletec.sleepiary.SQLDataAccessor;

/**
 * 日報データをexportしたファイルをimportするクラス
 *
 */
public class ImportData {
	/** ダイアログ */
	private AlertDialog fileSelectDialog		= null,
			            deleteConfirmDialog	= null;
	/** ファイル名 */
	private String      filename 				= null,
			            parentDir 				= null;
	/** 進捗ダイアログ */
    private ProgressDialog progressDialog;
    /** リスナ */
    private static ImportDataToViewDiaryInferface listener;
	/** デバッグ用タグ */
	private static final String TAG = "ImportData";
	/** コンテキスト */
	private Context context;
	/**
	 * Bound to the looper of the thread that runs the constructor; ImportFromFile posts all its UI
	 * work here because it runs on a worker thread.
	 */
	Handler handler;
    /**
     * Chooses the file dialog's mode: true shows the view label and forwards the file name to the
     * listener instead of importing.
     */
    private boolean flagFromDiary = false;
    /**
     * コンストラクタ<br>
     *
     * @param context 呼び出し元のコンテキスト
     */
    public ImportData(Context context){
    	this.context = context;
		handler = new Handler();
    }
    /**
     * インポート実行
     */
	public void doImport() {
		final String sdCard = Environment.getExternalStorageDirectory().getPath();
		parentDir = sdCard + "/" + Environment.DIRECTORY_DOWNLOADS;
		// parentDir is kept in the field because ImportFromFile later joins it with the chosen
		// file name.
		ArrayList<String> fileList = makeFileList(parentDir);
		// No matching file, or a missing or unreadable folder (listFiles returns null), gives only
		// the no-data alert.
		if(fileList.isEmpty()){
			AlertDialog.Builder dg = new AlertDialog.Builder(context);
			dg.setIcon(android.R.drawable.ic_dialog_alert);
			dg.setTitle(R.string.import_nodata);
			dg.setPositiveButton("OK",null);
			dg.show();
		}else{
			//ファイル選択ダイアログを表示する
			selectFileName(fileList);
		}
	}
	/**
	 * ファイルからの復元を行う。
	 * このメソッドはファイル選択後にコールされる。
	 */
	private void ImportFromFile(){
		Log.i(TAG,"ImportFromFile");
		// The file is parsed before anything is deleted, so a file that fails to parse leaves the
		// database untouched.
		List<DiaryTable> ldt = getDataFromFile(parentDir + "/" + filename);
		if(ldt != null){
			// DBクリアの前に、非同期でプログレスダイアログ表示
			displayProgressDialog();
			// The delete uses its own connection, opened and closed before the insert connection
			// is opened; rows are then inserted in file order.
			deleteData();
			SQLDataAccessor sqlDataAccessor = new SQLDataAccessor();
			sqlDataAccessor.dbOpen(context);
			// INSERT処理
	    	for(DiaryTable dt : ldt){
				sqlDataAccessor.dbInsert(dt);
	    	}
	    	sqlDataAccessor.dbClose();
			//終了時にdismiss
	    	dismissProgresDialog();
		} else {
			// ワーカースレッドから呼ばれるため、UIスレッドで表示する
			handler.post(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.import_error)
					.setPositiveButton("OK", null);
		            dialogBuilder.show();
				}
			});
		}
	}
	/**
	 * 進捗ダイアログを閉じる
	 *
	 */
	private void dismissProgresDialog() {
		// Posted after the show request on the same handler, so it runs after the dialog exists;
		// the null and isShowing check covers a dialog the user already cancelled.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
	}
	/**
	 * 進捗ダイアログを表示する
	 *
	 */
	private void displayProgressDialog() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				progressDialog = new ProgressDialog(context);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(context.getResources().getString(R.string.importing));
				// Cancelable means the user can close the spinner while the worker thread keeps
				// importing.
				progressDialog.setCancelable(true);
				progressDialog.show();
			}
		});
	}
	/**
	 * 指定ファイルからDB構造体リストの読み出し。
	 * JSONファイルのデコード(GSONを使用)
	 *
	 * @param fn ファイル名(フルパス)
	 * @return DB構造体リスト。失敗時は、nullを返す。
	 */
	public List<DiaryTable> getDataFromFile(String fn){
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
		List<DiaryTable> ldt = null;
		File file = new File(fn);
		// The file is closed on a read error too.
		try (FileInputStream fis = new FileInputStream(file))
		{
			String str;
		    InputStreamReader isr = new InputStreamReader(fis,"UTF-8");
	    	BufferedReader br = new BufferedReader(isr);
	    	// Only the first line is read, which holds the whole array because export writes
	    	// Gson's single-line output; an empty file gives a null line, which Gson turns into
	    	// null.
	    	str = br.readLine();
	    	br.close();
	    	// The TypeToken subclass keeps the generic element type so Gson builds DiaryTable
	    	// objects rather than maps.
	    	Type type = new TypeToken<ArrayList<DiaryTable>>(){}.getType();
	    	ldt  = gson.fromJson(str, type);
			Log.i(TAG,"JSON read : " + str);
	    }
	    catch(Exception e)
	    {
	    	// Any open, read or JSON error returns null, which ImportFromFile turns into the
	    	// import-error dialog.
	    	ldt = null;
    		Log.e(TAG,"JSON Read　Error: " + e.toString());
	    }
		return ldt;
	}

	/**
	 * DBデータを削除
	 *
	 */
	private void deleteData() {
    	SQLDataAccessor sqlDataAccessor = new SQLDataAccessor();
    	sqlDataAccessor.dbOpen(context);
    	sqlDataAccessor.dbDelete();
    	sqlDataAccessor.dbClose();
	}

	/**
	 * インポートするファイルの選択ダイアログ
	 * （リストから選択をさせる）
	 *
	 * @param fileList ファイル名のリスト
	 */
	private void selectFileName(ArrayList<String> fileList){
		SimpleAdapter adapter =
				new SimpleAdapter(context, getItemList(fileList),
									R.xml.import_row,
									new String[]{"title"},
									new int[]{R.id.txtImportRow});
		ListView lv = new ListView(context);
		lv.setAdapter(adapter);
		// Marking the first row does not set filename; only a tap sets it, and without one the
		// positive button uses the value already held, which is null on first use.
		lv.setItemChecked(0, true);
		lv.setOnItemClickListener(new ListView.OnItemClickListener(){
		  @SuppressWarnings("unchecked")
		@Override
		  public void onItemClick(AdapterView<?> items, View view, int position, long id) {
		    view.setSelected(true);
		    HashMap<String, String> hMap = (HashMap<String, String>) items.getItemAtPosition(position);
		    // Each row's map holds the file name under "title", the key built in getItemList.
		    filename = hMap.get("title");
		    Log.d(TAG, "onItemClick: " + filename);
		  }
		});

		fileSelectDialog = new AlertDialog.Builder(context).setTitle("ファイルを選択")
			.setPositiveButton(isFlagFromDiary() ? context.getResources().getString(R.string.action_view) : context.getResources().getString(R.string.action_import), 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which){
					// A null name closes the dialog with no action.
					if(filename != null) {
						if(isFlagFromDiary())
						{
							// listener is static and shared by every instance, so the last
							// setListener call decides who receives the name.
							listener.onDecideFileName(filename);
						}
						else
						{
							deleteConfirmDialog= new AlertDialog.Builder(context)
							.setIcon(android.R.drawable.ic_delete)
							.setTitle(R.string.import_delete)
							.setMessage(context.getResources().getString(R.string.import_delete_message))
							.setPositiveButton(R.string.import_delete, new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									// The import runs off the UI thread; its dialogs reach the
									// screen through handler.
									new Thread(new Runnable() {
										@Override
										public void run(){
											ImportFromFile();
										}
									}).start();
								}
							})
							.setNegativeButton(R.string.cancel, null)
							.create();
							deleteConfirmDialog.show();
						}
					}
				}})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){
						// Clearing the name keeps a later dialog from this instance from reusing
						// this pick.
						filename = null;
					}
				})
            .setView(lv)
            .create();
		fileSelectDialog.show();
	}

	/**
	 * ListViewにセットするアイテムの生成。タイトルだけなので、見たまんま。
	 *
	 * @param fileList ファイル名のリスト
	 */
	private ArrayList<HashMap<String, String>> getItemList(ArrayList<String> fileList){
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for (String file : fileList) {
		  HashMap<String,String> item = new HashMap<String, String>();
		  item.put("title", file);
		  list.add(item);
		}
		return list;
	}

	/**
	 * ファイルリストの作成を行う。
	 * フィルターにかけて特定のファイルのみをリストに格納
	 *
	 * @param pd 検索対象となるパス
	 */
	private ArrayList<String> makeFileList(String pd) {
		// Matches only names export produces: the prefix, a 14-digit yyyyMMddHHmmss stamp and
		// .txt; String.matches requires the whole name to match.
		String regex = "Sleepiary_export_[0-9]{14}\\.txt";
		Log.i(TAG,"makeFileList");
		ArrayList<String> aryRet = new ArrayList<String>();
		File dir = new File(pd);
		File[] fileList = dir.listFiles(getFileRegexFilter(regex));
		if (fileList != null) {
			// Order is whatever listFiles returns; nothing here sorts it.
			for(int i=0;i< fileList.length; i++){
				aryRet.add(fileList[i].getName());
			}
        }

		return aryRet;
	}

	/**
	 * ファイル選択用のフィルター<br>
	 * regexでフィルターをかける。
	 *
	 * @param regex 正規表現
	 */
	private FilenameFilter getFileRegexFilter(final String regex) {
		return new FilenameFilter() {
			@Override
			public boolean accept(File file, String name) {
				return name.matches(regex);
			}
		};
	}
	/**
	 * ファイル選択ダイアログを閉じる
	 *
	 */
	public void dismissFileSelectDialog(){
		Log.i(TAG,"dismissFileSelectDialog");
		if( fileSelectDialog != null && fileSelectDialog.isShowing() ){
			Log.d(TAG,"dismissFileSelectDialog: dismiss");
			fileSelectDialog.dismiss();
			fileSelectDialog = null;
		}
	}
	/**
	 * 削除確認ダイアログを閉じる
	 *
	 */
	public void dismissDeleteConfirmDialog(){
		Log.i(TAG,"dismissDeleteConfirmDialog");
		if( deleteConfirmDialog != null ){
			Log.d(TAG,"dismissDeleteConfirmDialog: dismiss");
			deleteConfirmDialog.dismiss();
			deleteConfirmDialog = null;
		}
	}
	/* リスナ */
	public static void setListener(final ImportDataToViewDiaryInferface inf) {
		// Stored statically, so it outlives any one ImportData and is read only in diary-view
		// mode.
		listener = inf;
	}
	public static ImportDataToViewDiaryInferface getListener() {
		return (listener);
	}
    /**
     * フラグをセットするメソッド<br>
     * 
     * @param	flag	日報表示画面から呼び出された場合はtrue、デフォルトでfalse
     */
	public void setFlagFromDiary(boolean flag)
	{
	    flagFromDiary = flag;
	}
	
    /**
     * フラグを判定するメソッド<br>
     * 
     * @return	日報表示画面から呼び出された場合はtrue、デフォルトでfalse
     */
	public boolean isFlagFromDiary()
	{
	    return (flagFromDiary);
	}
}
