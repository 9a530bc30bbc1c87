package com.dortatix.diagnostics.DisplayTests.DisplayUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.dortatix.diagnostics.DisplayTests.TouchScreenTestActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.logging.LogUtil;

/**
 * The paint surface of TouchScreenTestActivity (layout touch_screen, id touchScreenSurfaceView).
 * The activity records each touch (getX/getY); this view's thread stamps a brush circle
 * (m_brushSize, m_colorOfBrushRGB) at every new touch point, counts the covered screen area in
 * cells of half a brush, shows the covered percentage (update_text) and, once testParam03 percent
 * (brush_percentages) is covered, sends the local "touchScreenTestResults" with Done=true. A
 * local "cancelThread" stops it.
 */
public class TouchScreenSurfaceView extends SurfaceView implements Runnable {
    private volatile boolean mRunning;
    private Thread mThread;
    private Bitmap mPainting;
    private Canvas mPaintingCanvas;
    private final Paint mBrush = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean[][] mCovered;
    private int mCell;

    private final BroadcastReceiver mCancelThread = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mRunning = false;
        }
    };

    public TouchScreenSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mCancelThread, new IntentFilter("cancelThread"));
        mRunning = true;
        mThread = new Thread(this, "touchScreenPaint");
        mThread.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        mRunning = false;
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mCancelThread);
        super.onDetachedFromWindow();
    }

    @Override
    public void run() {
        float lastX = -1;
        float lastY = -1;
        TouchScreenTestActivity.counter = 0;
        while (mRunning) {
            float x = TouchScreenTestActivity.getX();
            float y = TouchScreenTestActivity.getY();
            if (TouchScreenTestActivity.bUserTouched && TouchScreenTestActivity.m_brushSize > 0
                    && getWidth() > 0 && (x != lastX || y != lastY)) {
                lastX = x;
                lastY = y;
                paint(x, y);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void paint(float x, float y) {
        int brush = TouchScreenTestActivity.m_brushSize;
        if (mPainting == null) {
            mPainting = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            mPaintingCanvas = new Canvas(mPainting);
            mPaintingCanvas.drawColor(Color.WHITE);
            mCell = Math.max(1, brush / 2);
            mCovered = new boolean[getWidth() / mCell + 1][getHeight() / mCell + 1];
        }
        int[] rgb = TouchScreenTestActivity.m_colorOfBrushRGB;
        mBrush.setARGB(255, rgb[0], rgb[1], rgb[2]);
        mPaintingCanvas.drawCircle(x, y, brush, mBrush);
        TouchScreenTestActivity.counter++;

        // Cells whose centre the brush circle holds count as covered.
        for (int i = Math.max(0, (int) ((x - brush) / mCell)); i < mCovered.length && i * mCell <= x + brush; i++) {
            for (int j = Math.max(0, (int) ((y - brush) / mCell)); j < mCovered[i].length && j * mCell <= y + brush; j++) {
                float dx = i * mCell + mCell / 2f - x;
                float dy = j * mCell + mCell / 2f - y;
                if (!mCovered[i][j] && dx * dx + dy * dy <= brush * brush) {
                    mCovered[i][j] = true;
                    TouchScreenTestActivity.filled_area += mCell * mCell;
                }
            }
        }
        int covered = (int) Math.min(100, TouchScreenTestActivity.filled_area * 100 / TouchScreenTestActivity.area);
        ((TouchScreenTestActivity) getContext()).update_text(String.valueOf(covered));

        Canvas canvas = getHolder().lockCanvas();
        if (canvas != null) {
            canvas.drawBitmap(mPainting, 0, 0, null);
            getHolder().unlockCanvasAndPost(canvas);
        }

        if (covered >= TouchScreenTestActivity.brush_percentages) {
            LogUtil.logDebug("[TouchScreenSurfaceView] covered " + covered + "% in " + TouchScreenTestActivity.counter + " touches");
            mRunning = false;
            LocalBroadcastManager.getInstance(getContext())
                    .sendBroadcast(new Intent("touchScreenTestResults").putExtra("Done", true));
        }
    }
}
