/*
 * Handles one media file that is streamed over the socket in chunks; reading, writing, closing and
 * chunk counting all delegate to TransferHandler. The JSON constructor turns the sender's path
 * into a local Android path, then rejects any path that contains a ".." segment. While data
 * arrives, writeChunksFromSocket adds up the bytes received, getInFileProgress reports that total,
 * and shouldSendInFileProgress limits those reports to at most one per second.
 */
package com.dortatix.framework.services.transfer.handlers;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import com.dortatix.framework.services.device.helpers.PermissionManager;
import com.dortatix.framework.services.transfer.Transfer;
import com.dortatix.framework.services.transfer.TransferableContentItemStatus;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.zeromq.ZMQ;

import org.json.JSONException;
import org.json.JSONObject;

public class MultimediaHandler extends TransferHandler {
    /**
     * Final, and set once per constructor; the JSON constructor stores it only after the path has
     * been converted and checked.
     */
    public final String filePath;
    public JSONObject item;
    public long lastInFileProgressSent;
    public long dataReceived;

    public MultimediaHandler(String id, String filePath, String name, long size) {
        super(id, name, size);
        this.filePath = filePath;
        dataReceived = 0;
        lastInFileProgressSent = 0;
    }

    public MultimediaHandler(JSONObject item, boolean useBackFacingCamera) throws JSONException {
        super(null, null, 0);
        JSONObject details = item.getJSONObject("details");
        // The regex matches a single backslash, so every backslash is removed: "a\/b.jpg" becomes
        // "a/b.jpg".
        String iosFilePath = details.getString("path").replaceAll("\\\\", "");
        // Paths starting with "file:", "/var" or "var" go through parseIOSPathToAndroidPath.
        // Otherwise, when useBackFacingCamera is false and the path has no "emulated", it goes
        // through convertSdCardPath. Paths containing "emulated" are kept as they are.
        if (iosFilePath.startsWith("file:")
                || iosFilePath.startsWith("/var")
                || iosFilePath.startsWith("var")) {
            iosFilePath = TransferHandlerUtils.parseIOSPathToAndroidPath(iosFilePath);
        } else if (!useBackFacingCamera && !iosFilePath.contains("emulated")) {
            iosFilePath = TransferHandlerUtils.convertSdCardPath(iosFilePath);
        }
        // The check runs after conversion, so it is the final path that gets tested:
        // "DCIM/../x.jpg" throws JSONException.
        if (hasParentSegment(iosFilePath)) {
            throw new JSONException("Invalid file path: " + iosFilePath);
        }
        this.filePath = iosFilePath;

        this.setId(details.getString("id"));
        this.setName(details.getString("name"));
        this.setSize(details.getLong("size"));
        this.item = item;
    }

    /**
     * Splits on "/", so only a whole ".." segment counts: "a..b/c" passes while "a/../c" is
     * rejected. A null path gives false.
     */
    private static boolean hasParentSegment(String path) {
        if (path == null) {
            return false;
        }
        for (String segment : path.split("/")) {
            if (segment.equals("..")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Transfer.SupportedTypes getHandlerContentType() {
        // Every multimedia item reports the Images type.
        return Transfer.SupportedTypes.Images;
    }

    @Override
    public JSONObject getItemJsonObject() {
        return this.item;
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
    public String getFilePath() {
        return filePath;
    }

    @Override
    public int getNumberOfChunks() {
        return super.getNumberOfChunks();
    }

    @Override
    public FileInputStream getReadStream(String filePath) throws FileNotFoundException {
        return super.getReadStream(filePath);
    }

    @Override
    public boolean prepareFileOutputStream(String filename) {
        return super.prepareFileOutputStream(filename);
    }

    @Override
    public boolean hasWritePermission(Context ctx) {
        // Above API 29 this needs all-files access. From 23 to 29 it needs WRITE_EXTERNAL_STORAGE,
        // and below 23 it is always allowed.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            // Scoped storage on Android 11 and above
            return PermissionManager.hasManageExternalStoragePermission();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PermissionManager.hasPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return true;
    }

    @Override
    public TransferableContentItemStatus writeStreamToSocket(FileInputStream readStream, long bytesToCopy, int chunkSize, String itemName, ZMQ.Socket socket, EventCallback eventSentCallback) {
        return super.writeStreamToSocket(readStream, bytesToCopy, chunkSize, itemName, socket, eventSentCallback);
    }

    @Override
    public TransferableContentItemStatus closeOutputStream(Context context, long contentSize, String expectedHash) {
        return super.closeOutputStream(context, contentSize, expectedHash);
    }

    @Override
    public TransferableContentItemStatus writeChunksFromSocket(Context context, byte[] data) {
        // Bytes are counted before the base write, so dataReceived rises even if that write fails;
        // null data counts as 0.
        dataReceived += data != null ? data.length : 0;
        return super.writeChunksFromSocket(context, data);
    }

    @Override
    public TransferableContentItemStatus writeContentItem(Context context) throws Exception {
        // Media arrives through the chunk methods, not through writeContentItem.
        throw new Exception("Multimedia handler should not write items");
    }

    @Override
    public long getInFileProgress() {
        // The running byte total from writeChunksFromSocket, not a percentage.
        return this.dataReceived;
    }

    @Override
    public boolean shouldSendInFileProgress() {
        long now = System.currentTimeMillis();
        // Report in-file progress at most once per second
        if (lastInFileProgressSent + 1000L < now) {
            lastInFileProgressSent = now;
            return true;
        }
        return false;
    }
}
