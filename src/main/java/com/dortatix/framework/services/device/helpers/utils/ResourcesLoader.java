/*
 * Loads SVG images, drawables and fonts by file name from a resource folder and caches each result
 * in a per-type map, so later requests skip the disk. GetInstance builds one shared instance
 * lazily, and DestroyInstance clears its caches and drops it. Only successful loads are cached, so
 * a name that failed is retried on every call. Cache keys are file names alone, so entries survive
 * a later setResourceFolder.
 */
package com.dortatix.framework.services.device.helpers.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import lib.graphics.svg.SvgResource;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

public class ResourcesLoader {

    public Context m_ctxContext;

    //Caches loaded resources so they are not read from disk every time.
    public HashMap<String, Typeface> m_TypefaceMap;
    public HashMap<String, Drawable> m_DrawablesMap;
    public HashMap<String, SvgResource> m_SVGMap;

    public static ResourcesLoader m_Instance;

    public String m_resourceFolder;

    /**
     * Leaves the maps and folder null, so the loaders cannot be used on an instance built this
     * way.
     */
    public ResourcesLoader()
    {}

    public ResourcesLoader(Context ctxContext)
    {
        m_ctxContext = ctxContext;
        m_TypefaceMap = new HashMap<String, Typeface>();
        m_DrawablesMap = new HashMap<String, Drawable>();
        m_SVGMap = new HashMap<String, SvgResource>();
        // This is a relative path, resolved against the process working directory when files are
        // opened or canonicalized.
        m_resourceFolder = "data/local/tmp/hwd_res/";
    }

    public static void DestroyInstance()
    {
        if (m_Instance != null)
        {
            m_Instance.EmptyMaps();
            m_Instance = null;
        }
    }

    private void EmptyMaps()
    {
        m_TypefaceMap.clear();
        m_DrawablesMap.clear();
        m_SVGMap.clear();
    }

    /**
     * The context is used only on the first call after creation or after DestroyInstance. Later
     * calls return the existing instance and ignore it.
     */
    public static ResourcesLoader GetInstance(Context ctxContext)
    {
        if (m_Instance == null)
            m_Instance = new ResourcesLoader(ctxContext);

        return m_Instance;

    }

    public SvgResource GetSVG(String fileName)
    {

        SvgResource ret = null;
        if (m_SVGMap.containsKey(fileName))
            ret = m_SVGMap.get(fileName);
        else
        {
            try
            {
                // Whatever m_resourceFolder holds, the path must also resolve inside the fixed
                // default folder; otherwise validateFilenameInDir throws and null is returned
                // without caching. An unreadable file makes getTextFromFile return null, and the
                // exception that follows also ends in null.
                if (m_resourceFolder != null && !m_resourceFolder.contains("..")) {
                    String strSvgContent = getTextFromFile(new File(FileUtils.validateFilenameInDir(m_resourceFolder + fileName,
                            "data/local/tmp/hwd_res/")));
                    ByteArrayInputStream is = new ByteArrayInputStream(strSvgContent.getBytes());
                    ret = SvgResource.parse(is, 0, 0, false);
                    m_SVGMap.put(fileName, ret);
                }
            }
            catch (Exception e) {}
        }
        return ret;
    }

    public Drawable GetDrawable(String fileName)
    {
        Drawable ret = null;
        if (m_DrawablesMap.containsKey(fileName))
        {
            ret = m_DrawablesMap.get(fileName);
        } else
        {
            try
            {
                // createFromPath returns null for an unreadable file, and that null is not cached.
                ret = Drawable.createFromPath(m_resourceFolder + fileName);
                if (ret != null)
                {
                    m_DrawablesMap.put(fileName, ret);
                }
            }
            catch (Exception e)
            {
            }
        }

        return ret;
    }

    public Typeface LoadFont(String fileName)
    {
        Typeface ret = null;
        if (m_TypefaceMap.containsKey(fileName))
        {
            ret = m_TypefaceMap.get(fileName);
        } else
        {
            try
            {
                // Exceptions from creating the font are swallowed, which leaves null.
                ret = Typeface.createFromFile(m_resourceFolder + fileName);
                if (ret != null)
                {
                    m_TypefaceMap.put(fileName, ret);
                }
            }
            catch (Exception e)
            {
            }
        }

        return ret;
    }

    /**
     * Joins lines with '\n', so line endings come out normalized and non-empty text ends in a
     * newline. Returns null if opening or reading fails.
     */
    private String getTextFromFile(File file)
    {
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        try
        {
            String sCurrentLine;
            br = new BufferedReader(new FileReader(file));

            while ((sCurrentLine = br.readLine()) != null)
                sb.append(sCurrentLine + '\n');


        } catch (IOException e)
        {

            return null;
        }
        finally
        {
            try
            {
                if (br != null)
                    br.close();
            } catch (IOException ex)
            {

            }
        }
        return sb.toString();
    }

    public void setResourceFolder(String resourceFolder) {
        m_resourceFolder = resourceFolder;
    }
}
