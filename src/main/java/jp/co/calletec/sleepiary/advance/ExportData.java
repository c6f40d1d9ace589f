/*
 * Shows a two-row list (save to file, send by mail) and, on a tap, writes every diary row as a
 * JSON array to a timestamped text file in the external Downloads folder. onCreate builds the rows
 * and the click handler. Both rows call CreateExportJson, whose returned path or null decides
 * between a success dialog or share intent and the failure dialog. The alert field holds whichever
 * dialog was shown last so onDestroy can close it, and context is reset to this activity on each
 * resume.
 */
package jp.co.calletec.sleepiary.advance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.calletec.sleepiary.DiaryTable;
import jp.co.calletec.sleepiary.R;
import jp.co.calletec.sleepiary.SQLDataAccessor;

public class ExportData extends Activity {
	/**
	 * Prefix of export file names; ImportData's file filter expects exactly this prefix followed
	 * by 14 digits and .txt, so changing it hides exports from import.
	 */
	public static final String EXPORT_FILENAME = "Sleepiary_export_";
	/** デバッグ用タグ */
	private static final String TAG = "ExportData";
	private Context context;
	/**
	 * Most recent dialog from either click branch; only this one is dismissed in onDestroy.
	 */
	private AlertDialog alert;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_export);
        context = this;

        /** adapterに渡すリスト */
        List<ExportDataStructure> objects = new ArrayList<ExportDataStructure>();

        /** Export → file */
        ExportDataStructure mExportDataFile = new ExportDataStructure();
        Bitmap bmpFile = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_save);
        mExportDataFile.setImg(bmpFile);
        mExportDataFile.setTitle(getResources().getString(R.string.action_export2file));

        /** Export → mail */
        ExportDataStructure mExportDataMail = new ExportDataStructure();
        Bitmap bmpMail = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_send);
        mExportDataMail.setImg(bmpMail);
        mExportDataMail.setTitle(getResources().getString(R.string.action_export2mail));

        // The add order fixes the list positions the click switch tests: 0 is file, 1 is mail.
        objects.add(mExportDataFile);
        objects.add(mExportDataMail);

        final ExportAdapter customAdapater = new ExportAdapter(this, 0, objects);

        ListView mListView = (ListView)findViewById(R.id.listExport);
        mListView.setAdapter(customAdapater);

        /* 出力方法をクリックしたときの反応 */
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position)
				{
				case 0: // ＜File出力＞
		        	// Each tap writes a new file named by the current second, so taps in different
		        	// seconds leave separate exports.
		        	String fn = CreateExportJson();
		        	if(fn != null)
		        	{
		        		AlertDialog.Builder dg = new AlertDialog.Builder(context);
		        		dg.setIcon(android.R.drawable.ic_menu_info_details);
		        		dg.setTitle(R.string.action_export2file);
		        		String msg = getResources().getString(R.string.export_saveto) + fn;
		        		dg.setMessage(msg);
		        		dg.setPositiveButton("OK",null);
		        		alert = dg.create();
		        		alert.show();
		        	}
		        	else
		        	{
		        		FaildToExportDialog();
		        	}
					break;
				case 1: // ＜メール出力＞
		        	String fnm = CreateExportJson();
		        	if(fnm != null)
		        	{
						// The share intent carries the exported file as a stream; the later
						// setType call replaces message/rfc822, so the intent goes out typed
						// text/plain.
						File sendfile = new File(fnm);
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_SEND);
						intent.setType("message/rfc822");
						intent.putExtra(Intent.EXTRA_SUBJECT, "Sleepiary Export");
						intent.putExtra(Intent.EXTRA_TEXT, "Sleepiary Data");
						intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sendfile) );
						intent.setType("text/plain");
						startActivity(intent);
		        	}
		        	else
		        	{
		        		FaildToExportDialog();
		        	}
					break;
				}
			}
			private void FaildToExportDialog()
			{
        		AlertDialog.Builder dg = new AlertDialog.Builder(context);
        		dg.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        		dg.setTitle(R.string.action_export_failed);
        		dg.setPositiveButton("OK",null);
        		alert = dg.create();
        		alert.show();
			}
        });
    }

    /**
     * エクスポートファイル(JSON形式)作成ルーチン<br>
     * 出力に成功した場合、ファイル名(フルパス)を返す
     *
     * @return ファイル名を返す。失敗時は、nullを返す。
     */
    private String CreateExportJson()
    {
    	// Stays null when there are no rows or the write throws, which the click handler reads as
    	// failure.
    	String fn = null;
    	SQLDataAccessor sqlDataAccessor = new SQLDataAccessor();
    	// Epoch to now: the range covers every diary row dated up to this moment.
    	Date start = new Date(0);
    	Date end = new Date();
    	sqlDataAccessor.dbOpen(context);
    	sqlDataAccessor.dbSelect(start, end);
    	sqlDataAccessor.dbClose();
    	
    	// The date pattern must match the one ImportData gives Gson, or imported dates fail to
    	// parse.
    	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    	
    	// An empty table writes no file and returns null, so the user sees the failure dialog
    	// rather than an empty export.
    	if(sqlDataAccessor.getCount() > 0)
    	{
    		List<DiaryTable> aryDiaryTable = sqlDataAccessor.getData();

    		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    		final String sdCard = Environment.getExternalStorageDirectory().getPath();
			// The path is <external storage>/Download/Sleepiary_export_<14-digit stamp of
			// end>.txt, the exact pattern ImportData lists.
			fn = sdCard + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + EXPORT_FILENAME + sdf.format(end) + ".txt";
    		File file = new File(fn);
    		File dir = file.getParentFile();
    		if( !dir.exists() ){
    			//存在しなければフォルダを作る
    			dir.mkdirs();
    		}
    		// The file is closed on a failed write too.
    		try (FileOutputStream fos = new FileOutputStream(file))
    		{
    		    OutputStreamWriter osw;
    			// UTF-8 matches the charset ImportData reads with.
    			osw  = new OutputStreamWriter(fos, "UTF-8");
    	    	BufferedWriter bw;
    	    	bw = new BufferedWriter(osw);

    	    	// Gson writes the whole list on a single line by default, which ImportData depends
    	    	// on since it reads only the first line.
    	    	String str = gson.toJson(aryDiaryTable);
    	    	bw.write(str);

    	    	bw.flush();
    	    	bw.close();
    			Log.i(TAG,"Export　Success");
    		}
    		catch(Exception e)
    		{
    			// Clearing the path on any error, including a partly written file, makes the
    			// caller report failure.
    			fn = null;
        		Log.e(TAG,"Export　Error: " + e.toString());
    		}
    	}

    	return(fn);
    }
	@Override
    public void onResume() {
        super.onResume();

        context = this;
    }

	@Override
    public void onDestroy() {
        super.onDestroy();

	    // Only a dialog still on screen is closed, so it is not left attached to a destroyed
	    // activity.
	    if( alert != null && alert.isShowing() )
	    {
	    	alert.dismiss();
	    	alert = null;
	    }
    }
}
