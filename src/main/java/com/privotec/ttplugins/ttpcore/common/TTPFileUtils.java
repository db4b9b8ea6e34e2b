package com.privotec.ttplugins.ttpcore.common;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public class TTPFileUtils {
    private static final String TAG = TTPFileUtils.class.getSimpleName();

    public static AssetManager getAssetManager(Activity activity) {
        return activity.getAssets();
    }

    /**
     * CRC32 of the whole stream, which is closed afterwards; 0 when it cannot be read.
     */
    public long calcCRC(InputStream inputStream) {
        CRC32 crc = new CRC32();
        byte[] buffer = new byte[8192];
        try (InputStream in = inputStream) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                crc.update(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.e(TAG, "calcCRC failed. exception - " + e.getMessage());
            return 0;
        }
        return crc.getValue();
    }

    public long calcFileCRC(String path) {
        try {
            return calcCRC(new FileInputStream(path));
        } catch (IOException e) {
            Log.e(TAG, "calcFileCRC failed. exception - " + e.getMessage());
            return 0;
        }
    }

    /**
     * Removes the directory with everything in it.
     */
    public void clearDir(String path) {
        File[] files = listFiles(path);
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    clearDir(file.getAbsolutePath());
                } else {
                    file.delete();
                }
            }
        }
        new File(path).delete();
    }

    public void makeDir(String path) {
        new File(path).mkdirs();
    }

    public File[] listFiles(String path) {
        return new File(path).listFiles();
    }

    public void removeFile(String path) {
        new File(path).delete();
    }

    public boolean isFileExist(String path) {
        return new File(path).isFile();
    }
}
