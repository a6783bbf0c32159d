/*
 * A plain value holder whose song title is set once in the constructor and never changes.
 */
package com.obvivo.yosi;

/** What a shoutcast server's status page says is playing now. */
final class TrackResult {
    TrackResult(String songTitle) {
        this.songTitle = songTitle;
    }

    final String songTitle;
}
