/*
 * Sums the byte sizes of all files under the app's internal cache directory, plus its external
 * cache directory when external storage is mounted, descending into subfolders recursively.
 */
package com.qk.plugin.customservice.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class GBUtils {

    /**
     * 获取缓存大小(字节): 内部缓存目录, 外部存储可用时加上外部缓存目录
     */
    public static long getTotalCacheSize(Context context) {
        long cacheSize = getFolderSize(context.getCacheDir());
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cacheSize += getFolderSize(context.getExternalCacheDir());
        }
        return cacheSize;
    }

    private static long getFolderSize(File file) {
        long size = 0;
        // A null directory gives 0 here. A plain file or an unreadable folder makes listFiles
        // return null, which also counts as 0.
        File[] fileList = file == null ? null : file.listFiles();
        if (fileList == null) {
            return 0;
        }
        for (File f : fileList) {
            size += f.isDirectory() ? getFolderSize(f) : f.length();
        }
        return size;
    }
}
