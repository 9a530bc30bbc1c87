/*
 * Loads fonts, drawables, SVG images and audio players, reading each file either from the APK
 * assets under diagnosticsResources/ or from the filesystem folder in m_resourceFolder, as chosen
 * by bOnDeviceApplication. Fonts, drawables and SVGs are cached in per-type maps keyed by the
 * string passed in, so a repeated request returns the same object. A load that throws returns null
 * and leaves its map unchanged, so the next call tries again. Asset-based fonts and SVGs go
 * through createFileFromInputStream, which copies the asset into the cache directory because those
 * loaders here work from a File. GetInstance keeps one shared instance built with the first
 * Context it receives, and the file-folder audio path writes a cache file that DeleteSoundFile
 * removes.
 */
package com.dortatix.diagnostics;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;

import app.logging.LogUtil;
import lib.graphics.svg.SvgResource;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;

//----------------------------------------------------------------------------------------------------------------------
/// <summary>
/// Singalton class responsible for loading the dynamic resources
/// </summary>
public class ResourcesLoader
{
    // Singalton members
    public static ResourcesLoader m_Instance = null;
    /**
     * Context from the constructor, used for the asset manager, the cache directory, the default
     * ringtone lookup and the content resolver query.
     */
    public Context m_ctxContext;
    /**
     * Prefix joined to file names with a plain +, so it must end in a path separator; read only
     * when bOnDeviceApplication is false.
     */
    public String m_resourceFolder;
    /**
     * Font cache keyed by the exact name passed to LoadFont; only non-null fonts are stored and
     * nothing here ever removes an entry.
     */
    public HashMap<String, Typeface> m_TypefaceMap;
    /**
     * Drawable cache keyed by file name; only non-null drawables are stored.
     */
    public HashMap<String,Drawable> m_DrawablesMap;
    /**
     * One SVG cache for two kinds of key: GetSVGResourceFromDevice stores file names and
     * GetSVGResourceFromWeb stores URLs, so each lookup also sees the other's entries.
     */
    public HashMap<String,SvgResource> m_SVGMap;
    /**
     * Opens files under diagnosticsResources/ in the asset branch of each loader.
     */
    public AssetManager m_assetManager;
    /**
     * True selects the asset branch of the font, drawable and SVG loaders and the default-ringtone
     * branch of GetExternalFileMediaPlayer; false selects the m_resourceFolder branch. Public, so
     * callers can switch it after construction.
     */
    public boolean bOnDeviceApplication;


    //------------------------------------------------------------------------------------------------------------------
    // API
    //------------------------------------------------------------------------------------------------------------------

    //------------------------------------------------------------------------------------------------------------------
    /// ctor
    public ResourcesLoader(){}

    //------------------------------------------------------------------------------------------------------------------
    /// ctor
    //  loads the resources from the application's assets
    public ResourcesLoader(Context ctxContext)
    {
        // Creates the three empty caches and the asset manager that the loaders rely on; the
        // no-argument constructor above sets none of these fields.
        m_ctxContext = ctxContext;
        m_TypefaceMap = new HashMap<>();
        m_DrawablesMap = new HashMap<>();
        m_SVGMap = new HashMap<>();
        m_assetManager = m_ctxContext.getAssets();
        m_resourceFolder = "data/local/tmp/hwd_res/";
        // Assets are the default source; the folder branch applies only after a caller clears this
        // flag.
        bOnDeviceApplication = true;
    }

    //------------------------------------------------------------------------------------------------------------------
    /// Gets the singalton instance
    public static ResourcesLoader GetInstance(Context ctxContext)
    {
        // Lazily creates the single instance; once it exists, the Context of later calls is
        // ignored, so every loader keeps using the first caller's Context.
        if (m_Instance == null)
        {
            m_Instance = new ResourcesLoader(ctxContext);
        }

        return m_Instance;
    }

