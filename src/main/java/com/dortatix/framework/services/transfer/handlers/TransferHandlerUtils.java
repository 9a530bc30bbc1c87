/*
 * Collects shared helpers for the transfer handlers: factories that pick a TransferHandler from a
 * JSON item or a payload string, JSON-array-to-list converters, bitmap and drawable conversions
 * and screen scaling, and file helpers that build target paths, read files fully, write the
 * wallpaper image and delete files together with their empty parent folders. The type checks rely
 * on Transfer.SupportedTypes ordinals, so incoming integer types index that enum directly. Every
 * method is static and keeps no state except the HandlerMapping table. Most failures are logged
 * and turned into an empty, null or partial result instead of being thrown.
 */
package com.dortatix.framework.services.transfer.handlers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;

import app.logging.LogUtil;

import com.dortatix.diagnostics.libraries.Screen;
import com.dortatix.framework.services.transfer.Transfer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.zeromq.ZMQ;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferHandlerUtils {

    /**
     * Static table from content type to handler class. The multimedia kinds (Images, Video, Audio,
     * Documents) all share MultimediaHandler, and Control has no entry. The factory methods below
     * build handlers through their own switch and do not read this table.
     */
    public static HashMap<Transfer.SupportedTypes, Class<? extends TransferHandler>> HandlerMapping  = null;
    static {
        HandlerMapping  = new HashMap<>();
        HandlerMapping .put(Transfer.SupportedTypes.Contacts, ContactHandler.class);
        HandlerMapping .put(Transfer.SupportedTypes.Sms, SmsHandler.class);
        HandlerMapping .put(Transfer.SupportedTypes.Images, MultimediaHandler.class);
        HandlerMapping .put(Transfer.SupportedTypes.Video, MultimediaHandler.class);
        HandlerMapping .put(Transfer.SupportedTypes.Audio, MultimediaHandler.class);
        HandlerMapping .put(Transfer.SupportedTypes.CallLog, CallLogHandler.class);
        HandlerMapping .put(Transfer.SupportedTypes.Calendar, CalendarHandler.class);
        HandlerMapping .put(Transfer.SupportedTypes.Wallpaper, WallpaperHandler.class);
        HandlerMapping .put(Transfer.SupportedTypes.Documents, MultimediaHandler.class);
        HandlerMapping .put(Transfer.SupportedTypes.Apps, AppsHandler.class);
    }

    /**
     * Encodes as PNG, which is lossless, so the quality value of 100 has no effect. A null bitmap
     * or any failure gives an empty array rather than null, so callers can always take the length.
     */
    public static byte[] bitmapToByteArray( Bitmap image) {
        if(image == null) {
            return new byte[0];
        }
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.PNG, 100, stream);
            return stream.toByteArray();
        }
        catch (Exception ex) {
            LogUtil.logError("[TransferHandlerUtils] (bitmapToByteArray) failed to convert bitmap to byteArray " + ex);
        }
        return new byte[0];
    }

    /**
     * A null array gives an empty list. An element that getString rejects is logged and skipped,
     * so the list can be shorter than the array without any error reaching the caller.
     */
    public static ArrayList<String> convertJSONArrayToArrayList( JSONArray jsStringArray) {
         ArrayList<String> aryList = new ArrayList<>();
        String tempObj;
        for(int i = 0; jsStringArray != null && i < jsStringArray.length(); i++) {
            try {
                tempObj = jsStringArray.getString(i);
                aryList.add(tempObj);
            } catch (JSONException e) {
                LogUtil.logError("[TransferHandlerUtils] (convertJSONArrayToArrayList) failed to parse JSONArray " + e);
            }
        }

        return aryList;

    }

    /**
     * Same contract as the string version: a null array gives an empty list, and elements that are
     * not JSON objects are logged and left out.
     */
    public static ArrayList<JSONObject> convertJSONArrayToJObjectArrayList( JSONArray jsStringArray) {
        ArrayList<JSONObject> aryList = new ArrayList<>();
        JSONObject tempObj;
        for(int i = 0; jsStringArray != null && i < jsStringArray.length(); i++) {
            try {
                tempObj = jsStringArray.getJSONObject(i);
                aryList.add(tempObj);
            } catch (JSONException e) {
                LogUtil.logError("[TransferHandlerUtils] (convertJSONArrayToJObjectArrayList) failed to parse JSONArray " + e);
            }
        }

        return aryList;

    }

    /**
     * The pattern needs two groups of four uppercase hex digits joined by a hyphen somewhere in
     * the path. For example, "/storage/1A2B-3C4D/DCIM/a.jpg" becomes
     * "sdcard/DCIM/TransferredContent/a.jpg". Any other path, and null or empty input, is returned
     * unchanged.
     */
    public static String convertSdCardPath( String filePath) {
         Pattern p = Pattern.compile(".*[0-9A-F]{4}[-][0-9A-F]{4}.*");
        // Does the string match the path
        boolean containsUuid = (filePath != null) && !filePath.isEmpty() && p.matcher (filePath).matches();
        if (containsUuid) {
            int startIndx = filePath.lastIndexOf("/");
            filePath = "sdcard/DCIM/TransferredContent" + filePath.substring(startIndx);
        }
        return filePath;
    }


    /**
     * delete a file given its full path, and clean every folder recursively up to the first non empty one
     *
     * @param filePath the full path of the file to be deleted
     * @return the result of deleting the file. if the file does not exist then true will be returned.
     */
    public static boolean deleteFileAndFolder ( String filePath) {
         // The path must contain a '/', or substring receives -1 and throws.
         String folderPath = filePath.substring(0, filePath.lastIndexOf("/"));
        boolean res;
        File file = new File(filePath);
        File folder = new File(folderPath);
        if (file.exists()) {
            res = file.delete();
        } else { // already deleted
            return true;
        }
        //delete the directory up to the first non empty one
        while (folder.list() != null && folder.list().length == 0) {
            //nothing in the folder --> delete status
            folderPath = folder.getParent();
            folder.delete();
            if (folderPath != null) {
                folder = new File(folderPath);
                if (!folder.isDirectory()) {
                    break;
                }
            }
            else { break; }
        }
        return res;
    }

    /**
     * Reuses the drawable's own bitmap when it has one. Otherwise it renders the drawable into a
     * new ARGB_8888 bitmap of its intrinsic size. Drawables with no intrinsic size, where width or
     * height is -1 or 0, fall back to a 1x1 bitmap, so a bitmap is always returned for non-null
     * input.
     */
    public static  Bitmap drawableToBitmap( final Drawable dr) {
        if (dr == null) {
            return null;
        }
        if (dr instanceof BitmapDrawable && ((BitmapDrawable) dr).getBitmap() != null) {
            return ((BitmapDrawable) dr).getBitmap();
        }
         Bitmap bitmap;
        if (dr.getIntrinsicWidth() > 0 && dr.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(dr.getIntrinsicWidth(), dr.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        dr.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        dr.draw(canvas);
        return bitmap;
    }

    /**
     * Builds the message in the order dispatchType, sensitiveData, sessionID, then body. A null
     * body is omitted instead of being appended as the text "null". The string is encoded with
     * ZeroMQ's charset.
     */
    public static byte[] getCombinedByteArray( String dispatchType,  String sessionID,  String sensitiveData, String body) {
        String combinedString;
        if (body == null) {
            combinedString = dispatchType + sensitiveData + sessionID;
        } else {
            combinedString = dispatchType + sensitiveData + sessionID + body;
        }

        return combinedString.getBytes(ZMQ.CHARSET);
    }

    /**
     * The JSON "type" is an ordinal into SupportedTypes. A value outside the enum's range, a
     * missing key, a type with no case (Control) or a throwing handler constructor is logged and
     * gives null. The defineMediaByType flag is passed only to MultimediaHandler, and context only
     * to WallpaperHandler.
     */
    public static TransferHandler getMatchingHandler( Context context, JSONObject jsonObject, boolean defineMediaByType) {
        try {
            LogUtil.logDebugAlt("[TransferHandlerUtils] getMatchingHandler jsonObject: " + jsonObject.toString());
            int type = jsonObject.getInt("type");
            Transfer.SupportedTypes supportedTypes = Transfer.SupportedTypes.values()[type];
            switch (supportedTypes) {
                case Contacts:
                    return  new ContactHandler(jsonObject);
                case Sms:
                    return  new SmsHandler(jsonObject);
                case CallLog:
                    return  new CallLogHandler(jsonObject);
                case Calendar:
                    return  new CalendarHandler(jsonObject);
                case Images:
                case Video:
                case Audio:
                case Documents:
                    return  new MultimediaHandler(jsonObject, defineMediaByType);
                case Wallpaper:
                    return new WallpaperHandler (context, jsonObject);
                case Apps:
                    return new AppsHandler(jsonObject);
            }
            throw new Exception("Not found matching handler for: " + supportedTypes.name());
        }
        catch (Exception ex) {
            LogUtil.logError("[TransferHandlerUtils] (getMatchingHandler) failed to get the matching handler " + ex);
            return null;
        }
    }

    /**
     * Only the four JSON record types can be built from a raw payload string. Every other type,
     * and any constructor failure, is logged and returns null.
     */
    public static TransferHandler getMatchingHandlerForArray (Transfer.SupportedTypes type, String payload) {
        try {
            switch (type) {
                case Contacts:
                    return  new ContactHandler(payload);
                case Sms:
                    return new SmsHandler(payload);
                case CallLog:
                    return  new CallLogHandler(payload);
                case Calendar:
                    return new CalendarHandler(payload);
            }
            throw new Exception("Not found matching handler for: " + type.name());
        }
        catch (Exception ex) {
            LogUtil.logError("[TransferHandlerUtils] (getMatchingHandlerForArray) failed to get the matching handler for: " + type + " ,Exception: " + ex);
            return null;
        }
    }

    /**
     * Stretches the bitmap to exactly the screen's width and height without keeping the aspect
     * ratio. The original is recycled in every path unless it is the returned object. On an
     * exception the result is null and the source is recycled anyway, so callers must not use the
     * bitmap they passed in afterwards.
     */
    public static Bitmap getScaledBitMapBaseOnScreenSize( Context context, Bitmap origBitMap) {
        Bitmap resultBitMap = null;
        try {
            Point point = Screen.getScreenSize (context);
            resultBitMap = Bitmap.createScaledBitmap(origBitMap, point.x, point.y, true);
        } catch(Exception ex) {
            LogUtil.logError("[TransferHandlerUtils] (getScaledBitMapBaseOnScreenSize) Exception " + ex);

        } finally {
            // createScaledBitmap returns the source itself when no scaling is needed
            if (origBitMap != null && origBitMap != resultBitMap) {
                origBitMap.recycle();
            }
        }
        return resultBitMap;
    }

    public static boolean isFileExists( String filePath) {
         File file = new File(filePath);
        return file.exists();

    }

    /**
     * @param filePath    the file path to be checked
     * @param portionSize the expected file size
     * @return true if the file exists and its length equals portionSize
     */
    public static boolean isFileMatchingSize( String filePath, long portionSize) {
        File file = new File(filePath);

        return file.exists() && (file.length() == portionSize);

    }

    /**
     * Integer.MAX_VALUE is widened to float, where it rounds to 2147483648f, so the comparison
     * happens at that value.
     */
    public static boolean isFloatGreaterThanMaxInt( float value) {
        return (value > Integer.MAX_VALUE);
    }

    /**
     * Compares raw ordinals, so the order of SupportedTypes must stay in step with the integers
     * sent on the wire. Control counts as a JSON type even though it has no handler.
     */
    public static boolean isJsonType(int type) {
        return  type == Transfer.SupportedTypes.Contacts.ordinal()
                || type == Transfer.SupportedTypes.Sms.ordinal()
                || type == Transfer.SupportedTypes.CallLog.ordinal()
                || type == Transfer.SupportedTypes.Calendar.ordinal()
                || type == Transfer.SupportedTypes.Control.ordinal();
    }

    /**
     * Any int that is not one of the five JSON ordinals counts as multimedia, including values
     * outside the enum.
     */
    public static boolean isMMType(int type) {
        return !isJsonType(type);
    }

    /**
     *
     * @param iOSPath Originated from iOS file path
     * @return The file path in an Android standard
     */
    public static  String parseIOSPathToAndroidPath( String iOSPath) {
        // Strips every backslash, then keeps only the segment after the last '/'. For example,
        // "/var/x/photo.jpg" becomes "sdcard/DCIM/TransferredContent/photo.jpg".
        iOSPath = iOSPath.replaceAll("\\\\", "");
        int startIndx = iOSPath.lastIndexOf("/");
        String androidPath = "sdcard/DCIM/TransferredContent" + iOSPath.substring(startIndx);
        if ( isFileExists(androidPath)) {
            int i = 0;
            StringBuilder strb;
            String tempAndroidPath = androidPath;
            // If the name is taken, "_i" is inserted before the last dot of the base path,
            // starting at i = 0, so the candidates run photo_0.jpg, photo_1.jpg and so on until a
            // free name appears. A name without a dot gets the suffix at the end.
            while (isFileExists(tempAndroidPath)) {
                int inDex = androidPath.lastIndexOf(".");
                if (inDex < 0) {
                    inDex = androidPath.length();
                }
                strb = new StringBuilder(androidPath);
                strb.insert(inDex, "_" + i);
                tempAndroidPath = strb.toString();
                i++;
            }
            androidPath = tempAndroidPath;
        }

        return androidPath;
    }

    /**
     * @param filePath   file path
     * @return the bytes of the file
     * @throws FileNotFoundException if the file does not exist
     */
    public static byte[] readFileToBytes( String filePath) throws FileNotFoundException
    {
         File file = new File(filePath);
        if (!file.exists()) {
            throw new FileNotFoundException("file not found in: " + filePath);
        }

        // The file length is cast to int, and the whole file is held in one array.
        int pSize = (int) file.length();
        byte[] buffer = new byte[pSize];
        byte[] tempBuffer = new byte[pSize];

        FileInputStream inputSteam = new FileInputStream(file);
        try {
            int countRead = inputSteam.read(buffer, 0, pSize);
            if (countRead >= pSize) {
                return buffer;
            }
            int toRead = pSize - countRead;
            // Each later read lands in tempBuffer and is copied to the offset already filled. With
            // pSize 10, a first read of 4 leaves toRead at 6. A second read of 3 sets toRead to 3,
            // and the copy goes to offset 10 - (3 + 3) = 4.
            while (toRead > 0) {
              countRead = inputSteam.read(tempBuffer, 0, toRead);
              toRead = toRead - countRead;
              System.arraycopy(tempBuffer, 0, buffer, pSize - (toRead + countRead), countRead);
            }

        }
        catch (IOException ex) {
            LogUtil.logError("[TransferHandlerUtils] (readFileToBytes) Exception " + ex);
        }
        finally {
            try {
                inputSteam.close();
            } catch (Exception ex) {
                LogUtil.logError("[TransferHandlerUtils] (readFileToBytes) failed to close inputSteam " + ex);
            }
        }
        return buffer;
    }

    /**
     * Asks the media scanner to index the single path so that gallery apps can see the file. No
     * MIME type or completion callback is given, and failures are only logged.
     */
    public static void refreshGallery( Context context, String mSaveFilePath) {
        try {
            MediaScannerConnection.scanFile(context,
                    new String[]{mSaveFilePath}, null,
                    null);
        } catch (Exception e) {
            LogUtil.logError("[TransferHandlerUtils] (refreshGallery) RuntimeException:" + e.getMessage());
        }

    }

    /**
     * Always writes to the fixed file /sdcard/Transfer/Wallpaper/wallpaper.png and overwrites any
     * earlier content. A null bitmap produces an empty file. The returned File is null only if
     * building the path failed. After a write failure it may point to an incomplete file.
     */
    public static File writeWallpaperToFile( Bitmap wallpaperBitmap) {
         FileOutputStream fous = null;
         File wPaperFile = null;
        try {

            File imagesDir = new File("/sdcard/Transfer/Wallpaper/");
            if (!imagesDir.exists()) {
                imagesDir.mkdirs();
            }
            wPaperFile = new File(imagesDir, "wallpaper.png");
            if (!wPaperFile.exists()) {
                wPaperFile.createNewFile();
            }
            byte[] wallpaperBytes = TransferHandlerUtils.bitmapToByteArray(wallpaperBitmap);
            fous = new FileOutputStream(wPaperFile);
            fous.write(wallpaperBytes);

        } catch (Exception ex) {
            LogUtil.logError("[TransferHandlerUtils] (writeWallpaperToFile) Exception: " + ex);
        } finally {
            if (fous != null) {
                try {
                    fous.close();
                } catch (IOException e) {
                    LogUtil.logError("[TransferHandlerUtils] (writeWallpaperToFile) failed to close file output stream: " + e);
                }
            }
        }

        return wPaperFile;

    }
}
