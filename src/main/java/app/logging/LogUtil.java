/*
 * Static helpers that prefix a message with bracketed arguments and send it to Android's Log under
 * the tag "sdk" at debug, warn or error level; the Alt variants log the same way as their
 * counterparts.
 */
package app.logging;

import android.util.Log;

import java.io.FileOutputStream;

public class LogUtil {
	public static FileOutputStream logStream = null;

	// Each argument is written as "[arg] " in front of the message.
	public static String format(String str, Object... obj) {
		// Example: format("done", 1, "x") yields "[1] [x] done"; with no arguments the message is
		// returned unchanged.
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < obj.length; i++) {
			stringBuilder.append("[");
			stringBuilder.append(obj[i]);
			stringBuilder.append("] ");
		}
		stringBuilder.append(str);
		return stringBuilder.toString();
	}

	public static void logDebug(String str, Object... obj) {
		Log.d("sdk", format(str, obj));
	}

	public static void logError(String str, Object... obj) {
		Log.e("sdk", format(str, obj));
	}

	public static void logWarn(String str, Object... obj) {
		Log.w("sdk", format(str, obj));
	}

	public static void logDebugAlt(String str, Object... obj) {
		Log.d("sdk", format(str, obj));
	}

	public static void logWarnAlt(String str, Object... obj) {
		Log.w("sdk", format(str, obj));
	}
}