    //------------------------------------------------------------------------------------------------------------------
    /// Load the requested font
    public Typeface LoadFont(String sFileName)
    {
        Typeface typeface = null;

        // A hit returns the cached Typeface; since only non-null fonts are ever put, a hit never
        // yields null.
        if (m_TypefaceMap.containsKey(sFileName))
        {
            typeface = m_TypefaceMap.get(sFileName);
        }
        else
        {
            File resourceFile = null;
            try
            {
                if (bOnDeviceApplication)
                {
                    // Typeface is built from a file here, so the asset is first copied to the
                    // cache directory; createFileFromInputStream closes inputStream and returns
                    // null when the copy fails, which leaves typeface null.
                    InputStream inputStream = m_assetManager.open("diagnosticsResources/" + sFileName);
                    resourceFile = createFileFromInputStream(inputStream, sFileName);
                    if (resourceFile != null)
                    {
                        typeface = Typeface.createFromFile(resourceFile);
                    }
                }
                else
                {
                    // Folder branch: the path is m_resourceFolder plus the name, so a folder of
                    // "fonts/" and a name of "a.ttf" give "fonts/a.ttf".
                    resourceFile = new File(m_resourceFolder + sFileName);
                    typeface = Typeface.createFromFile(resourceFile);
                }

                // Exceptions skip this put and return null, so a font that failed once is retried
                // on the next call.
                if (typeface != null)
                {
                    m_TypefaceMap.put(sFileName, typeface);
                }
            }
            catch (Exception ex)
            {
                // null is returned on failure
            }

        }

        return typeface;
    }

    //------------------------------------------------------------------------------------------------------------------
    /// <summary>
    /// Get's a drawable resource from folder in the device.
    /// </summary>
    /// <param name="sFileName">the file's name, with extension.</param>
    public Drawable GetDrawableResourceFromDevice(String sFileName)
    {
        Drawable drawable = null;

        // A hit returns the same Drawable instance to every caller, so state set on it by one
        // caller is seen by the others.
        if (m_DrawablesMap.containsKey(sFileName))
        {
            drawable = m_DrawablesMap.get(sFileName);
        }
        else
        {
            String path = "";
            try
            {
                if (bOnDeviceApplication)
                {
                    InputStream inputStream = m_assetManager.open("diagnosticsResources/" + sFileName);
                    // Decodes straight from the asset stream, passing sFileName as the drawable's
                    // source name.
                    drawable = Drawable.createFromStream(inputStream, sFileName);
                }
                else
                {
                    path = m_resourceFolder + sFileName;
                    drawable = Drawable.createFromPath(path);
                }

                // Cache the loaded drawable
                if (drawable != null)
                {
                    // A null result from either branch is not cached and comes back as null.
                    m_DrawablesMap.put(sFileName, drawable);
                }
            }
            catch (Exception ex)
            {
                // null is returned on failure
                drawable = null;
            }
        }

        return drawable;
    }
    //------------------------------------------------------------------------------------------------------------------
    /// <summary>
    /// Get's a svg resource from folder in the device.
    /// </summary>
    /// <param name="sFileName">the file's name, with extension.</param>
    public SvgResource GetSVGResourceFromDevice(String sFileName)
    {
        SvgResource svgResource = null;

        // Keys here are file names; a URL used with GetSVGResourceFromWeb could also hit this map.
        if (m_SVGMap.containsKey(sFileName))
        {
            svgResource = m_SVGMap.get(sFileName);
        }
        else
        {
            File resourceFile = null;
            try
            {
                if (bOnDeviceApplication)
                {
                    InputStream inputStream = m_assetManager.open("diagnosticsResources/" + sFileName);
                    // Copied into the cache directory so that both branches end with a File for
                    // getTextFromFile.
                    resourceFile = createFileFromInputStream(inputStream, sFileName);
                }
                else
                {
                    resourceFile = new File(m_resourceFolder + sFileName);
                }
                if (resourceFile != null)
                {
                    // The file is read as text with every line rejoined by '\n', then turned back
                    // into bytes for the parser; if reading fails, getTextFromFile returns null,
                    // getBytes throws, and the catch below logs it and returns null.
                    String strFromFile = getTextFromFile(resourceFile);
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(strFromFile.getBytes());
                    svgResource = SvgResource.parse(byteArrayInputStream,0,0,false);
                    // Stored under the file name in the map shared with GetSVGResourceFromWeb.
                    m_SVGMap.put(sFileName, svgResource);
                }
            }
            catch (Exception ex)
            {
                LogUtil.logError("MCELog","[ResourcesLoader] (GetSVGResourceFromDevice) Exception: " + ex);
                svgResource = null;
            }

        }

        return svgResource;
    }

    //------------------------------------------------------------------------------------------------------------------
    /// <summary>
    /// get's svg resource from url
    /// </summary>
    public SvgResource GetSVGResourceFromWeb(String sUrl)
    {
        SvgResource svgResource = null;

        // The URL string itself is the key, so two spellings of the same address are fetched and
        // cached separately.
        if (m_SVGMap.containsKey(sUrl))
        {
            svgResource = m_SVGMap.get(sUrl);
        }
        else
        {
            try
            {
                URL fromUrl = new URL(sUrl);
                // Opens a network connection on the calling thread and parses the response
                // directly; Android rejects network access on the main thread by default, and that
                // exception would surface here as a null result.
                InputStream inputStream = fromUrl.openStream();
                svgResource = SvgResource.parse(inputStream,0,0,false);
                m_SVGMap.put(sUrl, svgResource);
            }
            catch (Exception ex)
            {
                // null is returned on failure
                svgResource = null;
            }

        }

        return svgResource;
    }

