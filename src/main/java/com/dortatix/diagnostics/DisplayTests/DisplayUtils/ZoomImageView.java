package com.dortatix.diagnostics.DisplayTests.DisplayUtils;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.dortatix.diagnostics.DisplayTests.ZoomTestActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The zoom illustration of ZoomTestActivity. The activity hands every touch to mScaleDetector; a
 * pinch scales the image, and the first pinch out (zoom in) and the first pinch in (zoom out) each
 * set their ZoomTestActivity.mDonePinching flag (0 in, 1 out), show their marker text and send
 * the local "doneZoom" broadcast.
 */
public class ZoomImageView extends ImageView {
    public static ScaleGestureDetector mScaleDetector;

    private float mScale = 1f;

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            private float mScaleAtBegin;

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                mScaleAtBegin = mScale;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mScale = Math.max(0.5f, Math.min(mScale * detector.getScaleFactor(), 3f));
                setScaleX(mScale);
                setScaleY(mScale);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (mScale != mScaleAtBegin) {
                    pinched(mScale > mScaleAtBegin);
                }
            }
        });
    }

    private void pinched(boolean zoomIn) {
        int gesture = zoomIn ? 0 : 1;
        boolean[] done = ZoomTestActivity.mDonePinching;
        if (done == null || done[gesture]) {
            return;
        }
        done[gesture] = true;
        ZoomTestActivity.SetSizeMarkerText(zoomIn);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("doneZoom"));
    }
}
