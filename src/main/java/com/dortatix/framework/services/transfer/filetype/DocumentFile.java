package com.dortatix.framework.services.transfer.filetype;

import com.dortatix.framework.services.transfer.Transfer;

import app.logging.LogUtil;

import org.json.JSONException;

/**
 * A document file; its details also carry the mime type.
 */
public class DocumentFile extends MultimediaItem {
    public DocumentFile(String id, String displayName, String path, long size, String mimeType) {
        super(id, displayName, path, size, Transfer.SupportedTypes.Documents);
        try {
            details.put("mimeType", mimeType);
        } catch (JSONException e) {
            LogUtil.logError("[DocumentFile] Exception: " + e);
        }
    }
}
