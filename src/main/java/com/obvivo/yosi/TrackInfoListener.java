package com.obvivo.yosi;

/** Hears the outcome of TrackInfo.load on the main thread. */
interface TrackInfoListener {
    /** trackInfo is null when the track could not be read. */
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
