/*
 * Handles each intent on the IntentService worker thread. It announces DOWNLOADING, opens an HTTP
 * connection with the given Accept header, refuses a non-2xx reply or an unacceptable media type,
 * and copies the body to the target path. It ends with one broadcast: DOWNLOADED with the path and
 * autoplay flag, CANCELLED if the service was destroyed during the copy, or ERROR with a message.
 * Every broadcast carries the source URI, and any unfinished file is deleted.
 */
package com.obvivo.yosi;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one URI to a file per intent, telling each step with a broadcast that
 * AudioCacheService turns into its own.
 */
public class FileDownloader extends IntentService {

    // Set on the main thread, read by the copy loop on the worker thread.
    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // The copy loop sees this flag and stops between chunks.
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.obvivo.yosi.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.obvivo.yosi.extra.TO_PATH");
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.obvivo.yosi.extra.UNACCEPTABLE_MIME_TYPES");
        // Sent before connecting, so listeners learn the target path even if the download then
        // fails.
        sendBroadcast(newBroadcast("com.obvivo.yosi.FileDownloader.broadcast.DOWNLOADING", fromUri)
                .putExtra("com.obvivo.yosi.extra.TO_PATH", toPath));
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.obvivo.yosi.extra.ACCEPT_HEADER"));
            // For example, a 404 throws below, and so does a 200 with "text/html; charset=UTF-8"
            // when text/html is in the unacceptable list.
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Parameters such as "; charset=utf-8" do not change the media type.
            if (code < 200 || code > 299 || (type != null
                    && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))) {
                // Thrown so that a refused reply takes the same delete-and-ERROR path as a network
                // failure.
                throw new IOException(code + " " + type);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before each read of up to 8192 bytes, so a cancel waits for
                // at most one read.
                while (!destroyed && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            if (destroyed) {
                // A part of a file must not pass for the whole download.
                file.delete();
                sendBroadcast(newBroadcast("com.obvivo.yosi.FileDownloader.broadcast.CANCELLED", fromUri));
            } else {
                sendBroadcast(newBroadcast("com.obvivo.yosi.FileDownloader.broadcast.DOWNLOADED", fromUri)
                        .putExtra("com.obvivo.yosi.extra.TO_PATH", toPath)
                        .putExtra("com.obvivo.yosi.extra.AUTOPLAY", intent.getBooleanExtra("com.obvivo.yosi.extra.AUTOPLAY", false)));
            }
        } catch (IOException e) {
            // Also removes a partly written file; nothing happens when no file was made.
            file.delete();
            sendBroadcast(newBroadcast("com.obvivo.yosi.FileDownloader.broadcast.ERROR", fromUri)
                    .putExtra("com.obvivo.yosi.extra.ERROR_MESSAGE", getString(R.string.unable_to_download, fromUri)));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Intent newBroadcast(String action, String fromUri) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent.putExtra("com.obvivo.yosi.extra.FROM_URI", fromUri);
    }
}
