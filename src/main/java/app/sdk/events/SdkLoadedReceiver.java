/*
 * Holds intents that callers add to pendingIntents until a local "sdkDidLoad" broadcast arrives.
 * It then re-sends each one through LocalBroadcastManager and sets sdkLoaded. The receiver is
 * registered in the constructor.
 */
package app.sdk.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

public class SdkLoadedReceiver {

	public final EventDispatcher dispatcher;
	public final Context context;
	public final ArrayList<Intent> pendingIntents;
	/**
	 * Null before the first sdkDidLoad broadcast, then true.
	 */
	public Boolean sdkLoaded;

	public SdkLoadedReceiver(final EventDispatcher dispatcher, Context context) {
		this.dispatcher = dispatcher;
		this.context = context;

		pendingIntents = new ArrayList<Intent>();

		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sdkLoaded = true;
				for (int i = 0; i < pendingIntents.size(); i++) {
					Intent currentIntent = pendingIntents.get(i);
					LocalBroadcastManager.getInstance(SdkLoadedReceiver.this.context).sendBroadcast(currentIntent);
				}
				// Emptied after resending, so a repeated sdkDidLoad broadcast does not send the
				// same intents again.
				pendingIntents.clear();
			}
		};

		IntentFilter intentFilter = new IntentFilter("sdkDidLoad");
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
	}
}
