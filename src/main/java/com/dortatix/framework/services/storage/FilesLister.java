package com.dortatix.framework.services.storage;

import android.os.Environment;

import app.logging.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The scan of external storage runs once, in the constructor. The getInstance() instance keeps
 * those results and never rescans.
 */
public class FilesLister {

    public static class FileType {
        public final String absolutePath;
        public final long size;

        public FileType(String absolutePath, long size) {
            this.absolutePath = absolutePath;
            this.size = size;
        }

        public String getAbsolutePath() {
            return absolutePath;
        }

        /**
         * @return always returns 1.
         */
        public int getAmount() {
            return 1;
        }

        public long getSize() {
            return size;
        }

    }

    public static class CTypes {
        public static final String SMS = "sms";
        public static final String CALL_LOG = "callLog";
        public static final String CONTACTS = "contacts";
        public static final String MEDIA = "media";
        public static final String CALENDAR = "calendar";

        public static final String IMAGES = "images";
        public static final String VIDEOS = "videos";
        public static final String AUDIO = "audio";
    }

    /**
     * Names are lowercased before matching, so entries here must be lowercase and include the dot.
     * For example, "Photo.JPG" matches ".jpg".
     */
    public static final String[] imageFormats = {".png", ".jpg", ".jpeg", ".gif", ".bmp", ".tiff", ".tif"};
    public static final String[] videoFormats = {".mkv", ".avi", ".mp4", ".mpg", ".mpeg", ".wmv", ".mov"};
    public static final String[] audioFormats = {".mp3", ".mid", ".wav", ".wma", ".flac", ".m4a"};

    public static FilesLister filesLister;
    public final ArrayList<FileType> mListOfImages;
    public final ArrayList<FileType> mListOfVideos;
    public final ArrayList<FileType> mListOfAudio;
    public HashMap<String, ArrayList<FileType>> mMapOfFiles;
    public long mSizeImages;
    public long mSizeVideos;
    public long mSizeAudio;

    public static FilesLister getInstance() {
        if (filesLister == null) {
            filesLister = new FilesLister();
        }
        return filesLister;
    }

    /**
     * The lists are checked in the order images, videos, audio, and the first list that contains a
     * matching suffix decides the type.
     */
    private boolean scanForFormats(String file, String[] formats) {
        boolean isFormat = false;

        for (String format : formats) {
            if (file.toLowerCase(Locale.ENGLISH).endsWith(format)) {
                isFormat = true;
                break;
            }
        }

        return isFormat;
    }


    // Collects media files into the shared lists; folders holding a .nomedia file are skipped
    private HashMap<String, ArrayList<FileType>> scanRecursively(File file) {
        // listFiles() returns null for an unreadable directory. The method then returns the lists
        // unchanged.
        File[] list = file.listFiles();
        String path;
        long size;
        HashMap<String, ArrayList<FileType>> map = new HashMap<>();
        File noMedia;

        if (list != null) {
            for (File f : list) {
                // A .nomedia file excludes only the files directly in this folder. Its subfolders
                // are still scanned unless they are hidden.
                noMedia = new File(file.getPath() + "/.nomedia");
                if (f.isDirectory()) {
                    if (!f.isHidden()) {
                        // The returned map is discarded. Files from subfolders land directly in
                        // the shared lists and totals.
                        scanRecursively(f);
                    }
                } else {
                    path = f.getAbsolutePath();
                    if (!noMedia.exists()) {
                        if (scanForFormats(path, imageFormats)) {
                            size = f.length();
                            mListOfImages.add(new FileType(f.getAbsolutePath(), size));
                            mSizeImages += size;
                        } else if (scanForFormats(path, videoFormats)) {
                            size = f.length();
                            mListOfVideos.add(new FileType(f.getAbsolutePath(), size));
                            mSizeVideos += size;
                        } else if (scanForFormats(path, audioFormats)) {
                            size = f.length();
                            mListOfAudio.add(new FileType(f.getAbsolutePath(), size));
                            mSizeAudio += size;
                        }
                    }
                }

            }
        }

        // The map holds the same list objects that the scan fills, not snapshots.
        map.put(CTypes.IMAGES, mListOfImages);
        map.put(CTypes.VIDEOS, mListOfVideos);
        map.put(CTypes.AUDIO, mListOfAudio);

        return map;
    }

    /**
     * Each type gives one entry with the file count and the total bytes. For example, images of
     * 100 and 250 bytes give amount 2 and size 350.
     */
    public JSONArray getCount() {
        JSONArray jsonItemCount = new JSONArray();

        try {
            JSONObject temp = new JSONObject();
            temp.put("type", CTypes.IMAGES);
            temp.put("data", new JSONArray());

            JSONObject temp2 = new JSONObject();
            temp2.put("amount", mListOfImages.size());
            temp2.put("size", mSizeImages);
            temp.getJSONArray("data").put(temp2);

            JSONObject temp3 = new JSONObject();
            temp3.put("type", CTypes.VIDEOS);
            temp3.put("data", new JSONArray());

            JSONObject temp4 = new JSONObject();
            temp4.put("amount", mListOfVideos.size());
            temp4.put("size", mSizeVideos);
            temp3.getJSONArray("data").put(temp4);

            JSONObject temp5 = new JSONObject();
            temp5.put("type", CTypes.AUDIO);
            temp5.put("data", new JSONArray());

            JSONObject temp6 = new JSONObject();
            temp6.put("amount", mListOfAudio.size());
            temp6.put("size", mSizeAudio);
            temp5.getJSONArray("data").put(temp6);

            jsonItemCount.put(temp);
            jsonItemCount.put(temp3);
            jsonItemCount.put(temp5);

        } catch (JSONException e) {
            // On error the array may hold fewer than three types.
            LogUtil.logDebugAlt("[FileLister] Exception while trying to prepare itemCount: " + e);
        }

        return jsonItemCount;
    }


    public Map<String, ArrayList<FileType>> getFiles() {
        return this.mMapOfFiles;
    }

    public FilesLister() {
        this.mListOfImages = new ArrayList<>();
        this.mListOfVideos = new ArrayList<>();
        this.mListOfAudio = new ArrayList<>();
        this.mMapOfFiles = new HashMap<>();

        this.mSizeImages = 0;
        this.mSizeVideos = 0;
        this.mSizeAudio = 0;

        // The whole tree is walked synchronously here, so the constructor's cost grows with the
        // number of files.
        File root = Environment.getExternalStorageDirectory();

        this.mMapOfFiles = scanRecursively(root);
    }
}
