/*
 * Fetches a batch of files on one new background thread, trying the items one after another. A
 * failure is logged, and the remaining items are still tried. Only an item that downloaded without
 * error has its completed flag set. When every item has been tried, the listener gets the same
 * items on the main thread, so callers check completed() on each one.
 */
package com.solvefen.lib.propeller;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads files off the main thread.
 */
final class PropellerSDKDownloader {

    interface PropellerSDKDownloaderListener {
        /**
         * Called on the main thread once every item has been tried.
         */
        void onCompleted(PropellerSDKDownloaderItem... items);
    }

    static final class PropellerSDKDownloaderItem {
        private final String mUrl;
        private final File mDestinationFile;
        /**
         * Volatile because the worker thread writes it and the main thread reads it.
         */
        private volatile boolean mCompleted;

        PropellerSDKDownloaderItem(String url, File destinationFile) {
            mUrl = url;
            mDestinationFile = destinationFile;
        }

        boolean completed() {
            return mCompleted;
        }

        File destinationFile() {
            return mDestinationFile;
        }
    }

    private PropellerSDKDownloader() {
    }

    static void download(final PropellerSDKDownloaderListener listener, final PropellerSDKDownloaderItem... items) {
        new Thread(new Runnable() {
            public void run() {
                for (PropellerSDKDownloaderItem item : items) {
                    try {
                        fetch(item);
                        // Reached only when fetch returned without throwing.
                        item.mCompleted = true;
                    } catch (IOException exception) {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, exception, "Problem downloading " + item.mUrl);
                    }
                }

                // Posted after the loop, so the listener sees every item in its final state.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        listener.onCompleted(items);
                    }
                });
            }
        }).start();
    }

    private static void fetch(PropellerSDKDownloaderItem item) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(item.mUrl).openConnection();

        try {
            // Any code other than 200 counts as a failure, and no file is opened.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP status " + connection.getResponseCode());
            }

            File directory = item.mDestinationFile.getParentFile();

            // Creates the missing parent directories and fails when the path is not a directory
            // and mkdirs cannot create it.
            if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Cannot create " + directory);
            }

            // Try-with-resources closes both streams before the connection is disconnected.
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(item.mDestinationFile)) {
                byte[] buffer = new byte[8192];

                // Copies in chunks of up to 8192 bytes until read returns -1 at the end of the
                // stream.
                for (int count = input.read(buffer); count != -1; count = input.read(buffer)) {
                    output.write(buffer, 0, count);
                }
            }
        } finally {
            // Runs on every path, including after the status error thrown above.
            connection.disconnect();
        }
    }
}
