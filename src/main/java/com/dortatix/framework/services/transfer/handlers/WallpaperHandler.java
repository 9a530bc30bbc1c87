/*
 * Transfers the device wallpaper as a single file item. To send, getReadStream captures the
 * current home-screen wallpaper into a temporary PNG, remembers it in wallpaperFile, and hands its
 * stream to the base class. writeStreamToSocket then sends it and deletes the file, so
 * getReadStream must run first. To receive, the JSON constructor takes name, size and path from
 * the item's "details", and setWallpaper later decodes the received file, scales it to the screen,
 * applies it, and deletes it along with any empty folders. writeContentItem is refused, so a
 * received wallpaper can only be applied through setWallpaper.
 */
package com.dortatix.framework.services.transfer.handlers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import app.logging.LogUtil;

import com.dortatix.framework.services.device.helpers.PermissionManager;
import com.dortatix.framework.services.transfer.Transfer;
import com.dortatix.framework.services.transfer.TransferableContentItemStatus;
import com.dortatix.framework.services.transfer.filetype.WallpaperItem;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.zeromq.ZMQ;

import org.json.JSONException;
import org.json.JSONObject;

public class WallpaperHandler  extends TransferHandler {

    /**
     * For a received item this is the path from the JSON details. It is returned by getFilePath
     * and is separate from the temporary capture file used when sending.
     */
    public  final String path;
    public Context mContext;
    public JSONObject item;
    /**
     * Set only by getReadStream and used by writeStreamToSocket to remove the temporary capture
     * after sending.
     */
    private File wallpaperFile;
    /**
     * Sender-side construction from a WallpaperItem. Id and name are both fixed to "wallpaper",
     * and mContext and item stay null.
     */
    public WallpaperHandler( WallpaperItem copy) {
        super("wallpaper", "wallpaper", copy.getSize());
        this.path = copy.getPath();
    }

    /**
     * Fails with JSONException if "details" or any of its name, size or path fields is missing.
     * The id is always "wallpaper" whatever the JSON holds.
     */
    public WallpaperHandler( Context context,  JSONObject item) throws JSONException {
        super(null, null, 0);
        this.mContext = context;
         JSONObject details = item.getJSONObject("details");
        this.setId("wallpaper");
        this.setName(details.getString("name"));
        this.setSize(details.getLong("size"));
        this.path = details.getString("path");
        this.item = item;
    }

    @Override

    public TransferableContentItemStatus closeOutputStream( Context context,  long size,  String requestId) {
        return super.closeOutputStream(context, size, requestId);
    }

    @Override
    public String getFilePath() {
        return path;
    }

    @Override
    public Transfer.SupportedTypes getHandlerContentType() {
        return Transfer.SupportedTypes.Wallpaper;
    }

    @Override
    public JSONObject getItemJsonObject() {
        return item;
    }

    @Override
    public int getNumberOfChunks() {
        return super.getNumberOfChunks();
    }

    @Override
    public FileInputStream getReadStream( String path) throws FileNotFoundException {
        // The current wallpaper is written to a file and read from there
         Bitmap wPaperBitmap = getWallpaperAsBitmap(mContext,false);
         File wPaperFile = TransferHandlerUtils.writeWallpaperToFile(wPaperBitmap);
        this.wallpaperFile = wPaperFile;
        return super.getReadStream(wPaperFile.getPath());

    }

