/*
 * Reads the artist, album and year for an audio address with MediaMetadataRetriever inside an
 * AsyncTask, then passes a TrackInfo to the listener. The background step fills all three fields
 * through read, which turns a missing key into an empty string, so a loaded TrackInfo never holds
 * a null field. Any RuntimeException while setting the source or reading gives a null result
 * instead. The retriever is released in every case before onPostExecute hands over the outcome.
 */
package com.obvivo.yosi;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/** The artist, album and year that an audio file's metadata gives. */
final class TrackInfo {

    String artist;
    String album;
    String year;

    /**
     * Reads the metadata off the main thread, since the retriever may fetch the file, and hands it
     * to the listener on the main thread; null when the address can't be read.
     */
    static void load(final String url, final TrackInfoListener listener) {
        new AsyncTask<Void, Void, TrackInfo>() {
            @Override
            protected TrackInfo doInBackground(Void... params) {
                // A new retriever is made for each call and is released in the finally block,
                // whether reading worked or not.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(url, new HashMap<String, String>());
                    TrackInfo trackInfo = new TrackInfo();
                    trackInfo.artist = read(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    trackInfo.album = read(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    trackInfo.year = read(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
                    return trackInfo;
                }
                catch (RuntimeException e) {
                    // An address that can't be set as the source, or a failing read, gives the
                    // listener null rather than a partly filled TrackInfo.
                    return null;
                }
                finally {
                    try {
                        retriever.release();
                    }
                    catch (IOException e) {
                        // nothing is left to free
                    }
                }
            }

            @Override
            protected void onPostExecute(TrackInfo trackInfo) {
                // This runs on the main thread, so the listener may touch views directly.
                listener.onTrackInfoLoaded(trackInfo);
            }
        }.execute();
    }

    /** A key the file lacks reads as empty, so its row is hidden. */
    private static String read(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
