/*
 * Static helpers for file paths and text data: one canonicalizes a path and throws unless it lies
 * in a given directory, and one groups comma-separated lines by the value in a chosen column.
 * ResourcesLoader uses the path check before it reads SVG files.
 */
package com.dortatix.framework.services.device.helpers.utils;

import android.content.Context;

import app.logging.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONObject;

public class FileUtils {

	public static final String LATEST_IMAGE = "0";
	public static final String LATEST_VIDEO = "1";


	/**
	 * Both paths are made canonical before comparing, so ".." segments and symlinks are resolved
	 * first. Returns the canonical file path, or throws IllegalStateException when it is neither
	 * the directory's canonical path nor a path inside that directory.
	 */
	public static String validateFilenameInDir(String p_strFileNameToCheck, String p_strDir) throws IOException {

		File fileToCheck = new File(p_strFileNameToCheck);
		String s_canonicalDestinationPath = fileToCheck.getCanonicalPath();

		File intendedDir = new File(p_strDir);
		String s_intendedDirCanonicalPath = intendedDir.getCanonicalPath();

		// The separator is appended so that a plain prefix match does not accept a sibling such as
		// "/x/res2/a" for the directory "/x/res".
		String s_intendedDirPrefix = s_intendedDirCanonicalPath.endsWith(File.separator)
				? s_intendedDirCanonicalPath : s_intendedDirCanonicalPath + File.separator;
		if (!s_canonicalDestinationPath.equals(s_intendedDirCanonicalPath)
				&& !s_canonicalDestinationPath.startsWith(s_intendedDirPrefix)) {
			throw new IllegalStateException("This file is outside the intended extraction directory.");
		}
		return s_canonicalDestinationPath;
	}



	/**
	 * Groups the lines of csv by the text in field col, and each key maps to a Vector of the whole
	 * split rows in input order. The split is a plain comma split with no quote handling. A row is
	 * kept only if it has more than col+1 fields, so with col 1 "a,b" is dropped and "a,b,c" is
	 * filed under "b". String.split drops trailing empty fields, so "a,b," counts as two fields.
	 * Read errors are logged, and whatever was grouped up to that point is returned.
	 */
	public static HashMap<String, Vector<String[]>> ParseCSV(int col,String csv){

		HashMap<String, Vector<String[]>> results = new HashMap<String, Vector<String[]>>();
		String line = "";
		String[] columns;
		BufferedReader bufferedReader = null;
		try {
			bufferedReader = new BufferedReader(new StringReader(csv));
			while ((line = bufferedReader.readLine()) != null)
			{
				columns = line.split(",");
				if (columns.length>col+1)
				{
					String column = columns[col];
					Vector<String[]> vColumns = results.get(column);
					if (vColumns==null)
					{
						vColumns = new Vector<>();
					}
					vColumns.add(columns);
					results.put(column,vColumns);
				}
			}

		} catch (IOException e) {
			LogUtil.logError("[FileUtils] (ParseCSV) Exception: " + e);
		}finally{
			try {
				if(bufferedReader != null){
					bufferedReader.close();
				}
			} catch (IOException e) {
				LogUtil.logError("[FileUtils] (ParseCSV) failed to close bufferedReader: " + e);
			}
		}

		return results;
	}

	public static JSONObject GetLastMMPath(Context m_ctxContext, String mediaType) {

		return new JSONObject();
	}
}
