/*
 * Covers the weex bundle cache: whether CacheManager asks for new bundles based on the dist folder
 * and the stored MD5, DecompressZip rebuilding a zip's folder tree byte for byte, and BlurTool
 * blurring small bitmaps.
 */
package com.cyneza.crm.wxcache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.cyneza.crm.AppTest;
import com.cyneza.crm.utils.PrefsUtils;
import com.cyneza.crm.weex.BlurTool;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * Native graphics makes Bitmap pixels real, so blurred colours can be compared exactly.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BundleTest extends AppTest {

    @Test
    public void needUpdateWhenDistMissingOrMd5Differs() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        CacheManager manager = CacheManager.getInstance();
        PrefsUtils.saveWeexMD5("abc");
        // Without a dist folder an update is needed even when the MD5 matches, and the stored MD5
        // is cleared.
        assertTrue(manager.needUpdate(app, "abc"));
        assertEquals("", PrefsUtils.getWeexMD5());

        assertTrue(new File(manager.getJSCacheDir(app), "dist").mkdir());
        PrefsUtils.saveWeexMD5("abc");
        // Once dist exists only a different MD5 asks for an update, and the check leaves the
        // stored value alone.
        assertFalse(manager.needUpdate(app, "abc"));
        assertTrue(manager.needUpdate(app, "def"));
        assertEquals("abc", PrefsUtils.getWeexMD5());

        // clearing the cache removes the unzipped folders as well
        File page = new File(manager.getJSCacheDir(app), "dist/views/a.js");
        assertTrue(page.getParentFile().mkdirs() && page.createNewFile());
        manager.clearJSCache(app);
        assertFalse(new File(manager.getDiskCacheDir(app), "bundles").exists());
    }

    @Test
    public void unzipCreatesNestedFoldersWithTheSameBytes() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File zip = new File(dir, "b.zip");
        byte[] big = new byte[20000];
        // Varied bytes make a dropped, repeated or misplaced block change the comparison.
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) (i * 31);
        }
        String[] names = {"dist/views/a/b/page.js", "dist/img/x.bin"};
        byte[][] contents = {"weex();".getBytes("UTF-8"), big};
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // This directory entry has a trailing slash and no data, so it must come out as an
            // empty folder.
            out.putNextEntry(new ZipEntry("dist/empty/"));
            for (int i = 0; i < 2; i++) {
                out.putNextEntry(new ZipEntry(names[i]));
                out.write(contents[i]);
            }
        }
        // The output path ends with a separator, and entry names are appended to it.
        new DecompressZip(zip.getPath(), dir.getPath() + File.separator + "out" + File.separator).unzip();
        assertTrue(new File(dir, "out/dist/empty").isDirectory());
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(contents[i], Files.readAllBytes(new File(dir, "out/" + names[i]).toPath()));
        }
    }

    @Test
    public void blurSpreadsEdgesKeepsUniformAndSource() {
        int[] dot = new int[25];
        java.util.Arrays.fill(dot, Color.BLACK);
        dot[12] = Color.WHITE;
        // A 5x5 black bitmap with one white centre pixel.
        Bitmap source = Bitmap.createBitmap(dot, 5, 5, Bitmap.Config.ARGB_8888);
        Bitmap blurred = BlurTool.blur(source, 1);
        assertNotSame(source, blurred);
        int gray = Color.rgb(255 / 9, 255 / 9, 255 / 9);
        // With radius 1 each pixel averages its 3x3 window, and any window holding the centre
        // gives 255 / 9 per channel. That holds at (2,2), (1,1) and (3,2), while (0,0) and (4,2)
        // are two away and stay black.
        assertEquals(gray, blurred.getPixel(2, 2));
        assertEquals(gray, blurred.getPixel(1, 1));
        assertEquals(gray, blurred.getPixel(3, 2));
        assertEquals(Color.BLACK, blurred.getPixel(0, 0));
        assertEquals(Color.BLACK, blurred.getPixel(4, 2));
        // Blurring returns a new bitmap and leaves the source untouched.
        assertEquals(Color.WHITE, source.getPixel(2, 2));

        Bitmap uniform = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        uniform.eraseColor(0xff336699);
        // A radius of 2 on a 4x3 image reaches past every edge. The colour staying the same
        // everywhere shows that edges are not averaged with anything outside the image.
        Bitmap same = BlurTool.blur(uniform, 2);
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 3; y++) {
                assertEquals(0xff336699, same.getPixel(x, y));
            }
        }
    }
}