    @SuppressLint("MissingPermission")
    public  Bitmap getWallpaperAsBitmap( Context context, boolean lockSrceen) {
         Bitmap bitmap;
        WallpaperManager manager = WallpaperManager.getInstance(context);
        ParcelFileDescriptor pfd = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                pfd = manager.getWallpaperFile(
                        lockSrceen ? WallpaperManager.FLAG_LOCK : WallpaperManager.FLAG_SYSTEM);
                if (pfd != null) {
                    FileDescriptor fd = pfd.getFileDescriptor();
                    return BitmapFactory.decodeFileDescriptor(fd);
                }
                else {
                    LogUtil.logWarnAlt("[WallpaperHandler] (getWallpaperAsBitmap) failed to get " + ((lockSrceen) ? "LockScreen" : "Wallpaper"));
                }
            }
        } catch (Exception ex) {
            LogUtil.logError("[WallpaperHandler] (getWallpaperAsBitmap) Exception: " + ex);
        }
        finally {
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e) {
                    LogUtil.logError("[WallpaperHandler] (getWallpaperAsBitmap) failed to close file descriptor: " + e);
                }
            }
        }
        Drawable wallpaperDrawable = manager.getDrawable();
        bitmap = TransferHandlerUtils.drawableToBitmap(wallpaperDrawable);
        return bitmap;
    }

    @Override
    public boolean hasWritePermission( Context mContext) {
        // Below Android N this always returns false, so setWallpaper reports MissingPermission
        // there. Up to Q it needs SET_WALLPAPER plus write-external-storage, or
        // read-external-storage alone. After Q it needs SET_WALLPAPER plus read-images, or
        // manage-external-storage.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            return ((PermissionManager.hasPermission(mContext, Manifest.permission.SET_WALLPAPER) &&
                    PermissionManager.hasPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) ||
                    PermissionManager.hasReadExternalStorage(mContext));
        }
        return ((PermissionManager.hasPermission(mContext, Manifest.permission.SET_WALLPAPER) &&
                (PermissionManager.hasReadImagesPermission(mContext))) ||
                PermissionManager.hasManageExternalStoragePermission());
    }

    @Override
    public boolean prepareFileOutputStream( String path) {
        return super.prepareFileOutputStream(path);
    }

    /**
     * The permission check comes first, so nothing is read or deleted without permission. The
     * decoded bitmap is made mutable and then replaced by its screen-sized copy, which recycles
     * the decoded original. The received file is deleted only after setBitmap succeeds. Any
     * IOException, including a missing file or a failure in setBitmap, returns GeneralError and
     * leaves the file in place.
     */
    public TransferableContentItemStatus setWallpaper( Context context,  String path) {
        if(!hasWritePermission(context)) {
            LogUtil.logWarnAlt("[WallpaperHandler] (setWallpaper) cannot write Wallpaper due to lack of permission");
            return TransferableContentItemStatus.MissingPermission;
        }

        try {

             byte[] wallpaperBytes = TransferHandlerUtils.readFileToBytes(path);
             BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
             Bitmap wallpaperBitmap = BitmapFactory.decodeByteArray(wallpaperBytes, 0, wallpaperBytes.length, options);
            //Must scale
            wallpaperBitmap = TransferHandlerUtils.getScaledBitMapBaseOnScreenSize (context, wallpaperBitmap);
            WallpaperManager.getInstance(context).setBitmap(wallpaperBitmap);
            TransferHandlerUtils.deleteFileAndFolder(path);
        } catch (IOException ex) {
            LogUtil.logError("[WallpaperHandler] (setWallpaper) failed to set wallpaper " + ex);
            return TransferableContentItemStatus.GeneralError;
        }
        return TransferableContentItemStatus.Ok;
    }

    @Override
    public boolean shouldReadFromSocket() {
        return true;
    }

    @Override
    public boolean shouldWriteToSocket() {
        return true;
    }

    @Override
    public TransferableContentItemStatus writeChunksFromSocket(  Context context,  byte[] buffer) {
        return super.writeChunksFromSocket(context, buffer);
    }

    @Override
    public TransferableContentItemStatus writeContentItem (Context context) throws Exception {
        // This path always throws, so callers must use setWallpaper to apply a received wallpaper.
        throw new Exception("Wallpaper handler should not write items");

    }

    @Override
    public TransferableContentItemStatus writeStreamToSocket( FileInputStream fis, long chunksSize, int retries,  String logFileName,  ZMQ.Socket sendWrapper, EventCallback callback) {
        // The temporary capture is deleted after streaming whatever the result, and a failed
        // deletion is only logged. wallpaperFile is null unless getReadStream ran before, and in
        // that case nothing is deleted.
        TransferableContentItemStatus result = super.writeStreamToSocket (fis, chunksSize, retries, logFileName, sendWrapper, callback);
        if (wallpaperFile != null && !TransferHandlerUtils.deleteFileAndFolder(wallpaperFile.getPath())) {
            LogUtil.logError("[WallpaperHandler] (writeStreamToSocket) failed to delete wallpaper file");
        }
        return result;

    }
}
