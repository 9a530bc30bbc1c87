package com.dortatix.framework.services.transfer.filetype;

import android.graphics.Bitmap;
import android.os.Environment;

import com.dortatix.framework.services.transfer.Transfer;
import com.dortatix.framework.services.transfer.handlers.TransferHandlerUtils;

import app.logging.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current wallpaper. Its size is the PNG the source later sends (WallpaperHandler renders the
 * same bitmap to PNG), and its path is where the target writes that file before setting it.
 */
public class WallpaperItem {
    public static final String NAME = "wallpaper.png";
    public final long size;
    public final String path;
    public final boolean lockScreen;

    public WallpaperItem(Bitmap bitmap, boolean lockScreen) {
        this.size = TransferHandlerUtils.bitmapToByteArray(bitmap).length;
        this.path = Environment.getExternalStorageDirectory().getPath() + "/Transfer/Wallpaper/" + NAME;
        this.lockScreen = lockScreen;
    }

    public long getSize() {
        return size;
    }

    public String getPath() {
        return path;
    }

    public JSONObject toJSON() {
        JSONObject details = new JSONObject();
        try {
            details.put("name", NAME).put("size", size).put("path", path).put("lockScreen", lockScreen);
        } catch (JSONException e) {
            LogUtil.logError("[WallpaperItem] Exception: " + e);
        }
        return MultimediaItem.itemJSON(Transfer.SupportedTypes.Wallpaper, details);
    }
}