    //------------------------------------------------------------------------------------------------------------------
    /// <summary>
    /// Converting a base64 string format of SVG to an SvgResource object.
    /// </summary>
    public SvgResource base64StringToSVG(String svgBase64Str)
    {
        SvgResource svgResource = null;

        // Decoding runs before the try, so only parser failures are logged here and turned into
        // null; the parsed result is not cached.
        byte[] base64Bytes = Base64.decode(svgBase64Str, Base64.DEFAULT);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(base64Bytes);
        try
        {
            svgResource = SvgResource.parse(byteArrayInputStream,0,0,false);
        }
        catch (Exception ex)
        {
            LogUtil.logError("[ResourcesLoader] (base64StringToSVG) Exception: " + ex);
        }

        return svgResource;
    }

    //------------------------------------------------------------------------------------------------------------------
    /// <summary>
    /// Creates a prepared media player - for the default ringtone when on device, otherwise for an audio
    /// resource file from the resource folder.
    /// </summary>
    /// <param name="sFileName">sFileName the file's name, with extension.</param>
    /// <param name="usage">the audio usage - "Earpiece" uses audio attributes on API 26 and above.</param>
    /// <param name="bFollowRingerVolume">if true, the music stream type is used - if false, the voice call stream type is used.</param>
    public MediaPlayer GetExternalFileMediaPlayer(String sFileName, String usage, Boolean bFollowRingerVolume)
    {
        MediaPlayer mediaPlayer = null;

        // True plays the device's default ringtone and ignores sFileName; false loads sFileName
        // from m_resourceFolder.
        if (bOnDeviceApplication)
        {
            // Declared outside the try so the finally block can close it whether or not setup got
            // that far.
            FileInputStream fis = null;
            try
            {
                // Resolves the default ringtone's content URI and its display title; the title is
                // what GetRealPathFromURI matches against the queried rows to find a filesystem
                // path.
                Uri defaultRingtone = RingtoneManager.getActualDefaultRingtoneUri(m_ctxContext, RingtoneManager.TYPE_RINGTONE);
                Ringtone ringtone = RingtoneManager.getRingtone(m_ctxContext.getApplicationContext(), defaultRingtone);
                String realPath = GetRealPathFromURI(defaultRingtone, m_ctxContext, ringtone.getTitle(m_ctxContext));
                // A null path from GetRealPathFromURI makes this constructor throw, which the
                // catch turns into a null player.
                fis = new FileInputStream(realPath);

                mediaPlayer = new MediaPlayer();
                // The player is given the open file descriptor rather than a path; fis is closed
                // in finally only after prepare has run.
                mediaPlayer.setDataSource(fis.getFD());

                // Set audio stream type
                if(Build.VERSION.SDK_INT >= 26 && usage.equals("Earpiece"))
                {
                    AudioAttributes.Builder builder = new AudioAttributes.Builder();
                    builder.setUsage(AudioAttributes.USAGE_MEDIA);
                    if (bFollowRingerVolume)
                    {
                        builder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
                    }
                    else
                    {
                        builder.setLegacyStreamType(AudioManager.STREAM_VOICE_CALL);
                    }
                    mediaPlayer.setAudioAttributes(builder.build());
                }
                else
                {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }

                // Synchronous prepare, so a non-null player returned from here is ready to start;
                // any exception up to this point yields null.
                mediaPlayer.prepare();
            }
            catch (Exception e)
            {
                LogUtil.logDebugAlt("[ResourcesLoader] (GetExternalFileMediaPlayer) couldn't play sound file exception1 " + e);
                mediaPlayer = null;
            }
            finally
            {
                if (fis != null)
                {
                    try
                    {
                        fis.close();
                    }
                    catch (IOException exception)
                    {
                        LogUtil.logDebugAlt("[ResourcesLoader] (GetExternalFileMediaPlayer) Failed to close resources_1");
                    }
                }
            }
        }
        else
        {
            InputStream inputStream = null;
            FileInputStream fis = null;
            FileOutputStream fos = null;
            try
            {
                byte[] audioFile;
                if (bOnDeviceApplication)
                {
                    InputStream inputStream1 = m_assetManager.open("diagnosticsResources/" + sFileName);
                    inputStream = inputStream1;
                    //Create a new file from the resource InputStream
                    File resourceFile = createFileFromInputStream(inputStream, sFileName);
                    inputStream.close();
                    audioFile = getBytesFromFile(resourceFile);
                }
                else
                {
                    // Reads the whole file into memory; getBytesFromFile returns null for a
                    // missing or unreadable file, and an empty file gives a zero-length array.
                    audioFile = getBytesFromFile(new File(m_resourceFolder + sFileName));
                }

                //Write the bytes to a new file in the app's cache dir
                if (audioFile != null && audioFile.length > 0)
                {
                    // Every call writes the same cache file, musicfile.mp3, replacing the previous
                    // one whatever the source name; DeleteSoundFile removes it.
                    File file = new File(m_ctxContext.getApplicationContext().getCacheDir() + "/" + "musicfile.mp3");
                    fos = new FileOutputStream(file);
                    fos.write(audioFile);
                    // Closed before the player opens the file, so all bytes are written out first.
                    fos.close();

                    mediaPlayer = new MediaPlayer();
                    fis = new FileInputStream(file);
                    mediaPlayer.setDataSource(fis.getFD());
                    // Set audio stream type
                    if (Build.VERSION.SDK_INT >= 26 && usage.equals("Earpiece"))
                    {
                        AudioAttributes.Builder builder = new AudioAttributes.Builder();
                        builder.setUsage(AudioAttributes.USAGE_MEDIA);
                        if (bFollowRingerVolume)
                        {
                            builder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
                        }
                        else
                        {
                            builder.setLegacyStreamType(AudioManager.STREAM_VOICE_CALL);
                        }
                        mediaPlayer.setAudioAttributes(builder.build());
                    }
                    else
                    {
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    }
                    // Runs only when the source had bytes; a missing or empty file skips the whole
                    // block and returns null without an error being logged.
                    mediaPlayer.prepare();
                }
            }
            catch (IOException e)
            {
                LogUtil.logDebugAlt("[ResourcesLoader] (GetExternalFileMediaPlayer) couldn't play sound file exception2 " + e);
                // Only IOException is handled in this branch; other exceptions propagate to the
                // caller after the finally block runs.
                mediaPlayer = null;
            }
            finally
            {
                // Each stream is closed on its own so that a failed close on one still lets the
                // others close.
                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (Exception ex)
                    {
                        LogUtil.logDebugAlt("[ResourcesLoader] (GetExternalFileMediaPlayer) Failed to close inputStream " + ex);
                    }
                }
                if (fis != null)
                {
                    try
                    {
                        fis.close();
                    }
                    catch (Exception ex)
                    {
                        LogUtil.logDebugAlt("[ResourcesLoader] (GetExternalFileMediaPlayer) Failed to close fis " + ex);
                    }
                }
                if (fos != null)
                {
                    try
                    {
                        fos.close();
                    }
                    catch (IOException ex)
                    {
                        LogUtil.logDebugAlt("[ResourcesLoader] (GetExternalFileMediaPlayer) Failed to close fos " + ex);
                    }
                }
            }
        }

