package com.dortatix.diagnostics.DisplayTests.DisplayUtils;

import android.app.Activity;
import android.view.MotionEvent;
import android.widget.Toast;

import com.dortatix.diagnostics.DisplayTests.GestureSwipeTestActivity;

/**
 * Swipe listener of GestureSwipeTestActivity: each fling marks its direction in the activity's
 * mSwipeArr (left, right, up, down, the order of the testParam01 messages) and shows that
 * direction's message. Flings that start on the button bar (top..top+height) are not swipes.
 */
public class GestureDetector implements android.view.GestureDetector.OnGestureListener {
    public static Toast t;

    private final Activity mActivity;
    private final int mBarTop;
    private final int mBarHeight;
    private boolean mFinishShown;

    public GestureDetector(Activity activity, int top, int height) {
        mActivity = activity;
        mBarTop = top;
        mBarHeight = height;
    }

    /** True once every direction was swiped; the first time also shows the finish message. */
    public boolean DoneTest(boolean[] swiped) {
        for (boolean done : swiped) {
            if (!done) {
                return false;
            }
        }
        if (!mFinishShown) {
            mFinishShown = true;
            show(GestureSwipeTestActivity.finish);
        }
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || GestureSwipeTestActivity.mSwipeArr == null
                || (e1.getY() >= mBarTop && e1.getY() <= mBarTop + mBarHeight)) {
            return false;
        }
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        int direction = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 0 : 1) : (dy < 0 ? 2 : 3);
        if (!GestureSwipeTestActivity.mSwipeArr[direction]) {
            GestureSwipeTestActivity.mSwipeArr[direction] = true;
            String[] messages = GestureSwipeTestActivity.swiped_directions;
            String message = messages != null && direction < messages.length ? messages[direction] : "";
            GestureSwipeTestActivity.SetSwipeText(message);
            show(message);
        }
        return true;
    }

    private void show(String message) {
        if (t != null) {
            t.cancel();
        }
        t = Toast.makeText(mActivity, message, Toast.LENGTH_SHORT);
        t.show();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }
}
