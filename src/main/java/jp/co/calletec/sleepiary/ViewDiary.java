/*
 * Draws a scrollable, zoomable sleep diary table on a SurfaceView: one row per day with 48
 * half-hour cells for sleep and semi-sleep states, event markers, a daily sleep total, a header
 * every seven rows and a legend at the bottom. Callers hand in the log, event and total arrays,
 * then drawing runs through doDraw, which locks the surface canvas into a field that every draw
 * helper writes to after scaling logical table units by cellWidth and cellHeight. A shared Matrix
 * holds the pan and zoom: fit resets it to show the full table width, actionZoom updates it from
 * touch events according to the mode the caller sets, and getTarget inverts it to turn a touch
 * into a day and half-hour time. Surface callbacks create the paint, track the surface size and
 * notify a static listener.
 */
package jp.co.calletec.sleepiary;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ViewDiary extends SurfaceView implements SurfaceHolder.Callback {
	static final String TAG = "ViewDiary";

	/**
	 * Static, so one listener is shared by every instance and setListener replaces it for all of
	 * them.
	 */
	private static ViewDiaryToActivityEventInferface listener;

	private SurfaceHolder holder;
	private Paint paint;
	/**
	 * Set by doDraw from lockCanvas; all draw helpers write to this field rather than to a canvas
	 * passed in.
	 */
	private Canvas canvas;

	/**
	 * Pixels per logical unit: helpers multiply x by cellWidth and y by cellHeight, so a full row
	 * of 15 + 48*1.25 + 8 = 83 units spans 680.6 pixels before the matrix.
	 */
	private final float cellWidth = 8.2F;
	private final float cellHeight = 1.2F;

	/* 基本的な定義 */
	private final float CELL_DATE_WIDTH = 15.0F; /* 日付・表題の横長さ */
	private final float CELL_DATE_HEIGHT = 30.0F; /* 日付・表題の縦長さ */
	private final float CELL_EVENT_HEIGHT = 10.0F; /* イベント表示・凡例の縦長さ */

	private final float CELL_HOUR_WIDTH = 1.25F; /* 時・分の横長さ（30分単位） */
	private final float CELL_HOUR_HEIGHT = 14.0F; /* 時・分の縦長さ */

	private final float CELL_SLEEP_WIDTH = 8.0F; /* 睡眠時間の横長さ */

	private final float CELL_HEAD1_HEIGHT = 14.25F; /* 表題の高さ（１段目のみ） */
	private final float CELL_HEAD2_HEIGHT = 14.25F; /* 表題の（２段目のみ） */

	private boolean flagDisplayFromFile; /* ファイルから表示しているか */

	private int surfaceWidth;
	private int surfaceHeight;
	private float scale;

	/**
	 * Finger distance from the previous zoom step; actionZoom overwrites it after each step, so
	 * every scale factor is relative to the last move, not to the start of the gesture.
	 */
	private float preZoomLength;
	private float postZoomLength;
	/**
	 * Touch position recorded by setOldPosition; DRAG translations are measured from it.
	 */
	private float oldX = 0;
	private float oldY = 0;

	private enum Mode {
		NONE, DRAG, ZOOM, preDRAG
	}

	/**
	 * Set by the caller; actionZoom reads it to choose between zooming, dragging, or promoting
	 * preDRAG to DRAG.
	 */
	private Mode mode = Mode.NONE;

	/**
	 * Indexed [day][slot]: day 0 is the standard date and higher indexes go back in time, and slot
	 * 2*hour+half covers 48 half-hours; drawTable reads LIST_DAYS rows of 48 entries from each
	 * array.
	 */
	private int[][] LogData; /* 入眠・覚醒ログデータ（表示用） */
	private int[][] EventData; /* イベントデータ（表示用） */
	/**
	 * Half-hour counts per day with the same day indexing; drawTable divides by two, so 15 prints
	 * as 7.5.
	 */
	private int[] SleepLength; /* 睡眠時間の計 */
	private Date standardDate; /* 表示基準日（指定がない場合は現在日時） */
	private Matrix matrix = new Matrix();

	/**
	 * drawTable and getTarget both walk exactly this many rows.
	 */
	private int LIST_DAYS; /* リストに表示する日数 */

	public ViewDiary(Context context) {
		super(context);
		setFocusable(true);
		initialize();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// The preference is stored as a string with a string resource as default; a non-numeric
		// value makes Integer.valueOf throw NumberFormatException.
		LIST_DAYS = Integer.valueOf(sp.getString("list_days", getResources()
				.getString(R.string.LIST_DAYSDescription)));

	}

	public void setLogData(int[][] logdata) {
		this.LogData = logdata;
	}

	public int[][] getLogData() {
		return LogData;
	}

	public void setEventData(int[][] eventdata) {
		this.EventData = eventdata;
	}

	public int[][] getEventData() {
		return EventData;
	}

	public void setSleepLength(int[] sleeplength) {
		this.SleepLength = sleeplength;
	}

	public int[] getSleepLength() {
		return SleepLength;
	}

	public void setModeDrag() {
		mode = Mode.DRAG;
	}

	public void setModeZoom() {
		mode = Mode.ZOOM;
	}

	public void setModePreDRAG() {
		mode = Mode.preDRAG;
	}

	public void setModeNone() {
		mode = Mode.NONE;
	}

	public void setPreZoomLength(MotionEvent event) {
		preZoomLength = getLength(event);
	}

	public void setOldPosition(MotionEvent event) {
		oldX = event.getX();
		oldY = event.getY();
	}

	/**
	 * Applies one touch move to the matrix. In ZOOM it scales by the ratio of the current to the
	 * previous finger distance, then shifts so the content under the pinch midpoint stays put. In
	 * DRAG it shifts by the distance from the recorded old position. In preDRAG the first move
	 * only switches to DRAG. The matrix values are read before any change.
	 */
	public void actionZoom(MotionEvent event) {
		float values[] = new float[9];
		matrix.getValues(values);
		float X = event.getX();
		float Y = event.getY();
		if (mode == Mode.ZOOM) {
			postZoomLength = getLength(event);
			scale = calcScale();
			Log.d(TAG, "scale=" + scale);
			// preScale keeps the existing translation, so the content grows away from the origin;
			// calcTranslate corrects for that.
			matrix.preScale(scale, scale);

			preZoomLength = postZoomLength;

			float newvalues[] = new float[9];
			matrix.getValues(newvalues);
			float[] translation = calcTranslate(X, Y, values, newvalues, event);
			doTranslate(translation[0], translation[1], newvalues);
		} else if (mode == Mode.DRAG) {
			float dx = X - oldX;
			float dy = Y - oldY;
			doTranslate(dx, dy, values);
		} else if (mode == Mode.preDRAG) {
			mode = Mode.DRAG;
		}
	}

	private void doTranslate(float dx, float dy, float values[]) {

		// Horizontal panning is allowed only when the scaled table (680.6 px times MSCALE_X) is
		// wider than the surface; otherwise dx becomes 0. Example: surface 1080, scale 2, width
		// 1361.2, MTRANS_X -100. A dx of 150 is cut to 100, so the left edge stops at 0. A dx of
		// -200 is cut to -181.2, so the right edge stops at 1080.
		if (values[Matrix.MSCALE_X] * 680.6F > surfaceWidth) {
			if (values[Matrix.MTRANS_X] + dx > 0) {
				dx = -1 * values[Matrix.MTRANS_X];
			}
			if (values[Matrix.MTRANS_X] + values[Matrix.MSCALE_X] * 680.6F
					+ dx < surfaceWidth) {
				dx = surfaceWidth
						- (values[Matrix.MTRANS_X] + values[Matrix.MSCALE_X]
								* 680.6F);
			}
		} else {
			dx = 0;
		}

		// Vertically, only the top edge is held: dy is cut so that MTRANS_Y never exceeds 0.
		if ((values[Matrix.MTRANS_Y] + dy) > 0) {
			dy = -1 * values[Matrix.MTRANS_Y];
		}

		matrix.postTranslate(dx, dy);
	}

	private void initialize() {

		holder = getHolder();
		holder.addCallback(this);

		holder.setFixedSize(this.getWidth(), this.getHeight());
	}

	// onDraw()を呼ぶ
	public void doDraw() {

		// Stores the locked canvas in the field the helpers draw on. paint must already exist from
		// surfaceCreated, and the canvas is posted back only after the whole table is drawn.
		holder = getHolder();
		canvas = holder.lockCanvas();
		onDraw(canvas);
		holder.unlockCanvasAndPost(canvas);

		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Log.i(TAG, "onDraw");
		super.onDraw(canvas);

		// Light yellow marks data shown from a file; otherwise the background is white.
		canvas.drawColor(isFlagDisplayFromFile() ? getResources().getInteger(
				R.color.lightyellow) : Color.WHITE);

		// All later coordinates are in matrix space, so pan and zoom apply to the whole table.
		canvas.setMatrix(matrix);

		drawTable(paint, canvas);
	}

	private void drawTable(Paint paint, Canvas canvas) {
		Log.i(TAG, "drawTable");

		float x, y, cnt, tmpx, tmpy;
		int i, half, hour;
		Date today, date;

		x = y = 0.0F;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd(EEE)");

		today = getStandardDate();

		i = 0;
		// Draws from the oldest day (cnt = LIST_DAYS - 1) down to the standard date (cnt = 0), so
		// the top row is the oldest; cnt also indexes the data arrays.
		for (cnt = LIST_DAYS - 1; cnt >= 0; cnt = cnt - 1) {
			date = new Date(today.getTime() - (86400000L * (long) cnt));

			/* 一週間ごとにヘッダーを表示 */
			if ((i % 7) == 0) {
				// i counts the rows drawn, so a header precedes rows 0, 7, 14 and so on; with
				// LIST_DAYS 10 there are two headers.
				drawHeader(x, y);
				y += (CELL_HEAD1_HEIGHT + CELL_HEAD2_HEIGHT);
			}

			i = i + 1;

			/* 日付を表示 */
			paint.setTextSize(16);
			paint.setColor(Color.BLACK);
			tmpx = x + (CELL_DATE_WIDTH / 2.0F);
			tmpy = y + (CELL_DATE_HEIGHT / 5.0F);
			drawText(sdf.format(date), tmpx, tmpy, paint, Definitions.CENTER);

			// Each hour holds two half-hour cells, each 1.25 units wide: a solid divider at the
			// hour and a dotted one at the half hour.
			for (hour = 0; hour < 24; hour++) {
				paint.setColor(Color.LTGRAY);

				/* "|"を表示 */
				tmpy = y + 1.0F;
				tmpx = x + CELL_DATE_WIDTH + (CELL_HOUR_WIDTH * hour * 2);
				drawLine(tmpx, tmpy, tmpx, tmpy + (CELL_HOUR_HEIGHT), paint);
				tmpx = x + CELL_DATE_WIDTH + (CELL_HOUR_WIDTH * hour * 2)
						+ CELL_HOUR_WIDTH;
				drawDotLine(tmpx, tmpy, tmpx, tmpy + (CELL_HOUR_HEIGHT), paint);

				for (half = 0; half < 2; half++) {
					/* ログデータを表示 */
					if (LogData != null) {
						tmpx = x + CELL_DATE_WIDTH
								+ (CELL_HOUR_WIDTH * hour * 2)
								+ (CELL_HOUR_WIDTH * half);
						tmpy = y + 1.0F;
						// Only LOG_SLEEP and LOG_SEMI_SLEEP fill a cell; any other value leaves it
						// blank.
						switch (LogData[(int) cnt][2 * hour + half]) {
						case Definitions.LOG_SLEEP:
							paint.setColor(getResources().getInteger(
									R.color.lightblue));
							drawRect(tmpx, tmpy, tmpx + CELL_HOUR_WIDTH, tmpy
									+ CELL_HOUR_HEIGHT, paint);
							break;
						case Definitions.LOG_SEMI_SLEEP:
							paint.setColor(Color.LTGRAY);
							drawRect(tmpx, tmpy, tmpx + CELL_HOUR_WIDTH, tmpy
									+ CELL_HOUR_HEIGHT, paint);
							break;
						default:
							break;
						}
					}

					/* イベントデータを表示 */
					if (EventData != null) {
						boolean flg = false;
						switch (EventData[(int) cnt][2 * hour + half]) {
						case Definitions.EVENT_KIND.EVENT01:
							paint.setColor(Color.BLUE);
							flg = true;
							break;
						case Definitions.EVENT_KIND.EVENT02:
							paint.setColor(Color.RED);
							flg = true;
							break;
						case Definitions.EVENT_KIND.EVENT03:
							paint.setColor(Color.GREEN);
							flg = true;
							break;
						case Definitions.EVENT_KIND.EVENT04:
							paint.setColor(Color.YELLOW);
							flg = true;
							break;
						case Definitions.EVENT_KIND.EVENT05:
							paint.setColor(Color.CYAN);
							flg = true;
							break;
						default:
							break;
						}
						// flg stays false for values other than the five event kinds, so no circle
						// is drawn for them.
						if (flg) {
							tmpx = x + CELL_DATE_WIDTH + CELL_HOUR_WIDTH
									* hour * 2 + CELL_HOUR_WIDTH
									* half + 1.0F;
							// The circle center sits in the event strip below the hour strip: y +
							// 14 + 5 + 6 = y + 25, inside the 30-unit row.
							tmpy = y + CELL_HOUR_HEIGHT
									+ (CELL_EVENT_HEIGHT / 2.0F) + 6.0F;
							// drawCircle does not scale the radius, so it is 5 pixels before the
							// matrix.
							drawCircle(tmpx, tmpy,
									(CELL_EVENT_HEIGHT / 2.0F), paint);
						}
					}
				}
			}

			paint.setColor(Color.LTGRAY);
			/* ”|”を表示 */
			tmpy = y;
			tmpx = x + CELL_DATE_WIDTH;
			drawLine(tmpx, tmpy, tmpx, tmpy + CELL_DATE_HEIGHT, paint);
			tmpx = x + CELL_DATE_WIDTH + (CELL_HOUR_WIDTH * 48);
			drawLine(tmpx, tmpy, tmpx, tmpy + CELL_DATE_HEIGHT, paint);
			/* ”-”を表示 */
			tmpx = x + CELL_DATE_WIDTH;
			tmpy = y + CELL_HOUR_HEIGHT + 2.0F;
			drawLine(tmpx, tmpy, tmpx + (CELL_HOUR_WIDTH * 48), tmpy,
					paint);
			tmpx = x;
			// The row's bottom line lies at y + 14 + 10 + 6 = y + 30, equal to CELL_DATE_HEIGHT.
			tmpy = y + CELL_HOUR_HEIGHT + CELL_EVENT_HEIGHT + 6.0F;
			drawLine(tmpx, tmpy, tmpx + CELL_DATE_WIDTH + (CELL_HOUR_WIDTH * 48)
					+ CELL_SLEEP_WIDTH, tmpy, paint);
			tmpx = x + CELL_DATE_WIDTH + (CELL_HOUR_WIDTH * 48)
					+ CELL_SLEEP_WIDTH;
			tmpy = y;
			drawLine(tmpx, tmpy, tmpx, tmpy + CELL_DATE_HEIGHT, paint);

			/* 枠を引く */
			tmpx = x;
			tmpy = y;
			drawLine(tmpx, tmpy, tmpx, tmpy + CELL_DATE_HEIGHT, paint);

			/* 睡眠時間を表示 */
			if (SleepLength != null) {
				paint.setTextSize(18);
				paint.setColor(Color.BLACK);
				// Right-aligned against the right edge of the sleep column, 83 units in.
				tmpx = x + CELL_DATE_WIDTH + (CELL_HOUR_WIDTH * 48)
						+ CELL_SLEEP_WIDTH;
				tmpy = y + CELL_DATE_HEIGHT / 5.0F;
				drawText(
						String.format("%.1f%s", SleepLength[(int) cnt] / 2.0F,
								getResources().getString(R.string.diary_jikan)),
						tmpx, tmpy, paint, Definitions.RIGHT);
			}

			y += CELL_DATE_HEIGHT;
		}

		/* 凡例を表示 */
		paint.setTextSize(18);
		// The legend sits below the last row: five entries 20 units (24 px) apart, each a 10 px
		// circle in the event's colour with its name in gray.
		tmpx = x + 2.0F;
		tmpy = y + CELL_EVENT_HEIGHT + 6.0F;
		paint.setColor(Color.BLUE);
		drawCircle(tmpx, tmpy, CELL_EVENT_HEIGHT, paint);
		paint.setColor(Color.LTGRAY);
		drawText(Definitions.EVENT_KIND.getEventName(getContext(), Definitions.EVENT_KIND.EVENT01),
				tmpx + 2.0F, tmpy - CELL_EVENT_HEIGHT, paint, Definitions.LEFT);

		tmpy += (CELL_EVENT_HEIGHT * 2);
		paint.setColor(Color.RED);
		drawCircle(tmpx, tmpy, CELL_EVENT_HEIGHT, paint);
		paint.setColor(Color.LTGRAY);
		drawText(Definitions.EVENT_KIND.getEventName(getContext(), Definitions.EVENT_KIND.EVENT02),
				tmpx + 2.0F, tmpy - CELL_EVENT_HEIGHT, paint, Definitions.LEFT);

		tmpy += (CELL_EVENT_HEIGHT * 2);
		paint.setColor(Color.GREEN);
		drawCircle(tmpx, tmpy, CELL_EVENT_HEIGHT, paint);
		paint.setColor(Color.LTGRAY);
		drawText(Definitions.EVENT_KIND.getEventName(getContext(), Definitions.EVENT_KIND.EVENT03),
				tmpx + 2.0F, tmpy - CELL_EVENT_HEIGHT, paint, Definitions.LEFT);

		tmpy += (CELL_EVENT_HEIGHT * 2);
		paint.setColor(Color.YELLOW);
		drawCircle(tmpx, tmpy, CELL_EVENT_HEIGHT, paint);
		paint.setColor(Color.LTGRAY);
		drawText(Definitions.EVENT_KIND.getEventName(getContext(), Definitions.EVENT_KIND.EVENT04),
				tmpx + 2.0F, tmpy - CELL_EVENT_HEIGHT, paint, Definitions.LEFT);

		tmpy += (CELL_EVENT_HEIGHT * 2);
		paint.setColor(Color.CYAN);
		drawCircle(tmpx, tmpy, CELL_EVENT_HEIGHT, paint);
		paint.setColor(Color.LTGRAY);
		drawText(Definitions.EVENT_KIND.getEventName(getContext(), Definitions.EVENT_KIND.EVENT05),
				tmpx + 2.0F, tmpy - CELL_EVENT_HEIGHT, paint, Definitions.LEFT);

		tmpy += (CELL_EVENT_HEIGHT * 2);
	}

	private void drawHeader(float x, float y) {
		Log.i(TAG, "drawHeader");

		int i;
		float tmpx, tmpy;
		/* 表のヘッダーを表示 */
		paint.setColor(getResources().getInteger(R.color.lightred));
		// A red band spans the full 83-unit width and both header tiers, 28.5 units high.
		drawRect(x, y, x + CELL_DATE_WIDTH + (CELL_HOUR_WIDTH * 48)
				+ CELL_SLEEP_WIDTH, y + CELL_HEAD1_HEIGHT + CELL_HEAD2_HEIGHT,
				paint);

		paint.setTextSize(18);
		paint.setColor(Color.WHITE);
		tmpx = x + CELL_DATE_WIDTH + (CELL_HOUR_WIDTH * 48 / 2);
		tmpy = y;
		drawText(getResources().getString(R.string.diary_jikoku), tmpx, tmpy,
				paint, Definitions.CENTER);
		paint.setTextSize(16);
		tmpx = x + CELL_DATE_WIDTH + (CELL_HOUR_WIDTH * 48)
				+ (CELL_SLEEP_WIDTH / 2);
		tmpy = y + CELL_HEAD1_HEIGHT - 6.0F;
		drawText(getResources().getString(R.string.diary_sleeplength), tmpx,
				tmpy, paint, Definitions.CENTER);

		/* ”-”を表示 */
		tmpx = x + CELL_DATE_WIDTH;
		tmpy = y + CELL_HEAD1_HEIGHT;
		drawDotLine(tmpx, tmpy, tmpx + (CELL_HOUR_WIDTH * 48), tmpy,
				paint);

		paint.setTextSize(16);
		paint.setColor(Color.WHITE);
		// Hour labels 0 to 23, each centered on its hour's half-hour divider.
		for (i = 0; i < 24; i++) {
			tmpx = x + CELL_DATE_WIDTH + (CELL_HOUR_WIDTH * (i * 2))
					+ CELL_HOUR_WIDTH;
			tmpy = y + CELL_HEAD1_HEIGHT;
			drawText(String.format("%d", i), tmpx, tmpy, paint, Definitions.CENTER);
		}
	}

	/* place: 0=左寄せ, 1=中央寄せ, 2=右寄せ */
	private void drawText(String text, float x, float y, Paint paint,
			int place) {
		// place picks the anchor: CENTER shifts left by half the measured width, RIGHT by the full
		// width, and anything else keeps x as the left edge. y is the text's top, which getTextTop
		// turns into a baseline.
		float tmpx = x * cellWidth;

		// The paint is shared and drawDotLine leaves a dash effect on it, so each solid helper
		// clears the effect first.
		paint.setPathEffect(null);
		switch (place) {
		case Definitions.CENTER:
			tmpx -= (paint.measureText(text) / 2.0F);
			break;
		case Definitions.RIGHT:
			tmpx -= paint.measureText(text);
			break;
		default:
			break;
		}
		canvas.drawText(text, tmpx, getTextTop(paint, y * cellHeight), paint);
	}

	private void drawRect(float x1, float y1, float x2, float y2, Paint paint) {
		paint.setPathEffect(null);
		canvas.drawRect((x1 * cellWidth), (y1 * cellHeight), (x2 * cellWidth),
				(y2 * cellHeight), paint);
	}

	private void drawCircle(float x, float y, float rad, Paint paint) {
		paint.setPathEffect(null);
		// Only the center is scaled; rad is used in pixels as given.
		canvas.drawCircle(x * cellWidth, y * cellHeight, rad, paint);
	}

	private void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
		paint.setPathEffect(null);
		canvas.drawLine((x1 * cellWidth), (y1 * cellHeight), (x2 * cellWidth),
				(y2 * cellHeight), paint);
	}

	private void drawDotLine(float x1, float y1, float x2, float y2,
			Paint paint) {
		paint.setPathEffect(new DashPathEffect(new float[] { 2, 2 }, 0));
		canvas.drawLine((x1 * cellWidth), (y1 * cellHeight), (x2 * cellWidth),
				(y2 * cellHeight), paint);
	}

	/**
	 * Replaces the whole matrix, dropping any pan, with a scale that fits the 680.6 px table width
	 * to the surface (about 1.587 for a 1080 px surface), then redraws.
	 */
	public void fit() {
		scale = surfaceWidth / 680.6F;

		matrix.setScale(scale, scale);

		doDraw();
	}

	private float getLength(MotionEvent event) {
		// The event needs at least two pointers; the result is the distance between the first two.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		float length = FloatMath.sqrt(x * x + y * y);
		Log.i(TAG, "getLength: length=" + length);
		return length;
	}

	private float calcScale() {
		float scale = postZoomLength / preZoomLength;
		Log.i(TAG, "calcScale: scale=" + scale);
		return scale;
	}

	/**
	 * Finds the table point under the pinch midpoint before (xb) and after (xa) the scale, then
	 * returns the shift that moves it back under the midpoint. Example: scaling from 1 to 2 with
	 * no translation and a midpoint x of 100 gives xb = 100 and xa = 50. The shift is (50 - 100) *
	 * 2 = -100, and 100 * 2 - 100 maps that point back to 100.
	 */
	private float[] calcTranslate(float X, float Y, float[] values,
			float[] newvalues, MotionEvent event) {
		float dxy[] = new float[2];
		float xc = (event.getX(0) + event.getX(1)) / 2.0F;
		float yc = (event.getY(0) + event.getY(1)) / 2.0F;

		float xb = (xc - values[Matrix.MTRANS_X])
				/ values[Matrix.MSCALE_X];
		float yb = (yc - values[Matrix.MTRANS_Y])
				/ values[Matrix.MSCALE_Y];

		float xa = (xc - newvalues[Matrix.MTRANS_X])
				/ newvalues[Matrix.MSCALE_X];
		float ya = (yc - newvalues[Matrix.MTRANS_Y])
				/ newvalues[Matrix.MSCALE_Y];

		dxy[0] = (xa - xb) * newvalues[Matrix.MSCALE_X];
		dxy[1] = (ya - yb) * newvalues[Matrix.MSCALE_Y];

		return dxy;
	}

	/**
	 * Maps a touch to the date and time of the half-hour cell under it. The point is shifted by
	 * the gap between surface and window size, then the matrix translation and scale are undone,
	 * giving pixels before the matrix.
	 */
	public Date getTarget(float x, float y, int windowWidth, int windowHeight) {
		int cnt;
		float tmpx, tmpy;

		Common common = new Common();
		// Rows are counted back from the same standard date that drawTable labels them with.
		Date today = getStandardDate();
		Date topdate = null;
		float X = x + (surfaceWidth - windowWidth);
		float Y = y + (surfaceHeight - windowHeight);

		float[] values = new float[9];
		matrix.getValues(values);
		X -= values[Matrix.MTRANS_X];
		Y -= values[Matrix.MTRANS_Y];

		X = X / values[Matrix.MSCALE_X];
		Y = Y / values[Matrix.MSCALE_Y];

		tmpy = 0.0F;
		// Walks the rows top to bottom, adding header height before every seventh row, until a
		// row's bottom passes Y, so a touch in a header counts as the row below it. With Y = 50,
		// the first header ends at 34.2 and row 0 at 70.2, so cnt is 0: the oldest day, LIST_DAYS
		// - 1 days before the standard date.
		for (cnt = 0; cnt < LIST_DAYS; cnt++) {
			if ((cnt % 7) == 0) {
				tmpy += (CELL_HEAD1_HEIGHT + CELL_HEAD2_HEIGHT) * cellHeight;
			}

			tmpy += CELL_DATE_HEIGHT * cellHeight;

			if (tmpy > Y) {
				break;
			}
		}
		// Below the last row, the standard date (the last row's day) is used.
		if (cnt == LIST_DAYS) {
			topdate = today;
		} else {
			topdate = new Date(today.getTime()
					- (86400000L * (LIST_DAYS - cnt - 1)));
		}
		topdate = common.supressHours(topdate); // 時分を省略

		// Columns start after the 123 px date column and step by 10.25 px. A touch left of the
		// grid gives slot 0, and one right of it is held at slot 47.
		tmpx = CELL_DATE_WIDTH * cellWidth;
		for (cnt = 0; cnt < 48; cnt++) {
			tmpx += CELL_HOUR_WIDTH * cellWidth;

			if (tmpx > X) {
				break;
			}
		}
		if (cnt == 48) {
			cnt = 48 - 1;
		}
		// Slot 15, for example, adds 27,000,000 ms, which is 7.5 hours.
		Date targetdate = new Date(topdate.getTime()
				+ (1800000L * cnt)); // 30分単位
		return targetdate;
	}

	private float getTextTop(Paint txtpaint, float y) {
		Paint.FontMetrics fontMetrics = txtpaint.getFontMetrics();
		// ascent is negative, so subtracting it moves the baseline down and the text's top lands
		// at y.
		return y - fontMetrics.ascent;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// The size is stored before fit, which reads surfaceWidth; the listener is told only after
		// the redraw.
		surfaceWidth = width;
		surfaceHeight = height;
		fit();
		Log.i(TAG, String.format("surfaceChanged: %d x %d", surfaceWidth,
				surfaceHeight));

		if (listener != null) {
			listener.onSurfaceChanged();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG, "surfaceCreated");
		// Drawing reads this paint, so doDraw has to come after this callback.
		paint = new Paint();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(TAG, "surfaceDestroyed");
		// doDraw fetches the holder again, but paint stays null until the next surfaceCreated.
		paint = null;
		canvas = null;
		this.holder = null;
	}

	public static void setListener(ViewDiaryToActivityEventInferface listener) {
		ViewDiary.listener = listener;
	}

	public static ViewDiaryToActivityEventInferface getListener() {
		return listener;
	}

	public boolean isFlagDisplayFromFile() {
		return flagDisplayFromFile;
	}

	public void setFlagDisplayFromFile(boolean flagDisplayFromFile) {
		this.flagDisplayFromFile = flagDisplayFromFile;
	}

	public Date getStandardDate() {
		// Without a set date, each call returns the current time, so the last row follows the
		// clock.
		return standardDate == null ? new Date() : standardDate;
	}

	public void setStandardDate(Date date) {
		// Null stores the current time once, fixing it instead of following the clock.
		if (date == null) {
			this.standardDate = new Date();
		} else {
			this.standardDate = date;
		}
		Log.i(TAG, "setStandardDate: " + standardDate);
	}
}
