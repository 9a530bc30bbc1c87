/*
 * Represents one installed app in a transfer, where no app data crosses the socket: both socket
 * flags are false, the chunk count is zero, and the stream and write methods return null or false.
 * It is built either from an ApplicationData, carrying its package id, label, size and icon, or
 * from a received JSON item whose "details" object supplies the same fields. On the receiving side
 * the useful step is createShortcutForApp, which puts a launcher shortcut on the home screen that
 * opens the store details page for the package id, with the app's name and, when one is available,
 * its icon.
 */
package com.dortatix.framework.services.transfer.handlers;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import com.dortatix.framework.services.transfer.Transfer;
import com.dortatix.framework.services.transfer.TransferableContentItemStatus;
import com.dortatix.framework.services.transfer.filetype.ApplicationData;

import app.logging.LogUtil;

import java.io.FileInputStream;

import org.zeromq.ZMQ;

import org.json.JSONException;
import org.json.JSONObject;

public class AppsHandler extends TransferHandler {

    /**
     * The received JSON item, returned as-is by getItemJsonObject; it is null when the handler was
     * built from ApplicationData.
     */
    public JSONObject item;
    public ApplicationData applicationData;
    /**
     * Icon used by createShortcutForApp only when applicationData is null; neither constructor
     * here assigns it.
     */
    public Drawable appIcon;
    /**
     * Set only by the JSON constructor, from details.isSystemApp.
     */
    public boolean isSystemApp;

    public AppsHandler(ApplicationData applicationData) {
        // The package id becomes the handler id, which createShortcutForApp later uses both as the
        // shortcut id and as the id parameter of the store URL.
        super(applicationData.getPackageId(), applicationData.getLabel(), applicationData.getSize());
        this.applicationData = applicationData;
    }

    /**
     * Every key in "details" is read with getX, so a missing isSystemApp, packageId, label or size
     * throws JSONException. applicationData stays null here, so createShortcutForApp uses appIcon
     * instead, and makes the shortcut without an icon when that is null too.
     */
    public AppsHandler(JSONObject item) throws JSONException {
        // The base fields are filled with setters only after each key has been read, so a missing
        // key ends construction with the JSONException.
        super(null, null, 0);
        JSONObject details = item.getJSONObject("details");
        this.isSystemApp = details.getBoolean("isSystemApp");
        this.setId(details.getString("packageId"));
        this.setName(details.getString("label"));
        this.setSize(details.getLong("size"));
        this.item = item;
    }

    @Override
    public Transfer.SupportedTypes getHandlerContentType() {
        return Transfer.SupportedTypes.Apps;
    }

    @Override
    public JSONObject getItemJsonObject() {
        return this.item;
    }

    @Override
    public boolean shouldReadFromSocket() {
        return false;
    }

    @Override
    public boolean shouldWriteToSocket() {
        return false;
    }

    @Override
    public String getFilePath() throws Exception {
        // Apps carry no file; callers identify the item through getId instead.
        throw new Exception(AppsHandler.class.getSimpleName() + " should not use getFilePath method");
    }

    @Override
    public int getNumberOfChunks() {
        // Zero chunks, because nothing is streamed for an app.
        return 0;
    }

    @Override
    public FileInputStream getReadStream(String filePath) {
        return null;
    }

    @Override
    public boolean prepareFileOutputStream(String filename) {
        return false;
    }

    @Override
    public boolean hasWritePermission(Context context) {
        // Below API 23 this returns false without checking anything; from 23 up it needs
        // INSTALL_SHORTCUT to be granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && context.checkSelfPermission(Manifest.permission.INSTALL_SHORTCUT) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public TransferableContentItemStatus writeStreamToSocket(FileInputStream readStream, long bytesToCopy, int chunkSize, String itemName, ZMQ.Socket socket, EventCallback eventSentCallback) {
        return null;
    }

    @Override
    public TransferableContentItemStatus writeContentItem(Context context) {
        return null;
    }

    @Override
    public TransferableContentItemStatus writeChunksFromSocket(Context context, byte[] data) {
        return null;
    }

    @Override
    public TransferableContentItemStatus closeOutputStream(Context context, long contentSize, String expectedHash) {
       return null;
    }

    /**
     * Create shortcut to Google Play if available
     */
    public boolean createShortcutForApp(Context context) {
        // Prefers the icon from ApplicationData and falls back to appIcon; when both are absent
        // the shortcut is made without an icon.
        Drawable icon = applicationData != null ? applicationData.getAppIcon() : appIcon;
        // Check if shortcut is supported by current launcher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // API 26+ path: the pin request goes through ShortcutManager, and the launcher has to
            // declare support for pinning.
            ShortcutManager mShortcutManager = context.getSystemService(ShortcutManager.class);
            if (mShortcutManager != null && mShortcutManager.isRequestPinShortcutSupported()) {
                // Create shortcut first
                final Intent appIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + getId()));
                // Using the package id as the shortcut id means a second request for the same
                // package reuses that id. Both labels are the app name.
                ShortcutInfo.Builder shortcutBuilder = new ShortcutInfo.Builder(context, getId())
                        .setShortLabel(getName())
                        .setLongLabel(getName())
                        .setIntent(appIntent);
                if (icon != null) {
                    // ShortcutInfo takes an Icon, so the Drawable is first rendered to a Bitmap.
                    shortcutBuilder.setIcon(Icon.createWithBitmap(TransferHandlerUtils.drawableToBitmap(icon)));
                }
                ShortcutInfo mShortcutInfo = shortcutBuilder.build();
                // The result intent is broadcast by the system once the user confirms the pin; it
                // is wrapped in a PendingIntent with request code 0.
                Intent pinnedShortcutCallbackIntent = mShortcutManager.createShortcutResultIntent(mShortcutInfo);
                // API 31+ requires an explicit mutability flag on PendingIntent, so FLAG_IMMUTABLE
                // is passed there and 0 on older versions.
                PendingIntent successCallback =
                        PendingIntent.getBroadcast(context, 0, pinnedShortcutCallbackIntent,
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);
                // request to show app shortcut
                return mShortcutManager.requestPinShortcut(mShortcutInfo, successCallback.getIntentSender());
            }
            // Reached when the system returns no ShortcutManager or the launcher cannot pin
            // shortcuts.
            LogUtil.logError("[AppsHandler] (createShortcutForApp) Shortcut is not supported by current launcher");
            return false;
        } else {
            // Pre-O path: the shortcut is requested with the legacy launcher broadcast rather than
            // through ShortcutManager.
            Intent appIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + getId()));
            // Create shortcut first
            Intent shortcutIntent = new Intent();
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, appIntent);
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getName());
            if (icon != null) {
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON,
                        TransferHandlerUtils.drawableToBitmap(icon));
            }
            // The INSTALL_SHORTCUT action is handled by the launcher, and "duplicate" set to false
            // asks it not to add a second copy of an existing shortcut.
            shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            shortcutIntent.putExtra("duplicate", false);
            // request to show app shortcut
            context.sendBroadcast(shortcutIntent);
            // Returns true as soon as the broadcast has been sent; no reply comes back saying
            // whether the launcher actually added the shortcut.
            return true;
        }
    }
}
