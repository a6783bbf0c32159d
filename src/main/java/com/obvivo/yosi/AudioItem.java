/*
 * Immutable track values; the constructor and Playlist's file format both use the order url,
 * title, description, type.
 */
package com.obvivo.yosi;

/** One track of a playlist; type tells how its track info is found (shoutcast, stream or a file). */
final class AudioItem {
    AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    final String url;
    final String title;
    final String description;
    final String type;
}
