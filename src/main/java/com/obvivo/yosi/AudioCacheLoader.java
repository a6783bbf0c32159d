/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the named file whole,
 * unmarshalls it into a Parcel and rebuilds the map with AudioCacheMap.CREATOR. It broadcasts
 * LOADED with the map, or ERROR on any failure; both carry the filename, so a listener can match
 * the answer to its request.
 */
package com.obvivo.yosi;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads back an AudioCacheMap that AudioCacheSaver wrote to a private file.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.obvivo.yosi.extra.FILENAME");
        Intent result = new Intent("com.obvivo.yosi.AudioCacheLoader.broadcast.ERROR");
        Parcel parcel = Parcel.obtain();
        try (DataInputStream in = new DataInputStream(openFileInput(fileName))) {
            // The array is sized from the file's length, so readFully fills it exactly.
            byte[] bytes = new byte[(int) getFileStreamPath(fileName).length()];
            in.readFully(bytes);
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the position at the end, so reading must start again from zero.
            parcel.setDataPosition(0);
            AudioCacheMap cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
            result = new Intent("com.obvivo.yosi.AudioCacheLoader.broadcast.LOADED");
            result.putExtra("com.obvivo.yosi.extra.AUDIO_CACHE", cache);
        } catch (IOException | RuntimeException e) {
            // A missing file, or a broken one such as a save cut short, leaves the ERROR intent.
        } finally {
            // The parcel goes back to its pool on every path, whether the read worked or not.
            parcel.recycle();
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.obvivo.yosi.extra.FILENAME", fileName);
        sendBroadcast(result);
    }
}
