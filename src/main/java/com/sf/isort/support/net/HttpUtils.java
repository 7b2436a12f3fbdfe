/*
 * Downloads a URL to a file with HttpURLConnection, streaming the body in 8 KB chunks and
 * reporting progress to an OnProgressListener before signalling completion.
 */
package com.sf.isort.support.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

    /**
     * Blocks the calling thread until the whole body is written; the listener is called on that
     * same thread.
     */
    public static void download(String url, String filePath, String fileHash, OnProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200 fails before the target file is created, so no empty file
            // is left behind.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + ": " + url);
            // This is -1 when the server sends no length, and that value is passed to onProgress
            // unchanged.
            long total = connection.getContentLengthLong();
            File file = new File(filePath);
            // getAbsoluteFile is needed because a bare name such as "a.zip" has a null parent.
            file.getAbsoluteFile().getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long current = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    current += n;
                    // Called once per chunk with the running total; for example, a 20000-byte body
                    // gives 8192, 16384 and 20000.
                    listener.onProgress(current, total);
                }
            }
        } finally {
            connection.disconnect();
        }
        // Sits outside the try, so it runs only when nothing above threw; the hash is passed
        // through unchecked.
        listener.onComplete(filePath, fileHash);
    }
}
