package com.dortatix.diagnostics;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Finds a test screen's main layout by name: the view whose id name is the given string (the
 * test's simple class name). Returns null when there is no such id or it is not a RelativeLayout.
 */
public class DiagnosticsMainLayoutMapper {
    private static DiagnosticsMainLayoutMapper sInstance;

    public static synchronized DiagnosticsMainLayoutMapper getInstance() {
        if (sInstance == null) {
            sInstance = new DiagnosticsMainLayoutMapper();
        }
        return sInstance;
    }

    public RelativeLayout findViewByString(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        View view = id != 0 ? activity.findViewById(id) : null;
        return view instanceof RelativeLayout ? (RelativeLayout) view : null;
    }
}
