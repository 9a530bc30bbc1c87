/*
 * Custom view that tints a rectangle with translucent green once a face is known to be present,
 * then schedules a local broadcast saying the front or back camera test finished. On API 23 and
 * below, presence comes from the FaceResult array pushed through setFacesFromHandler, and a face
 * counts only when both midpoint coordinates are non-zero. On newer APIs it comes from the boolean
 * set through setFaces. The setters that change what is drawn call invalidate so onDraw runs
 * again.
 */
package com.dortatix.diagnostics.Camera.CameraUtils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

// :CDIG:CODE:Camera
public class FaceOverlayView extends View {
	public int mDisplayOrientation;
	public int mOrientation;
	public boolean isFront = false;
	public Handler handler;

	public Paint mPaint;
	public FaceResult[] mFacesFromHandler;
	public boolean hasFace = false;
	
	public FaceOverlayView(Context context) {
		super(context);
		initialize();
	}

	public void setDisplayOrientation(int displayOrientation) {
		mDisplayOrientation = displayOrientation;
		invalidate();
	}

	public void setOrientation(int orientation) {
		mOrientation = orientation;
	}

	public void setFront(boolean isFront){
		this.isFront = isFront;
	}
	private void initialize() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(Color.GREEN);
		// Alpha 60 of 255 keeps the fill mostly see-through, so whatever is drawn behind the view
		// stays visible.
		mPaint.setAlpha(60);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	}

	public void setFacesFromHandler(FaceResult[] faces) {
		mFacesFromHandler = faces;
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		Matrix matrix = new Matrix();
		boolean mirror = false;
		Util.prepareMatrix(matrix, mirror, mDisplayOrientation, getWidth(),
				getHeight());
		canvas.save();

		RectF r = new RectF();
		r.bottom = getBottom();
		r.top = getTop();
		r.left = getLeft();
		r.right = getRight();

		if(Build.VERSION.SDK_INT <=23) {
			if (mFacesFromHandler != null && mFacesFromHandler.length > 0) {
				for (int i = 0, n = mFacesFromHandler.length; i < n; i++) {
					FaceResult face = mFacesFromHandler[i];

					PointF point = new PointF();
					face.getMidPoint(point);

					// A midpoint with either coordinate exactly 0 is treated as no detected face;
					// for example, (0, 120) is skipped.
					if (point.x != 0 && point.y != 0) {
						canvas.drawRect(r, mPaint);
						sendIntentToFinishTest();
					}
				}
			}
		} else {
			if(hasFace){
				canvas.drawRect(r, mPaint);
				sendIntentToFinishTest();
			}
		}
	}

	/**
	 * new Handler() binds to the calling thread's looper, which is the UI thread when called from
	 * onDraw. After 1500 ms it sends "frontFinished" or "backFinished", reading isFront when the
	 * runnable runs rather than when it was posted.
	 */
	public void sendIntentToFinishTest() {
		handler = new Handler();
		handler.postDelayed( new Runnable() {
			@Override
			public void run() {
				if (isFront) {
					LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("frontFinished"));
				} else {
					LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("backFinished"));
				}
			}
		}, 1500 );

		System.gc();
	}


	public void setFaces(boolean hasFaces) {
		hasFace = hasFaces;
		invalidate();
	}
}
