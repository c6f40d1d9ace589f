/*
 * Builds a printable sleep diary as an A4 PDF, then either saves it to the Downloads folder or
 * hands it to a mail app. onCreate reads the day count from preferences and the log, event,
 * sleep-length and base-date values from JSON intent extras. A tap on one of two list rows starts
 * a worker thread that calls CreateExportPDF, which creates a PDFWriter, lets drawTable lay out
 * one row per day with titles, weekly headers and legends, and writes the result to a file. Every
 * drawing helper takes layout units, scales them to PDF points and flips them vertically. The
 * helpers share cached colour and dash state so an unchanged setting is not written again, and
 * dialog changes from the worker thread are posted to the UI thread through a Handler.
 */
package jp.co.calletec.sleepiary.advance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;

import crl.android.pdfwriter.JapaneseFonts;
import crl.android.pdfwriter.PDFWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.calletec.sleepiary.Definitions;
import jp.co.calletec.sleepiary.R;

/**
 * PDF出力を担当するActivityです。<br>
 * PDFの作成にはPDFWriterを使用しています。<br>
 * <br>
 * 起動時のIntentのExtrasから、JSON形式で<br>
 * LogData：睡眠データ、EventData：イベントデータ、<br>
 * SleepLength：睡眠時間、standardDate：基準日<br>
 * を受け取り、基準日からLIST_DAYS日分を出力します。<br>
 * 日本語はShift-JISで出力します。<br>
 */
public class PDFExporter extends Activity {
	
	private static final String TAG = "PDFExporter";
	/**
	 * Charset used to turn the writer's string output into file bytes; ISO-8859-1 turns each char
	 * from 0 to 255 into the single byte of the same value.
	 */
	private static final String PDF_ENCODING = "ISO-8859-1";
	/**
	 * Prefix of the exported file name; makeFilename appends a yyyyMMddHHmmss timestamp and .pdf.
	 */
	public static final String EXPORT_FILENAME = "Sleepiary_PDF_";
	private ProgressDialog progressDialog;
	private AlertDialog alert;
	/**
	 * Latest value handed to updateProgressDialog; the posted runnable reads this field when it
	 * runs, not when it was posted.
	 */
	private int progress;
	/**
	 * Full path of the last export, set on the worker thread and read by the success dialog and
	 * the mail intent.
	 */
	private String exportedFileName;
	private Handler handler;
	
	private Context context;
	private PDFWriter mPDFWriter;
	/**
	 * Page height in points, used to flip y, since PDF coordinates grow upward while this layout
	 * grows downward from the top.
	 */
	private int YMAX;
	private int[][] LogData;
	private int[][] EventData;
	private int[] SleepLength;
	private Date standardDate;
	/**
	 * Number of days to print, read from the list_days preference; it is also the progress bar
	 * maximum.
	 */
	private int LIST_DAYS;
	/**
	 * Font size in points after setTextSize has scaled it by 0.8; drawText and both text size
	 * estimates use it.
	 */
	private int textSize;
	/**
	 * Points per horizontal layout unit; the full table is 15 + 1.25 * 48 + 8 = 83 units, about
	 * 527 points, which with the 5-unit left margin fits the 595-point page.
	 */
	private final float cellWidth = 6.35f;
	/**
	 * Points per vertical layout unit; a 30-unit day row becomes 33.75 points.
	 */
	private final float cellHeight = 1.125f;
	private final float TITLE_HEIGHT = 24f;
	private final float TITLE_UNDER_SPACE_HEIGHT = 4f;
	private final float CELL_DATE_WIDTH = 15f;
	private final float CELL_DATE_HEIGHT = 30f;
	private final float CELL_EVENT_HEIGHT = 10f;
	private final float CELL_HOUR_WIDTH = 1.25f;
	private final float CELL_HOUR_HEIGHT = 14f;
	private final float CELL_SLEEP_WIDTH = 8f;
	private final float CELL_HEAD1_HEIGHT = 14.25f;
	private final float CELL_HEAD2_HEIGHT = 14.25f;
	private final float MARGIN_TOP = 40f;
	private final float MARGIN_LEFT = 5f;
	/**
	 * Two weeks of seven rows per page, so isPageBreak fires every 14 rows; drawTitle's page total
	 * also divides by 14 and has to change together with this.
	 */
	private final int WEEKS_PER_PAGE = 2;
	private int pdf_color = -1;	// 設定済みのカラー（同じ色の再設定を省く）
	/**
	 * Holds PDF_DASH_ON or PDF_DASH_OFF once set; -1 matches neither, so the first dash setting
	 * always writes its operator.
	 */
	private int pdf_dash = -1;	// 破線／実線設定
	private final int PDF_DASH_ON = 0;
	private final int PDF_DASH_OFF = 1;
		
	public int[][] getLogData() {
		return LogData;
	}
	public void setLogData(int[][] logData) {
		LogData = logData;
	}
	public int[][] getEventData() {
		return EventData;
	}
	public void setEventData(int[][] eventData) {
		EventData = eventData;
	}
	public int[] getSleepLength() {
		return SleepLength;
	}
	public void setSleepLength(int[] lengthDate) {
		SleepLength = lengthDate;
	}
	public Date getStandardDate() {
		return standardDate;
	}
	public void setStandardDate(Date date) {
		this.standardDate = date;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_export);
		Log.i(TAG, "onCreate");
		
