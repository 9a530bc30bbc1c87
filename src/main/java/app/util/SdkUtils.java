package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import app.logging.LogUtil;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers of the app's classes. The splash ones build the native
 * splash screen from a splash.json entry: backgroundImage (backgroundImageLandscape in landscape),
 * logo, text (textColor), progressBar, footer; images are asset paths.
 */
public class SdkUtils {

    /**
     * A JSON object as a Map, nested objects as Maps and arrays as Lists; JSON null becomes null.
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new LinkedHashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toMapValue(object.get(key)));
        }
        return map;
    }

    private static Object toMapValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toMapValue(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }


    // Background image filling the screen
    public static void addBackgroundImage(Context ctx, JSONObject json, int width, int height, int orientation, RelativeLayout layout) {
        String key = orientation == Configuration.ORIENTATION_LANDSCAPE && json.has("backgroundImageLandscape") ? "backgroundImageLandscape" : "backgroundImage";
        ImageView image = image(ctx, json.optString(key));
        if (image != null) {
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            layout.addView(image, new RelativeLayout.LayoutParams(width, height));
        }
    }

    // Logo in the centre
    public static void addLogo(Context ctx, JSONObject json, RelativeLayout layout) {
        ImageView logo = image(ctx, json.optString("logo"));
        if (logo != null) {
            layout.addView(logo, rule(RelativeLayout.CENTER_IN_PARENT));
        }
    }

    // Text in the centre
    public static void addText(Context ctx, JSONObject json, RelativeLayout layout) {
        if (json.has("text")) {
            layout.addView(text(ctx, json.optString("text"), json.optString("textColor", "#000000")), rule(RelativeLayout.CENTER_IN_PARENT));
        }
    }

    // Progress bar at the bottom
    public static void addProgressBar(Context ctx, JSONObject json, RelativeLayout layout) {
        if (json.optBoolean("progressBar")) {
            layout.addView(new ProgressBar(ctx), rule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        }
    }

    // Footer text at the bottom
    public static void addFooter(Context ctx, JSONObject json, RelativeLayout layout) {
        if (json.has("footer")) {
            layout.addView(text(ctx, json.optString("footer"), json.optString("textColor", "#000000")), rule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        }
    }

    // Joins two query strings with '&', leaving out an empty or null part
    public static String joinQueries(String a, String b) {
        if (a == null || a.isEmpty()) {
            return b == null ? "" : b;
        }
        if (b == null || b.isEmpty()) {
            return a;
        }
        return a + "&" + b;
    }

    private static RelativeLayout.LayoutParams rule(int verb) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(verb);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        return params;
    }

    private static TextView text(Context ctx, String value, String color) {
        TextView view = new TextView(ctx);
        view.setText(value);
        view.setTextColor(Color.parseColor(color));
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private static ImageView image(Context ctx, String asset) {
        if (asset == null || asset.isEmpty()) {
            return null;
        }
        try (InputStream in = ctx.getAssets().open(asset)) {
            ImageView view = new ImageView(ctx);
            view.setImageBitmap(BitmapFactory.decodeStream(in));
            return view;
        } catch (Exception e) {
            LogUtil.logError("[SdkUtils] failed to load " + asset + ": " + e);
            return null;
        }
    }
}
