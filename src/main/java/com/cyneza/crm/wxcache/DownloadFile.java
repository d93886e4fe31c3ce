/*
 * Streams a URL into a file so the target only appears once the whole body is written. Bytes go to
 * a uniquely named temp file in the given directory, which is then renamed onto the destination,
 * and IO errors leave as unchecked RuntimeException.
 */
package com.cyneza.crm.wxcache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class DownloadFile {
    private final static int BUFFER_SIZE = 8192;

    public static void download(String urlStr, File destFile, File tempDir) {
        File tmpFile = null;
        InputStream input = null;
        OutputStream output = null;

        try {
            try {
                tmpFile = File.createTempFile("download", ".tmp", tempDir);
                input = new URL(urlStr).openStream();
                output = new BufferedOutputStream(new FileOutputStream(tmpFile));
                copyStream(input, output);
                // Closing here flushes the buffered bytes so the renamed file is complete.
                output.close();

                if (!tmpFile.renameTo(destFile)) {
                    throw new IOException("cannot rename " + tmpFile + " to " + destFile);
                }
            } catch (IOException e) {
                // Wrapping lets callers such as CacheManager catch a single RuntimeException.
                throw new RuntimeException(e);
            }
        } catch (Throwable e) {
            // the temporary file is only removed when the download fails
            if (tmpFile != null) {
                try {
                    tmpFile.delete();
                } catch (Exception ignored) {}
            }
            // Rethrown unchanged; because the inner block only throws unchecked exceptions, the
            // method needs no throws clause.
            throw e;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {}
            }

            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {}
            }
        }
    }

    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        copyStream(input, output, buffer, buffer.length);
    }

    public static void copyStream(InputStream input, OutputStream output, byte[] buffer, int bufferSize)
            throws IOException {
        try {
            int len;
            // Each pass writes exactly the len bytes just read. With 20000 bytes and the 8192-byte
            // default buffer, the writes are 8192, 8192, then 3616, and -1 marks the end of the
            // stream. bufferSize must not exceed buffer.length.
            while ((len = input.read(buffer, 0, bufferSize)) != -1) {
                output.write(buffer, 0, len);
            }
        } catch (IOException e) {
            throw e;
        }
    }
}
