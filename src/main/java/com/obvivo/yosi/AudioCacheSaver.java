/*
 * Takes a map and a filename from the intent and writes the map's parcel bytes to that private
 * file on the worker thread. It then broadcasts SAVED, or ERROR if the write failed, with the
 * filename.
 */
package com.obvivo.yosi;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes an AudioCacheMap to a private file as its parcel bytes, which AudioCacheLoader reads
 * back.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.obvivo.yosi.extra.FILENAME");
        // AudioCacheMap.CREATOR rebuilds the map when this extra is read.
        AudioCacheMap cache = intent.getParcelableExtra("com.obvivo.yosi.extra.AUDIO_CACHE");
        String action = "com.obvivo.yosi.AudioCacheSaver.broadcast.SAVED";
        Parcel parcel = Parcel.obtain();
        try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            cache.writeToParcel(parcel, 0);
            // The bytes are in Parcel's own format, and only Parcel.unmarshall reads them back, as
            // AudioCacheLoader does.
            out.write(parcel.marshall());
        } catch (IOException e) {
            action = "com.obvivo.yosi.AudioCacheSaver.broadcast.ERROR";
        } finally {
            parcel.recycle();
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.obvivo.yosi.extra.FILENAME", fileName);
        sendBroadcast(result);
    }
}
