/*
 * Runs a multi-touch screen test. It draws a stroked circle under each touching finger on a
 * full-screen bitmap and reports PASS once enough fingers are down at the same time, or FAIL when
 * the timeout fires. onCreate reads the screen size and views, then internalOnTestStart loads
 * parameters (defaults, then JSON overrides), schedules the timeout, builds the canvas and parses
 * the colour list. After that, onTouchEvent clears the bitmap on every event, gives each pointer
 * id a colour slot and calls drawCircle, which also checks for a pass. The canvas, static ctx and
 * static timer are shared by these methods, so newCanvas must run after onCreate has set width and
 * height.
 */
package com.dortatix.diagnostics.DisplayTests;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.diagnostics.libraries.Screen;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import app.logging.LogUtil;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MultiTouch extends TestLibraryActivity implements  DiagnosticsInterface {
	public static Context ctx;

	public String[] string_colors;
	public int[] colors;
	public Bitmap bg;
	public Canvas canvas;
	public Paint paint;
	public int pointer = 0;
	public int max_amount_of_fingers;
	public SparseArray<PointF> mActivePointers;
	public boolean ACTION_POINTER_UP;
	public boolean ACTION_UP;
	public TextView test_countdown_Timer;
	public TextView fingers_num;
	public RelativeLayout Relative_layout;
	public int height;
	public int width;
	public int count_timer;
	public int amount_of_fingers;
	public int index;
	public String BackgroundColor;
	public Object m_testParam3;
	public Object m_testParam4;
	public Object m_testParam5;
	public PointF f;
	public static ScheduledExecutorService timer;
	public PointF oneTouchPoint = null;

	public final HashMap<Integer,Integer> colorsMap = new HashMap<Integer, Integer>();

	/**
	 * Runs on the scheduled executor thread when the configured timeout elapses; it reports a
	 * failure flagged as a timeout.
	 */
	public final Runnable timeout = new MCERunnable(mThrowableHandler) {
		@Override public void mce_run() { 
			TestDone(false,true);
		}
	};

	/**
	 * Reports CANCELED instead of a pass or fail result, because the device has no touchscreen to
	 * test.
	 */
	private void finishHardwareIsntAvailable(){
		cleanup();
		if ( mDiagnosticsProxy != null )
		{
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.CANCELED).
				reason("Hardware isn't available"));
		}
		finish();

	}

	/**
	 * shutdownNow also drops the pending timeout task, so it cannot report a second result after
	 * the test has ended.
	 */
	private void cleanup() {
			if (timer != null)
				timer.shutdownNow();
	}

	/**
	 * index is the key for both mActivePointers and colorsMap. A key with no colour slot, or a
	 * slot past the end of colors, leaves the circle white because the exception is caught.
	 */
	private void drawCircle(int index, PointF touchPoint) {
		int color = Color.WHITE;
		mActivePointers.put(index, touchPoint);
		try {
			if(colorsMap.containsKey(index)) {
				int position = colorsMap.get(index);
				color = colors[position];
			}
		} catch (Exception e) {
			LogUtil.logError("[MultiTouch] (drawCircle) failed to change color " + e);
		}
		// amount_of_fingers grows only through the lift-and-replace path in onTouchEvent; once it
		// exceeds the maximum, no more circles are drawn.
		if(amount_of_fingers<=max_amount_of_fingers) {
			if (touchPoint!=null) {
				float x = touchPoint.x;
				float y = touchPoint.y;
				paint.setColor(color);
				canvas.drawCircle(x, y, 100, paint);
				// Wraps the bitmap in a new drawable on each draw so the layout shows the updated
				// canvas.
				Relative_layout.setBackground(new BitmapDrawable(ctx.getResources(), bg));
			}
		}
		// pointer is raised in onTouchEvent after drawCircle returns. With a maximum of 2, the
		// second finger's POINTER_DOWN draws with pointer still 0 and then sets pointer to 2, so
		// the next drawCircle call (usually a MOVE) passes the test.
		if(pointer>=max_amount_of_fingers) {
			TestDone(true,false);
		}
	}

	@Override
	public void InitTestDefaultParams() {
		super.InitTestDefaultParams();

		m_testTitleStr = getString(R.string.multi_touch_header);
		m_testInsturcionsStr  = getString(R.string.multi_touch_instructions);
		m_testTimeout = 10;
		// Defaults: testParam01 is the finger count needed to pass, testParam02 is a
		// colon-separated list of hex colours, testParam04 is the background colour and
		// testParam05 sets whether the live finger count is shown.
		m_testParam1 = 2;
		m_testParam2 = "#FF0000:#FF00FF:#9900FF:#0000FF:#00F0FF:#33CCCC:#00FF00:#FF9000:#FFFF00:#FFFFFF";
		m_testParam3 = 10;
		m_testParam4 = "#000000";
		m_testParam5 = "true";


	}

	@Override
	public void OverrideTestDefaultParams(JSONObject testJson) {
		super.OverrideTestDefaultParams(testJson);

		initTestKey("testParam03", testJson);
		initTestKey("testParam04", testJson);
		initTestKey("testParam05", testJson);
	}

	public void OverrideTexts() {
		try {
			TextView mceStatusTextView = (TextView) findViewById(R.id.multi_touch_header);
			mceStatusTextView.setText(m_jsonTestParams.getString("testTitle"));
			mceStatusTextView = (TextView) findViewById(R.id.multi_touch_instructions);
			mceStatusTextView.setText(m_jsonTestParams.getString("testInstructions"));
		} catch (Exception e) {
			LogUtil.logError("[MultiTouch] (OverrideTexts) failed to get param from Json Exception: "+e);
		}
	}

	@Override
	public void internalOnTestCancel()
	{
		m_bIsOnPauseCalledAfterTestDone = true;
		cleanup();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
		finish();
	}

	@Override
	public void internalOnTestSkip()
	{
		cleanup();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.SKIPPED).reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
		finish();
	}

	/**
	 * Resets all per-run touch state before scheduling anything, so a restarted test does not
	 * inherit the previous run's peak pointer count.
	 */
	@Override
	public void internalOnTestStart(JSONObject TestParameters)
	{
		InitTestDefaultParams();
		OverrideTestDefaultParams(TestParameters);
		OverrideTexts();
		m_cancelMsg = "";
		mActivePointers = new SparseArray<PointF>();
		timer = Executors.newSingleThreadScheduledExecutor();

		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6);

		index = 0;
		pointer = 0;
		amount_of_fingers=0;
		fingers_num.setText("0");
		ACTION_POINTER_UP = false;
		ACTION_UP = false;
		try {
			// Uses the same "timeout" value as the on-screen countdown below. That countdown only
			// updates the text and does not end the test.
			timer.schedule(timeout, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
		} catch (Exception e) {
			LogUtil.logError("[MultiTouch] (internalOnTestStart) failed to schedule timet Exception: "+e);
		}



		try {
			max_amount_of_fingers = m_jsonTestParams.getInt("testParam01");;
		} catch (Exception e) {
			LogUtil.logError("[MultiTouch] (internalOnTestStart) failed to set max_amount_of_fingers Exception: "+e);
			max_amount_of_fingers = 2;
		}
		try {
			count_timer = m_jsonTestParams.getInt("timeout");;
		} catch (Exception e) {
			LogUtil.logError("[MultiTouch] (internalOnTestStart) failed to set count_timer Exception: "+e);
			count_timer = 10;
		}
		boolean display_fingers_num;

		try {
			BackgroundColor = m_jsonTestParams.getString("testParam04");
		} catch (Exception e) {
			LogUtil.logError("[MultiTouch] (internalOnTestStart) failed to change color Exception: "+e);
			BackgroundColor = "#000000";
		}
		// Needs BackgroundColor from just above and width and height from onCreate, otherwise the
		// bitmap would be created with the wrong size or colour.
		newCanvas();
			try {
				if(Relative_layout==null) {
					Relative_layout = (RelativeLayout) findViewById(R.id.circleViewID);
				}
				int color = Color.parseColor(BackgroundColor);
				Relative_layout.setBackgroundColor(color);
				getWindow().getDecorView().setBackgroundColor(color);
			} catch (Exception e) {
				LogUtil.logError("[MultiTouch] (internalOnTestStart) failed to change background color "+e);
			}
		try {
			display_fingers_num = m_jsonTestParams.getBoolean("testParam05");;
		} catch (Exception e) {
			LogUtil.logError("[MultiTouch] (internalOnTestStart) failed to get display_fingers_num from Json Exception: "+e);
			display_fingers_num = true;
		}
		if(display_fingers_num) {
			fingers_num.setVisibility(View.VISIBLE);
		}

		// If this lookup fails, string_colors keeps whatever array it held before.
		try {
			string_colors = m_jsonTestParams.getString("testParam02").split(":");
		} catch (Exception e) {
			LogUtil.logError("[MultiTouch] (internalOnTestStart) failed to change background color "+e);
		}
		// Color.parseColor throws on a malformed entry, and this loop does not catch it.
		colors = new int[string_colors.length];
		for(int i=0;i<string_colors.length;i++) {
			colors[i] = Color.parseColor(string_colors[i]);
		}



		// count_timer is in seconds. A value of 10 gives ticks showing 9, 8 and so on, then
		// onFinish writes 0.
		new CountDownTimer(count_timer * 1000, 1000) {
			public void onTick(long millisUntilFinished) {
				test_countdown_Timer.setText(String.valueOf(millisUntilFinished / 1000));
			}
			public void onFinish() {
				test_countdown_Timer.setText("0");
			}
		}.start();
	}

	@Override
	public void internalTestDone(boolean passed, boolean timeout)
	{
		m_bIsOnPauseCalledAfterTestDone = true;
		// Called from the timeout runnable, from drawCircle on the UI thread, or through TestDone.
		timer.shutdownNow();
		cleanup();
		if (passed)
		{
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
		}
		else
		{
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(timeout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));
		}
		((MultiTouch)ctx).finish();
	}

	public void newCanvas() {
			bg = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bg);
			canvas.drawColor(Color.parseColor(BackgroundColor));
	}

	@Override
	public void onBackPressed()
	{
		// Back is treated as a user cancel, which reports ABORTED with this message.
		m_cancelMsg = "Back key pressed";
		onTestCancel();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multi_touch);
		Relative_layout = (RelativeLayout) findViewById(R.id.circleViewID);
		Point screenSize = Screen.getScreenSize(this);

		height = screenSize.y;
		width = screenSize.x;
		Relative_layout.setMinimumWidth(width);
		Relative_layout.setMinimumHeight(height);

		test_countdown_Timer = (TextView) findViewById(R.id.test_countdown_Timer);
		fingers_num = (TextView) findViewById(R.id.fingers_num);
		fingers_num.setTextColor(Color.WHITE);
		test_countdown_Timer.setTextColor(Color.WHITE);

		ctx = this;
		// Signals the proxy that the activity is up; the test itself starts later through
		// internalOnTestStart.
		mDiagnosticsProxy.ready();
		TextView mceStatusTextView = (TextView) findViewById(R.id.multi_touch_header);
		mceStatusTextView.setTypeface(m_ResourceLoader.LoadFont("SEGOEUI.TTF"));

		// Finishes right away on devices without a touchscreen, even though the layout has already
		// been set.
		if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)){
			finishHardwareIsntAvailable();
		}

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

    /**
     * Always returns true, so the view keeps receiving the rest of each gesture (MOVE, POINTER and
     * UP events).
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
		int pointerIndex = event.getActionIndex();
		int pointerId = event.getPointerId(pointerIndex);
		int act_type = event.getActionMasked();
		// Clears the whole bitmap first, so only the circles drawn for this event stay visible.
		canvas.drawColor(Color.parseColor(BackgroundColor));
		switch (act_type) {
			case MotionEvent.ACTION_DOWN:
				// Colour slots cycle through 0 to 8, so at most nine entries of the colour list
				// are used. A pointer id keeps its slot for the life of the activity because
				// colorsMap is never cleared.
				if(!colorsMap.containsKey(pointerId)) {
					if (index >= 9) {
						index = 0;
					}
					colorsMap.put(pointerId, index);
					index = index + 1;
				}
				oneTouchPoint = f = new PointF();
				f.x = event.getX(pointerIndex);
				f.y = event.getY(pointerIndex);
				// The first finger is drawn under key 0, not under its pointer id.
				drawCircle(0, oneTouchPoint);
				break;
			case MotionEvent.ACTION_MOVE:
				final int pointerCount = event.getPointerCount();
				fingers_num.setText(String.valueOf(event.getPointerCount()));
				// Loops over pointer positions, so drawCircle looks up colours by position rather
				// than by pointer id. The single f object is reused for every pointer in this
				// loop.
				for (int i = 0; i < pointerCount; i++) {
					f.x = event.getX(i);
					f.y = event.getY(i);
					drawCircle(i, f);
				}
				break;
			// No break here: a lifted finger also runs the POINTER_DOWN code below.
			// getPointerCount still includes the lifting finger at this point.
			case MotionEvent.ACTION_POINTER_UP:
				ACTION_POINTER_UP = true;
				canvas.drawColor(Color.parseColor(BackgroundColor));
				fingers_num.setText("0");
			case MotionEvent.ACTION_POINTER_DOWN:
				fingers_num.setText(String.valueOf(event.getPointerCount()));
				if(!colorsMap.containsKey(pointerId)) {
					if(index>=9) {
						index = 0;
					}
					colorsMap.put(pointerId,index);
					index = index + 1;
				}
				// Redraws the first finger's circle once on the first POINTER_DOWN, since the
				// canvas was just cleared.
				if(oneTouchPoint!=null) {
					drawCircle(0,oneTouchPoint);
					oneTouchPoint = null;
				}
				f = new PointF();
				f.x = event.getX(pointerIndex);
				f.y = event.getY(pointerIndex);
				drawCircle(pointerId, f);
				int new_pointer = event.getPointerCount();
				// pointer holds the highest simultaneous pointer count seen since the last
				// ACTION_UP. An equal count after a POINTER_UP, with no full release in between,
				// counts one lift-and-replace in amount_of_fingers.
				if(new_pointer>pointer){
					pointer = new_pointer;
				}else if(new_pointer == pointer){
					if(ACTION_POINTER_UP && !ACTION_UP) {
						amount_of_fingers = amount_of_fingers + 1;
						ACTION_POINTER_UP = false;
					}
				}
				break;
			// Falls through to ACTION_UP so a cancelled gesture resets state the same way a full
			// release does.
			case MotionEvent.ACTION_CANCEL:
				fingers_num.setText("0");
			case MotionEvent.ACTION_UP:
				fingers_num.setText("0");
				ACTION_UP = true;
				canvas.drawColor(Color.parseColor(BackgroundColor));
				// Resetting the peak means the required fingers must all be down together within
				// one gesture.
				pointer = 0;
				break;
		}
		return true;
	}
}
