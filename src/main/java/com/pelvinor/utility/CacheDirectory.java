/*
 * Picks a directory for cached files when constructed and maps each URL to a file in it named by
 * MediaUtils.md5Hex of the URL, so one URL always gives the same file.
 */
package com.pelvinor.utility;

import android.os.Environment;

import com.pelvinor.base.Application;
import com.pelvinor.base.StoragePaths;

import java.io.File;

public class CacheDirectory {
    public CacheDirectory() {
        // Find the dir to save cached images
        String sdState = Environment.getExternalStorageState();
        // External storage is used only while it is mounted; otherwise the app's own cache
        // directory takes its place.
        if (sdState.equals(Environment.MEDIA_MOUNTED)) {
            this.cacheDir = new File(StoragePaths.netImgDir);
        } else{
            this.cacheDir = Application.getAppContext().getCacheDir();
        }
        if (!this.cacheDir.exists())
            this.cacheDir.mkdirs();
    }

    public File getCacheFile(String url) {
        String filename = MediaUtils.md5Hex(url);
        return new File(this.cacheDir, filename);
    }

    private File cacheDir;
}