        return mediaPlayer;
    }


    /**
     * Removes the cache file written by the folder branch of GetExternalFileMediaPlayer; the
     * boolean from delete is ignored, so a missing file is not reported.
     */
    public void DeleteSoundFile()
    {
        File file = new File(m_ctxContext.getApplicationContext().getCacheDir() + "/" + "musicfile.mp3");
        file.delete();
    }

    /**
     * Searches the rows returned for contentUri for one whose TITLE equals title and returns its
     * DATA column as the file path. Returns the URI's own path when the query yields no cursor and
     * null when no row matches; the cursor is closed on both the match and the no-match paths.
     */
    private String GetRealPathFromURI(Uri contentUri, Context context, String title)
    {
        String result;
        Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null)
        {
            result = contentUri.getPath();
        }
        else
        {
            int i = 0;
            while (cursor.moveToNext() && i < cursor.getCount())
            {
                i++;
                if(title.equals(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE))))
                {
                    result = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    cursor.close();
                    return  result;
                }
            }
            cursor.close();
            result = null;
        }
        return result;
    }

    //------------------------------------------------------------------------------------------------------------------
    /// <summary>
    /// Set the resource folder - this can be changed during runtime.
    /// </summary>
    public void setResourceFolder(String sResourceFolder)
    {
        // Affects only later uncached loads: keys are bare file names, so a name already loaded
        // from the old folder keeps returning the old object.
        m_resourceFolder = sResourceFolder;
    }


    //------------------------------------------------------------------------------------------------------------------
    // INTERNALS
    //------------------------------------------------------------------------------------------------------------------
    /// <summary>
    /// This method is used in order to create a new file from resources to be read later on
    /// Used for entities such as Typeface, which required more than a mere string parameter
    /// we don't have API to create from an embedded resource (only from file path)
    /// </summary>
    /// <param name="inputStream">the resource stream, closed by this method</param>
    /// <param name="fileName">the name of the file to create</param>
    /// <returns>a new file instance on success, or null on failure</returns>
    private File createFileFromInputStream(InputStream inputStream, String fileName)
    {

        File f = null;
        OutputStream outputStream = null;
        try
        {
            // The target is built from the cache directory path and fileName; FileOutputStream
            // replaces any existing file at that path.
            f = new File(m_ctxContext.getCacheDir() + fileName);
            outputStream = new FileOutputStream(f);

            byte buffer[] = new byte[1024];
            int length = 0;

            // Copies in 1024-byte chunks until read returns -1 at end of stream; for example, a
            // 2500-byte asset is copied in reads of 1024, 1024 and 452 bytes.
            while ((length = inputStream.read(buffer)) > 0)
            {
                outputStream.write(buffer, 0, length);
            }

            outputStream.close();
            // Streams are closed here on success and again in finally, so inputStream is closed on
            // every path and callers must not reuse it.
            inputStream.close();
        }
        catch (IOException e)
        {
            // Logging exception
            LogUtil.logDebugAlt("[ResourcesLoader] (createFileFromInputStream) Exception: " + e);
            // Any copy failure returns null; bytes already written stay in the cache file.
            f = null;
        }
        finally
        {
            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                }
                catch (IOException e)
                {
                    LogUtil.logDebugAlt("[ResourcesLoader] (createFileFromInputStream) failed to release outputStream");
                }
            }

            try
            {
                if (inputStream != null)
                {
                    inputStream.close();
                }
            }
            catch (IOException e)
            {
                LogUtil.logDebugAlt("[ResourcesLoader] (createFileFromInputStream) failed to release outputStream");
            }
        }

        return f;
    }

    //------------------------------------------------------------------------------------------------------------------
    /// <summary>
    /// getting a byte array from a given file
    /// </summary>
    /// <param name="file"></param>
    /// <returns>byte[] - given file is successfully read</returns>
    private byte[] getBytesFromFile(File file)
    {
        byte[] bytes = null;
        // File.length() is 0 for a missing file, so such a file gets an empty array here and then
        // fails at FileInputStream, returning null.
        long length = file.length();

        // The file must fit in a byte array
        if (length <= Integer.MAX_VALUE)
        {
            bytes = new byte[(int)length];

            int offset = 0;
            int numRead = 0;
            InputStream is = null;
            try
            {
                is = new FileInputStream(file);
                // Reads until the array is full or read returns -1; for example, a 10-byte file
                // read as 4 and then 6 bytes ends with offset 10 and leaves the loop.
                while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0)
                {
                    offset = offset + numRead;
                }

                // Ensure all the bytes have been read in
                is.close();
                // A file that got shorter after its length was taken ends with offset below the
                // array size, and null is returned instead of a partly filled array.
                if (offset < bytes.length)
                {
                    bytes = null;
                }
            }
            catch (Exception ex)
            {
                if (is != null)
                {
                    try
                    {
                        is.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
                // Any read failure returns null after the stream has been closed.
                bytes = null;
            }
        }

        return bytes;
    }

    //------------------------------------------------------------------------------------------------------------------
    /// <summary>
    /// reading all text from file
    /// </summary>
    /// <param name="file"></param>
    /// <returns>string - content of file</returns>
    private String getTextFromFile(File file)
    {
        StringBuilder text = new StringBuilder();
        BufferedReader br = null;

        try
        {
            // FileReader decodes with the default charset; a missing file throws
            // FileNotFoundException, which the IOException catch below handles.
            br = new BufferedReader(new FileReader(file));
            String line;
            // readLine strips '\n', '\r' or "\r\n", and each line is re-terminated with '\n', so
            // "a\r\nb" comes back as "a\nb\n".
            while ((line = br.readLine()) != null)
            {
                text.append(line);
                text.append('\n');
            }
        }
        catch (IOException e)
        {
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (IOException ioEx)
                {

                }
            }

            // null reports a read failure; the finally block still runs and closes the reader
            // again.
            return null;
        }
        finally
        {
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (IOException e)
                {
                }
            }
        }

        // An empty file gives an empty string, not null.
        return text.toString();
    }

}
