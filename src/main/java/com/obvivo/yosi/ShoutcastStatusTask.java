/*
 * Builds the status page URL from the stream URL and fetches the page on a background thread. It
 * takes the text inside the page's body and splits it into seven comma fields, the seventh being
 * the song title. doInBackground keeps the page and an error code in fields, and onPostExecute, on
 * the main thread, either passes a TrackResult to the listener or reports the error and runs
 * TrackInfoErrorTask with the owning screen.
 */
package com.obvivo.yosi;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a shoutcast server's status page off the main thread and hands what is playing to its
 * listener; on an error the listener hears it and the error toast shows.
 */
final class ShoutcastStatusTask extends AsyncTask<String, Void, TrackResult> {

    interface Listener {
        void onResult(TrackResult result);

        /**
         * errorCode: -1 the page has no body, -2 no page could be fetched (html is null), -3 the
         * body has fewer than seven fields.
         */
        void onError(String html, int errorCode);
    }

    /**
     * Lazy and DOTALL, so it takes the first body element in any letter case, even across several
     * lines.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /** The server answers the status page to browsers only. */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";

    ShoutcastStatusTask(Audio223012 owner, Listener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    protected TrackResult doInBackground(String... streamUrls) {
        // The page is kept so that onError receives a page that could not be read.
        html = fetchStatusPage(streamUrls[0]);
        if (html == null) {
            errorCode = -2;
            return null;
        }
        Matcher body = BODY.matcher(html);
        if (!body.find()) {
            errorCode = -1;
            return null;
        }
        // current listeners, status, peak, max, unique, bitrate, song title; the title may hold
        // commas of its own
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7) {
            errorCode = -3;
            return null;
        }
        return new TrackResult(fields[6]);
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        if (result != null) {
            listener.onResult(result);
        }
        else {
            listener.onError(html, errorCode);
            new TrackInfoErrorTask(owner).run();
        }
    }

    /** The page /7.html on the stream's own host and port; null when it can't be fetched. */
    private static String fetchStatusPage(String streamUrl) {
        try {
            URL stream = new URL(streamUrl);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
                return out.toString("UTF-8");
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException e) {
            // Any failure, including an error status that makes getInputStream throw, becomes null
            // and therefore error -2.
            return null;
        }
    }

    private final Audio223012 owner;
    private final Listener listener;
    private String html;
    private int errorCode;
}
