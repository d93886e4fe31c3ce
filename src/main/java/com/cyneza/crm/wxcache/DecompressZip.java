/*
 * Unzips one archive entry by entry. Folder entries become directories, and each file entry is
 * written below mDestDir after its parent folders are created. Any IOException is logged and ends
 * the loop, and the files written so far stay in place.
 */
package com.cyneza.crm.wxcache;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts every entry of a zip file below destDir, creating the folders it names.
 */
public class DecompressZip {
    private static final String TAG = "DecompressZip";
    private final String mZipPath;
    private final String mDestDir;

    public DecompressZip(String zipPath, String destDir) {
        mZipPath = zipPath;
        mDestDir = destDir;
    }

    public void unzip() {
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(mZipPath))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File target = new File(mDestDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Needed because an archive may list a file without a separate entry for its
                // folder.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    // Reads from zin end at the end of the current entry, so only that entry's
                    // bytes reach the file.
                    DownloadFile.copyStream(zin, out);
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "unzip failed: " + e);
        }
    }
}
