/*
 * Pending action that first passes its inherited output to an optional dispatcher, then finishes
 * the activity unless a supplied flag is disabled.
 */
package app.sdk.events;

import com.dortatix.sdk.AppActivity;

import app.task.PendingAction;

public class FinishActivityTask extends PendingAction {
	public final AppActivity activity;
	public final EnabledFlag activityFinishParam;
	public final EventDispatcher onFinishCallback;

	@Override
	public void run() {
		if (onFinishCallback != null) {
			onFinishCallback.dispatch(output);
		}

		// A null flag counts as enabled, so the activity finishes by default.
		if (activityFinishParam == null || activityFinishParam.enabled) {
			activity.finish();
		}
	}

	public FinishActivityTask(final AppActivity appActivity, final EventDispatcher eventDispatcher, final EnabledFlag enabledFlag) {
		activity = appActivity;
		onFinishCallback = eventDispatcher;
		activityFinishParam = enabledFlag;
	}
}
