package com.privotec.ttplugins.ttpcore.common;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts every entry of a zip file into a directory.
 */
public class ZipDecompress {
    private static final String TAG = ZipDecompress.class.getSimpleName();
    private final String mZipPath;
    private final String mDestDir;

    public ZipDecompress(String zipPath, String destDir) {
        mZipPath = zipPath;
        mDestDir = destDir;
    }

    /**
     * False when the zip cannot be read or holds no entry.
     */
    public boolean unzip() {
        File destDir = new File(mDestDir);
        byte[] buffer = new byte[8192];
        int entries = 0;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(mZipPath))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(destDir, entry.getName());
                entries++;
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    int read;
                    while ((read = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "unzip failed. exception - " + e.getMessage());
            return false;
        }
        return entries > 0;
    }
}