		/* プログレスダイアログ */
		context = this;
		handler = new Handler();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// The preference is stored as a string and parsed here; a value that is not an integer
		// makes Integer.valueOf throw NumberFormatException.
		LIST_DAYS = Integer.valueOf(sp.getString("list_days", getResources().getString(R.string.LIST_DAYSDescription)));

		// Two rows in a fixed order: position 0 saves to a file and position 1 sends by mail,
		// matching the switch in the click listener.
		List<ExportDataStructure> objects = new ArrayList<ExportDataStructure>();
		
        ExportDataStructure item = new ExportDataStructure();
        Bitmap image = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_save);
        item.setImg(image);
        item.setTitle(getResources().getString(R.string.pdf_export2file));
        
        ExportDataStructure item2 = new ExportDataStructure();
        image = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_send);
        item2.setImg(image);
        item2.setTitle(getResources().getString(R.string.pdf_export2mail));

        objects.add(item);
        objects.add(item2);
        
        ExportAdapter customAdapater = new ExportAdapter(this, 0, objects);
        ListView listview = (ListView) findViewById(R.id.listExport);
        listview.setAdapter(customAdapater);
        
		// LogData and EventData are read as [day][slot], with day 0 being standardDate and 48
		// half-hour slots per day; drawTable checks LogData, EventData and SleepLength for null
		// and then skips that part of each row.
		Gson gson = new Gson();
		Bundle bundle = getIntent().getExtras();
		setLogData(gson.fromJson(bundle.getString("LogData"), int[][].class));
		setEventData(gson.fromJson(bundle.getString("EventData"), int[][].class));
		setSleepLength(gson.fromJson(bundle.getString("SleepLength"), int[].class));
		setStandardDate(gson.fromJson(bundle.getString("standardDate"), Date.class));
        
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        		switch(position){
        		case 0:	// パターンＡ ファイル出力
        			// スレッドで処理スタート（出力完了を待たない）
        			new Thread (new Runnable(){
        				public void run() {
        					exportedFileName = CreateExportPDF();
        					if(exportedFileName != null){
        						// 完了ダイアログを出力
        						SuccessToExportDialog();
        					}else{
        						// 失敗ダイアログを出力
        						FaildToExportDialog();
        					}
        				}
        			}).start();
        			break;
        		case 1: // パターンＢ メール送信
        			// スレッドで処理スタート（出力完了を待たない）
        			new Thread (new Runnable(){
        				public void run() {
        					exportedFileName = CreateExportPDF();
        					if(exportedFileName != null){

        						// The mail app receives the saved file as a file Uri in
        						// EXTRA_STREAM; startActivity is called from the worker thread.
        						File sendfile = new File(exportedFileName);

        						// メーラーを起動する
        						Intent intent = new Intent();
        						intent.setAction(Intent.ACTION_SEND);
        						intent.setType("message/rfc822");
        						intent.putExtra(Intent.EXTRA_SUBJECT, "Sleepiary PDF");
        						intent.putExtra(Intent.EXTRA_TEXT, "Sleepiary PDF Data");
        						intent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(sendfile));
        						intent.setType("text/plain");

        						startActivity(intent);

        					}else{
        						// 失敗ダイアログを出力
        						FaildToExportDialog();
        					}
        				}
        			}).start();
        			break;
        		default:
        			break;
        		}
        	}
        });

       
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy(){
		Log.i(TAG, "onDestroy");
		super.onDestroy();
		// Dialogs still showing when the activity ends are dismissed so they are not left on a
		// destroyed window.
		if((progressDialog != null) && progressDialog.isShowing()){
			progressDialog.dismiss();
			progressDialog = null;
		}
		if((alert != null) && alert.isShowing()){
			alert.dismiss();
			alert = null;
		}
	}
	
	/**
	 * プログレスダイアログをメインＵＩスレッドより呼び出す共通関数
	 */
	private void displayProgressDialog(){
		Log.i(TAG, "displayProgressDialog");
		// Creation is posted because this runs on the worker thread; the progressDialog field is
		// set only once the UI thread runs the post.
		if(handler != null)handler.post(new Runnable() {
			
			@Override
			public void run() {
				progressDialog = new ProgressDialog(context);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMessage(context.getResources().getString(R.string.pdf_creating));
				progressDialog.setCancelable(false);
				// The maximum matches drawTable, whose progress LIST_DAYS - cnt rises from 1 to
				// LIST_DAYS.
				progressDialog.setMax(LIST_DAYS);
				progressDialog.incrementProgressBy(0);
				progressDialog.show();
			}
		});
	}
	
	/**
	 * プログレスダイアログ閉じる共通関数
	 */
	private void dismissProgressDialog(){
		/* ProgressDialogを閉じる */
		Log.i(TAG, "dismissProgressDialog");
		// A Handler runs posts in order, so this dismissal runs after any progress updates posted
		// before it.
		if(handler != null)handler.post(new Runnable() {
			@Override
			public void run() {
				if((progressDialog != null) && progressDialog.isShowing()){
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		});
	}

	/**
	 * プログレスダイアログを更新する
	 */
	private void updateProgressDialog(int progressValue){
		Log.i(TAG, "updateProgressDialog" + ": " + progressValue);
		progress = progressValue;
		// Calls made before the creation posted by displayProgressDialog has run find
		// progressDialog null, and their update is not posted.
		if(progressDialog != null && handler != null){
			handler.post(new Runnable() {
				@Override
				public void run() {
					progressDialog.setProgress(progress);
				}
			});
		}
	}

	/**
	 * 出力完了ダイアログを出力する共通関数
	 */
	private void SuccessToExportDialog(){
		if(handler != null)handler.post(new Runnable() {
			/* 共通ダイアログの処理 */
			@Override
			public void run() {
		    	AlertDialog.Builder dg = new AlertDialog.Builder(context);
		    	dg.setIcon(android.R.drawable.ic_menu_info_details);
		    	dg.setTitle(R.string.pdf_export2file);
		    	// exportedFileName is read when this post runs, after the worker thread has set
		    	// it.
		    	String msg = getResources().getString(R.string.export_saveto) + exportedFileName;
		    	dg.setMessage(msg);
		    	dg.setPositiveButton("OK", null);
		    	alert = dg.create();
		    	alert.show();
			}

		});
	}
	/**
	 * 出力失敗ダイアログを出力する共通関数
	 */
	private void FaildToExportDialog(){
		if(handler != null)handler.post(new Runnable() {
			/* 共通ダイアログの処理 */
			@Override
			public void run() {
		    	AlertDialog.Builder dg = new AlertDialog.Builder(context);
		    	dg.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		    	dg.setTitle(R.string.pdf_export_failed);
		    	dg.setPositiveButton("OK", null);
		    	alert = dg.create();
		    	alert.show();
			}
		});
	}

	/**
	 * 睡眠データを描画したPDFを生成し、ファイル吐き出しする（共通関数）
	 * @return
	 * 出力に成功した場合は出力ファイル名、失敗した場合はnull
	 */
	protected synchronized String CreateExportPDF(){

		// This runs on a worker thread, so every dialog change is posted to the UI thread through
		// handler. A second tap's thread waits here, as the writer and colour state are shared.
		displayProgressDialog();
		
		String fn;
		// A4サイズ
		mPDFWriter = new PDFWriter(595, 842);
		
		// Equal to the page height given to the writer, so YMAX - y turns a distance from the top
		// into the PDF's bottom-up y.
		YMAX = 842;

		// 最初のページ 線や四角を描く
		drawTable();
		// drawTable already reports LIST_DAYS at its last row; this sets the bar to full once more
		// before the file is written.
		updateProgressDialog(LIST_DAYS);
		// 描き終わったらファイルに吐き出す
		fn = makeFilename();
		// asString returns the whole document, which outputToFile encodes as PDF_ENCODING bytes; a
		// failed write turns fn into null for the caller.
		if(!outputToFile(mPDFWriter.asString(), fn)){
			fn = null;
		}

		dismissProgressDialog();
		return fn;
	}

	/**
	 * ファイルを作成する共通関数です。
	 * @return 成功した場合はtrue
	 */
	private boolean outputToFile(String pdfContent, String fileName){
		boolean result = false;
		
		File newFile = new File(fileName);
		try {
			// createNewFile only reports whether it made a new file; FileOutputStream then writes
			// from the start either way, replacing any earlier content.
			newFile.createNewFile();
			// The file is closed on a failed write too.
			try (FileOutputStream pdfFile = new FileOutputStream(newFile)) {
				// result becomes true only after the whole byte array is written; any IOException
				// leaves it false.
				pdfFile.write(pdfContent.getBytes(PDF_ENCODING));
				pdfFile.close();
				result = true;
			}
			catch (FileNotFoundException e) {
				Log.d(TAG, "outputToFile Error: " + e.getMessage());
			}
		}
		catch (IOException e) {
			Log.d(TAG, "outputToFile Error: " + e.getMessage());
		}
		return result;
	}
	
	/**
	 * 外部ストレージのダウンロードフォルダに出力するファイル名をつける
	 * @return EXPORT_FILENAME + yyyyMMddHHmmss + .pdf
	 */
	private String makeFilename() {
		// Second-resolution timestamp, giving names such as Sleepiary_PDF_ followed by 14 digits
		// and .pdf.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String sdCard = Environment.getExternalStorageDirectory().getPath();
	    return sdCard + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + EXPORT_FILENAME + sdf.format(new Date()) + ".pdf";
	}

	/**
	 * テーブルを描く（日付、「時刻」の欄、ヘッダ）
	 */
	private void drawTable() {
		Log.i(TAG, "drawTable");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd(EEE)");
		Date date;
		// offsetX stays at the left margin; offsetY is the layout position of the next row and
		// grows by the title, header and day-row heights.
		float offsetX=MARGIN_LEFT, offsetY=MARGIN_TOP;
		float tmpx, tmpy;
		// page counts pages started; cnt7 counts the day rows drawn so far and decides where
		// headers and page breaks fall.
		int page=0, cnt7=0;
		boolean flg;
		
		// Walks from the oldest day to standardDate: with LIST_DAYS of 30, cnt runs from 29 down
		// to 0, date is standardDate minus cnt days, and cnt also indexes the data arrays.
		for(float cnt=LIST_DAYS-1; cnt>=0; cnt--){
			// 日付の計算
			date = new Date(standardDate.getTime() - 60L * 60 * 24 * 1000 * (long) cnt);
			
			// ７日ごとにヘッダ行を表示
			if(cnt7 % 7 == 0){
				// 最初のページまたは改ページ対象ならタイトルを表示
				if(isPageBreak(cnt7) || page == 0){
					// At cnt7 of 0 both tests hold; after that, every fourteenth row starts a new
					// page with its title back at MARGIN_TOP.
					if(page != 0){
						// 2ページ目以降の場合改ページ
						mPDFWriter.newPage();
						offsetY = MARGIN_TOP;
					}
					page ++;
					// タイトルの表示
					drawTitle(offsetX, offsetY, page);
					offsetY += TITLE_HEIGHT + TITLE_UNDER_SPACE_HEIGHT;
				}
				
				// ヘッダ行表示
				drawHeader(offsetX, offsetY);
				// A header takes 28.5 units and each of seven rows 30, so a page uses 40 + 28 + 2
				// * (28.5 + 210) = 545 units, about 613 points, before the footer.
				offsetY += CELL_HEAD1_HEIGHT + CELL_HEAD2_HEIGHT;
			}
			cnt7++;
			
			// date出力
			setTextSize(14);
			setTextColor(Color.BLACK);
			// The date is centred on a point 2 units left of the middle of the 15-unit date
			// column.
			tmpx = offsetX + CELL_DATE_WIDTH / 2 - 2;
			tmpy = offsetY + 6;
			drawText(sdf.format(date), tmpx, tmpy, Definitions.CENTER);
			
			// LogData, EventData出力
			for(float cnt2=0; cnt2<24; cnt2+=1){
				setTextColor(Color.LTGRAY);
				tmpy = offsetY + 1;
				// Each hour spans two 1.25-unit half-hour cells, with a solid line at the hour and
				// a dashed one at the half hour; hour 3 starts at 15 + 1.25 * 6 = 22.5 units.
				tmpx = offsetX + CELL_DATE_WIDTH + CELL_HOUR_WIDTH * cnt2 * 2;
				
				// 実線
				drawLine(tmpx, tmpy, tmpx, tmpy + CELL_HOUR_HEIGHT);
				
				tmpx = offsetX + CELL_DATE_WIDTH + CELL_HOUR_WIDTH * cnt2 * 2 + CELL_HOUR_WIDTH;
				
				// 破線
				drawDotLine(tmpx, tmpy, tmpx, tmpy + CELL_HOUR_HEIGHT);
				// 30分刻みの時間軸
				for(int cnt3=0; cnt3<2; cnt3++){
					if(LogData != null){
						tmpx = offsetX + CELL_DATE_WIDTH + CELL_HOUR_WIDTH * cnt2 * 2 + CELL_HOUR_WIDTH * cnt3;
						tmpy = offsetY + 1;
						// 睡眠データ
						switch(LogData[(int)cnt][(int)(cnt2*2+cnt3)]){
						case Definitions.LOG_SLEEP:
							setTextColor(getResources().getInteger(R.color.lightblue));
							drawRect(tmpx, tmpy, tmpx + CELL_HOUR_WIDTH, tmpy + CELL_HOUR_HEIGHT);
							break;
						case Definitions.LOG_SEMI_SLEEP:
							setTextColor(Color.LTGRAY);
							drawRect(tmpx, tmpy, tmpx + CELL_HOUR_WIDTH, tmpy + CELL_HOUR_HEIGHT);
							break;
						default:
							// nothing
							break;
						}
					}
					if(EventData != null){
						// イベントデータ、イベントの種類毎の色で丸を出力
						flg=false;
						// The same slot index picks an event; each of the five known kinds gets
						// its own colour and a filled circle 1 unit right of the slot start and 10
						// units below the hour strip, and other values draw nothing.
						switch(EventData[(int)cnt][(int)(cnt2*2+cnt3)]){
						case Definitions.EVENT_KIND.EVENT01:
							setTextColor(Color.BLUE);
							flg = true;
							break;
						case Definitions.EVENT_KIND.EVENT02:
							setTextColor(Color.RED);
							flg = true;
							break;
						case Definitions.EVENT_KIND.EVENT03:
							setTextColor(Color.GREEN);
							flg = true;
							break;
						case Definitions.EVENT_KIND.EVENT04:
							setTextColor(Color.YELLOW);
							flg = true;
							break;
						case Definitions.EVENT_KIND.EVENT05:
							setTextColor(Color.CYAN);
							flg = true;
							break;
						default:
							// Nothing
							break;
						}
						if(flg){
							tmpx = offsetX + CELL_DATE_WIDTH + CELL_HOUR_WIDTH * cnt2 * 2 + CELL_HOUR_WIDTH * cnt3 + 1;
							tmpy = offsetY + CELL_HOUR_HEIGHT + 5 + 5;
							drawCircle(tmpx, tmpy, CELL_EVENT_HEIGHT);
						}
					}
				}
			}
			
			// 枠線
			setTextColor(Color.LTGRAY);
			// Frame: vertical lines at the left margin, the date column edge, the hour grid's
			// right edge and the sleep column's right edge, plus lines under the hour strip and
			// under the event strip.
			tmpx = offsetX;
			tmpy = offsetY;
			drawLine(offsetX + CELL_DATE_WIDTH, tmpy, tmpx + CELL_DATE_WIDTH, tmpy + CELL_DATE_HEIGHT);
			drawLine(offsetX + CELL_DATE_WIDTH + CELL_HOUR_WIDTH * 24 * 2, tmpy, tmpx + CELL_DATE_WIDTH + CELL_HOUR_WIDTH * 24 * 2, tmpy + CELL_DATE_HEIGHT);
			drawLine(offsetX + CELL_DATE_WIDTH, tmpy + CELL_HOUR_HEIGHT + 2, tmpx + CELL_DATE_WIDTH + CELL_HOUR_WIDTH * 24 * 2, tmpy + CELL_HOUR_HEIGHT + 2);
			drawLine(tmpx, tmpy + CELL_HOUR_HEIGHT + CELL_EVENT_HEIGHT + 6, tmpx + CELL_DATE_WIDTH + CELL_HOUR_WIDTH * 24 * 2 + CELL_SLEEP_WIDTH, tmpy + CELL_HOUR_HEIGHT + CELL_EVENT_HEIGHT + 6);
			drawLine(tmpx + CELL_DATE_WIDTH + CELL_HOUR_WIDTH * 24 * 2 + CELL_SLEEP_WIDTH, tmpy, tmpx + CELL_DATE_WIDTH + CELL_HOUR_WIDTH * 24 * 2 + CELL_SLEEP_WIDTH, tmpy + CELL_DATE_HEIGHT);
			drawLine(tmpx, tmpy, tmpx, tmpy + CELL_DATE_HEIGHT);

			// 睡眠時間データ
			if(SleepLength != null){
				setTextSize(14);
				setTextColor(Color.BLACK);
				tmpx = offsetX + CELL_DATE_WIDTH + CELL_HOUR_WIDTH * 24 * 2 + CELL_SLEEP_WIDTH - 3.5f;
				tmpy = offsetY + 6;
				// SleepLength is divided by 2, so 15 prints as 7.5 followed by the unit string,
				// right-aligned 3.5 units inside the sleep column's right edge.
				drawText(String.format("%.1f%s", SleepLength[(int) cnt] / 2.0f,
						getResources().getString(R.string.diary_jikan)),
						tmpx, tmpy, Definitions.RIGHT);
			}
			
			// Ｙ座標を一日分進める
			offsetY += CELL_DATE_HEIGHT;
			
			// Progress is the number of rows done: with LIST_DAYS of 30, the row with cnt 29
			// reports 1 and the last row reports 30.
			updateProgressDialog(LIST_DAYS - (int) cnt);
			
			// cnt7 has already been incremented, so the legend follows the fourteenth row, the
			// twenty-eighth and so on, and the final row.
			if(isPageBreak(cnt7) || cnt == 0){
				drawFooter(offsetY);
			}
		}		
	}

	/**
	 * タイトル表示
	 * @param page ページ番号
	 */
	private void drawTitle(float offsetX, float offsetY, int page) {
		// ii first holds the icon's size and offset, then the 3-unit corner width.
		int tmpx, tmpy, ii;
		
		tmpx = (int) offsetX;
		tmpy = (int) offsetY + 1;
		
		// タイトルの背景image
		mPDFWriter.setFont("Meiryo");
		AssetManager mngr = this.getAssets(); 
		ii=21;
		
		// A missing or unreadable asset is logged and the title is drawn without the icon.
		try (InputStream png = mngr.open("neko1.png")) {
			Bitmap iconBitmap = BitmapFactory.decodeStream(png);
			drawImageKeepRatio(tmpx + 3, tmpy + ii, ii, ii, iconBitmap);
		} catch (Exception e) {
			Log.e(TAG, "drawTitle: " + e.getMessage());
		}

		// タイトルの枠線
		setTextColor(getResources().getInteger(R.color.littlelightred));
		// The frame is stroked at width 4, then setLineWidth() writes 0, so later lines go back to
		// the thinnest width.
		setLineWidth(4);
		tmpx = (int) offsetX;
		int tmpx2 = (int) (offsetX + CELL_DATE_WIDTH + CELL_HOUR_WIDTH * 24 * 2 + CELL_SLEEP_WIDTH);
		tmpy = (int) offsetY;
		ii=3;

		// Each end is a curve through four points spanning the 3-unit corner, joined by straight
		// top and bottom lines from tmpx + 3 to tmpx2 - 3, where tmpx2 is the table's right edge
		// at 83 units.
		drawOval(tmpx + ii, tmpy, tmpx, tmpy, tmpx, (int) (tmpy + TITLE_HEIGHT), tmpx + ii, (int) (tmpy + TITLE_HEIGHT));
		drawLine(tmpx + ii, tmpy, tmpx2 - ii, tmpy);
		drawOval(tmpx2 - ii, tmpy, tmpx2, tmpy, tmpx2, (int) (tmpy + TITLE_HEIGHT), tmpx2 - ii, (int) (tmpy + TITLE_HEIGHT));
		drawLine(tmpx + ii, (int) (tmpy + TITLE_HEIGHT), tmpx2 - ii, (int) (tmpy + TITLE_HEIGHT));
		setLineWidth();

		// タイトルの文字
		tmpx = (int) (offsetX + 9);
		tmpy = (int) offsetY;
		setTextSize(24);
		drawText(getResources().getString(R.string.pdf_title), tmpx, tmpy, Definitions.LEFT);

		// タイトルのページ数
		tmpx = (int) (offsetX + CELL_DATE_WIDTH + CELL_HOUR_WIDTH * 24 * 2);
		tmpy = (int) (offsetY + TITLE_HEIGHT * 0.3);
		setTextSize(14);
		// The total is LIST_DAYS / 14 rounded up, so 30 days print 1 / 3 through 3 / 3.
		drawText(String.format("%d / %d", page, (int) Math.ceil(LIST_DAYS/14.0)), tmpx, tmpy, Definitions.LEFT);
	}
	
	/**
	 * 各行のヘッダ表示
	 */
	private void drawHeader(float offsetX, float offsetY) {
		Log.i(TAG, "drawHeader");
		float tmpx, tmpy;

		// The lightred background is filled across all 83 units and both header rows, 28.5 units
		// high, before the white text is drawn over it.
		setTextColor(getResources().getInteger(R.color.lightred));
		// 背景の四角
		drawRect(offsetX, offsetY, offsetX + CELL_DATE_WIDTH + CELL_HOUR_WIDTH * 24 * 2 + CELL_SLEEP_WIDTH, offsetY + CELL_HEAD1_HEIGHT + CELL_HEAD2_HEIGHT);

		setTextSize(18);
		setTextColor(Color.WHITE);
		
		// 時刻の表示
		tmpx = offsetX + CELL_DATE_WIDTH + CELL_HOUR_WIDTH * 12 * 2;
		tmpy = offsetY - 2;
		drawText(getResources().getString(R.string.diary_jikoku), tmpx, tmpy, Definitions.CENTER);

		setTextSize(16);
		
		// 睡眠時間の表示
		tmpx = offsetX + CELL_DATE_WIDTH + CELL_HOUR_WIDTH * 24 * 2 + CELL_SLEEP_WIDTH / 2 - CELL_HOUR_WIDTH;
		tmpy = offsetY + CELL_HEAD1_HEIGHT - 6;
		drawText(getResources().getString(R.string.diary_sleeplength), tmpx, tmpy, Definitions.CENTER);
		
		// 時間軸
		tmpx = offsetX + CELL_DATE_WIDTH;
		tmpy = offsetY + CELL_HEAD1_HEIGHT;
		drawDotLine(tmpx, tmpy, tmpx + CELL_HOUR_WIDTH * 24 * 2, tmpy);
		
		setTextSize(16);
		setTextColor(Color.WHITE);
		
		for(int cnt2 = 0; cnt2 < 24; cnt2 ++){
			// Hour labels sit at each half-hour mark, the middle of an hour's two cells, so hour 0
			// is at 16.25 units.
			tmpx = offsetX + CELL_DATE_WIDTH + CELL_HOUR_WIDTH * cnt2 * 2 + CELL_HOUR_WIDTH;
			tmpy = offsetY + CELL_HEAD1_HEIGHT;

			drawText(String.format("%d", cnt2), tmpx, tmpy, Definitions.CENTER);
		}
	}
	
	/**
	 * イベントデータの色分け丸の説明
	 * 
	 */
	private void drawFooter(float offsetY) {
		// The legend sits 7 units from the left and starts 16 units plus MARGIN_TOP below the last
		// row, each of the five entries 20 units below the previous; after 545 units it runs from
		// 601 to 681 units, about 766 points from the top.
		float tmpx = 7;
		float tmpy = offsetY + CELL_EVENT_HEIGHT + 6 + MARGIN_TOP;
		setTextSize(16);
		setTextColor(Color.BLUE);
		drawCircle(tmpx, tmpy, CELL_EVENT_HEIGHT);
		setTextColor(Color.LTGRAY);
		drawText(Definitions.EVENT_KIND.getEventName(context, Definitions.EVENT_KIND.EVENT01), tmpx + 2, tmpy - CELL_EVENT_HEIGHT, Definitions.LEFT);

		tmpy += CELL_EVENT_HEIGHT + CELL_EVENT_HEIGHT;
		setTextColor(Color.RED);
		drawCircle(tmpx, tmpy, CELL_EVENT_HEIGHT);
		setTextColor(Color.LTGRAY);
		drawText(Definitions.EVENT_KIND.getEventName(context, Definitions.EVENT_KIND.EVENT02), tmpx + 2, tmpy - CELL_EVENT_HEIGHT, Definitions.LEFT);

		tmpy += CELL_EVENT_HEIGHT + CELL_EVENT_HEIGHT;
		setTextColor(Color.GREEN);
		drawCircle(tmpx, tmpy, CELL_EVENT_HEIGHT);
		setTextColor(Color.LTGRAY);
		drawText(Definitions.EVENT_KIND.getEventName(context, Definitions.EVENT_KIND.EVENT03), tmpx + 2, tmpy - CELL_EVENT_HEIGHT, Definitions.LEFT);

		tmpy += CELL_EVENT_HEIGHT + CELL_EVENT_HEIGHT;
		setTextColor(Color.YELLOW);
		drawCircle(tmpx, tmpy, CELL_EVENT_HEIGHT);
		setTextColor(Color.LTGRAY);
		drawText(Definitions.EVENT_KIND.getEventName(context, Definitions.EVENT_KIND.EVENT04), tmpx + 2, tmpy - CELL_EVENT_HEIGHT, Definitions.LEFT);

		tmpy += CELL_EVENT_HEIGHT + CELL_EVENT_HEIGHT;
		setTextColor(Color.CYAN);
		drawCircle(tmpx, tmpy, CELL_EVENT_HEIGHT);
		setTextColor(Color.LTGRAY);
		drawText(Definitions.EVENT_KIND.getEventName(context, Definitions.EVENT_KIND.EVENT05), tmpx + 2, tmpy - CELL_EVENT_HEIGHT, Definitions.LEFT);
	}

	/**
	 * 塗りつぶした四角を描く
	 */
	private void drawRect(float x1, float y1, float x2, float y2) {
		// PDF rectangles start at their lower-left corner, so y is the flipped top minus the
		// height; a cell from y 100 to 114 is 15 points high and starts at 842 - 112 - 15 = 715.
		int width = (int) ((x2 - x1) * cellWidth);
		int height = (int) ((y2 - y1) * cellHeight);
		mPDFWriter.addRectangle(
				(int) (x1 * cellWidth),
				YMAX - (int) (y1 * cellHeight) - height,
				width,
				height,
				true);
	}
	
	/**
	 * 直線を描く
	 */
	private void drawLine(float x1, float y1, float x2, float y2) {
		// Each line switches to a solid pattern first; setLineNoDash writes nothing when the
		// pattern is already solid.
		setLineNoDash();
		mPDFWriter.addLine(
				(int) (x1 * cellWidth),
				YMAX - (int) (y1 * cellHeight),
				(int) (x2 * cellWidth),
				YMAX - (int) (y2 * cellHeight));
	}

	/**
	 * 円を描く
	 */
	private void drawCircle(float x1, float y1, float rad) {
		// The radius is scaled vertically, so a 10-unit event circle gets an 11-point radius.
		mPDFWriter.addCircle(
				(int) (x1 * cellWidth),
				YMAX - (int) (y1 * cellHeight),
				(int) (rad * cellHeight),
				true);
	}

	/**
	 * 点線を描く
	 */
	private void drawDotLine(float x1, float y1, float x2, float y2) {
		// Dashed lines use the pattern [2] 0, two points on and two off, which stays in force
		// until a solid line is drawn.
		setLineDash();
		mPDFWriter.addLine(
				(int) (x1 * cellWidth),
				YMAX - (int) (y1 * cellHeight),
				(int) (x2 * cellWidth),
				YMAX - (int) (y2 * cellHeight));
	}

	/**
	 * 文字を書く共通関数
	 * @param string
	 * @param x1
	 * @param y1
	 * @param style 0：左揃え / 1：中央揃え / 2：右揃え
	 */
	private void drawText(String string, float x1, float y1, int style) {
		// Centre and right alignment shift x left by the estimated width, and y moves down by the
		// estimated height; the string goes to the writer as Shift-JIS hex from JapaneseFonts.
		int tmpx = (int)(x1 * cellWidth);
		int tmpy = (int)(y1 * cellHeight);
		
		switch(style){
		case Definitions.CENTER:
			// 印字桁数の半分
			tmpx = tmpx - (int)(getTextWidth(string) / 2);
			break;
		case Definitions.RIGHT:
			// 印字開始位置の桁数前
			tmpx = tmpx - (int)(getTextWidth(string));
			break;
		default:
			// nothing
			break;
		}
		
		tmpy = tmpy + getTextHeight();
					
		mPDFWriter.addTextAsHex(
				tmpx,
				YMAX - tmpy,
				textSize,
				JapaneseFonts.stringToSjisHex(string));
	}
	
	/**
	 * 曲線を描く
	 */
	private void drawOval(int sx, int sy, int sxv, int syv, int ex, int ey, int exv, int eyv) {
		// Each of the four points is scaled and flipped in the same way as the other helpers.
		mPDFWriter.addOval(
				(int)(sx * cellWidth),
				(int) (YMAX - sy * cellHeight),
				(int)(sxv * cellWidth),
				(int) (YMAX - syv * cellHeight),
				(int)(ex * cellWidth),
				(int) (YMAX - ey * cellHeight),
				(int)(exv * cellWidth),
				(int) (YMAX - eyv * cellHeight));
	}


	/**
	 * 縦横比を保って画像を描く
	 */
	private void drawImageKeepRatio(int tmpx, int tmpy, int width, int height, Bitmap image) {
		mPDFWriter.addImageKeepRatio(
				(int)(tmpx * cellWidth),
				(int) (YMAX - tmpy * cellHeight),
				(int)(width * cellHeight),
				(int)(height * cellHeight),
				image);
	}
	
	private void setLineWidth() {
		setLineWidth(0);
	}

	private void setLineWidth(int w) {
		// w is the PDF content operator for line width; it applies to every line stroked after it.
		mPDFWriter.addRawContent(String.format("%d w\n", w));
	}

	/**
	 * ページブレークの条件判定を共通化する
	 * @return true：改ページ対象
	 */
	private boolean isPageBreak(int cnt7) {
		// True at 0, 14, 28 and so on, so drawTable also counts the first row as a break.
		return ((cnt7 % (7 * WEEKS_PER_PAGE)) == 0);
	}

	/**
	 * テキストの画面上の推定幅を取得（見込みですので当然コンパチビリティは薄いです）
	 */
	private int getTextWidth(String string){
		// The width depends on character count only: 10 characters at textSize 11 give 10 * 11 *
		// 0.06 * 6.35, truncated to 41 points.
		return (int)(string.length() * textSize * 0.06 * cellWidth);
	}

	/**
	 * テキストの画面上の推定高さを取得（見込みですので当然コンパチビリティは薄いです）
	 */
	private int getTextHeight(){
		// At textSize 11 this is 12 points.
		return (int)(textSize * cellHeight);
	}
	
	private void setTextSize(int i) {
		// Truncates the result: 14 gives 11, 16 gives 12, 18 gives 14 and 24 gives 19.
		textSize = (int) (i * 0.8);
	}
	
	private void setLineDash(){
		if(pdf_dash != PDF_DASH_ON){
			// d is the PDF dash-pattern operator; the cached flag skips writing it again while
			// dashes are already on.
			mPDFWriter.addRawContent("[2] 0 d\n");
			pdf_dash = PDF_DASH_ON;
		}
	}

	private void setLineNoDash(){
		if(pdf_dash != PDF_DASH_OFF){
			// An empty dash array switches back to solid lines.
			mPDFWriter.addRawContent("[] 0 d\n");
			pdf_dash = PDF_DASH_OFF;
		}
	}

	/**
	 * 色の設定（前回と同じ色なら何もしない）
	 * R.colorから来る色はリソースの値と比較して変換する。
	 * @param color
	 */
	private void setTextColor(int color) {
		String pdf_setColor_code = null;

		// Only a changed colour is written, as both rg for fill and RG for stroke, so text, shapes
		// and lines all take it; any value outside the listed cases and the three resource colours
		// becomes white.
		if(pdf_color != color){
			switch(color){
			case Color.BLACK:
				pdf_setColor_code = "0 0 0";
				break;
			case Color.RED:
				pdf_setColor_code = "1 0 0";
				break;
			case Color.GREEN:
				pdf_setColor_code = "0 1 0";
				break;
			case Color.BLUE:
				pdf_setColor_code = "0 0 1";
				break;
			case Color.YELLOW:
				pdf_setColor_code = "1 1 0";
				break;
			case Color.CYAN:
				pdf_setColor_code = "0 1 1";
				break;
			case Color.LTGRAY:
				pdf_setColor_code = "0.8 0.8 0.8";
				break;
			case Color.WHITE:
				pdf_setColor_code = "1 1 1";
				break;
			default:
				// Resource colours are not compile-time constants, so they are compared here after
				// the fixed cases; a resource colour equal to one of the listed Color constants
				// would take that case instead.
				if(color == getResources().getInteger(R.color.lightblue)){
					pdf_setColor_code = "0.6 0.8 1";    // 淡水色っぽく変換する
				}else if(color == getResources().getInteger(R.color.lightred)){
					pdf_setColor_code = "1 0.5 0.5";    // 赤に近い桃色っぽく変換する
				}else if(color == getResources().getInteger(R.color.littlelightred)){
					pdf_setColor_code = "1 0.3125 0.3125";	// 範囲内の桃色っぽく変換する
				}else{
					pdf_setColor_code = "1 1 1";				// DEFAULT：白
				}
				break;
			}
			// 塗りと線の両方に設定
			mPDFWriter.addRawContent(pdf_setColor_code + " rg\n");
			mPDFWriter.addRawContent(pdf_setColor_code + " RG\n");
			pdf_color = color;
		}

	}
}
