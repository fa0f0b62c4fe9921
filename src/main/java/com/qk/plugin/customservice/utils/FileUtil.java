/*
 * Resolves a Uri to a filesystem path. A file Uri gives its path directly; any other Uri is
 * queried through the content resolver for the media data column, and the method returns an empty
 * string when that fails.
 */
package com.qk.plugin.customservice.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FileUtil {

    /**
     * Uri对应的本地文件路径; 找不到时返回""
     */
    public static String getFilePathFromURI(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = "";
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            // A null cursor, an empty result and a null column all leave the empty string.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                path = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }
}
