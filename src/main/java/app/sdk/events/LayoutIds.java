package app.sdk.events;

import com.dortatix.diagnostics.R;

/**
 * Layout ids, from the resource table.
 */
public final class LayoutIds {
	public static final int activity_app = R.layout.activity_app;
}
