/*
 * A read-only playlist whose items are copied into an unmodifiable list, so it never changes after
 * it is built. PlaylistExpander builds one from parallel string arrays, and PlaylistFile writes
 * one to a data stream and reads it back from a private file. Both can be cancelled from another
 * thread through a volatile state that is checked between tracks.
 */
package com.obvivo.yosi;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A playlist of audio items with its playback settings; made by a PlaylistExpander or read from a PlaylistFile. */
final class Playlist {

    final String id;
    final String title;
    final int shuffleMode;
    final int repeatMode;
    final boolean continuousPlay;
    final int startPosition;
    final List<AudioItem> items;

    private Playlist(String id, String title, int shuffleMode, int repeatMode, boolean continuousPlay,
            int startPosition, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.shuffleMode = shuffleMode;
        this.repeatMode = repeatMode;
        this.continuousPlay = continuousPlay;
        this.startPosition = startPosition;
        // The items are copied first, so later changes to the source list do not show in the
        // playlist.
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    /** Makes the playlist that a PlaylistFile read. */
    Playlist(PlaylistFile file, Context context) {
        this(file.id, file.title, file.shuffleMode, file.repeatMode, file.continuousPlay,
                file.startPosition, file.items);
    }

    /** Writes a playlist to a stream, or reads one back from the app's private file. */
    static final class PlaylistFile {

        /**
         * PENDING until read starts, READING during it, then DONE, FAILED or CANCELLED; read never
         * overwrites a CANCELLED state.
         */
        enum FileState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        /** Set from the main thread to cancel a read that runs on the worker thread. */
        volatile FileState state = FileState.PENDING;
        /** When the file was written; the loader judges its age by it. */
        long timestampMillis;

        String id = "";
        String title = "";
        int shuffleMode;
        int repeatMode;
        boolean continuousPlay;
        int startPosition;
        final List<AudioItem> items = new ArrayList<>();

        /** For reading. */
        PlaylistFile() {
        }

        /** For writing the given playlist. */
        PlaylistFile(Playlist playlist) {
            id = playlist.id;
            title = playlist.title;
            shuffleMode = playlist.shuffleMode;
            repeatMode = playlist.repeatMode;
            continuousPlay = playlist.continuousPlay;
            startPosition = playlist.startPosition;
            items.addAll(playlist.items);
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        void write(DataOutputStream out) throws IOException {
            // The timestamp is taken at writing, so the age measured is that of the saved file.
            timestampMillis = System.currentTimeMillis();
            out.writeLong(timestampMillis);
            out.writeUTF(id);
            out.writeUTF(title);
            out.writeInt(shuffleMode);
            out.writeInt(repeatMode);
            out.writeBoolean(continuousPlay);
            out.writeInt(startPosition);
            // The count comes before the items so read knows how many to take. writeUTF throws
            // UTFDataFormatException for a string longer than 65535 encoded bytes.
            out.writeInt(items.size());
            for (AudioItem item : items) {
                out.writeUTF(item.url);
                out.writeUTF(item.title);
                out.writeUTF(item.description);
                out.writeUTF(item.type);
            }
        }

        /** Reads what write wrote; a cancel stops it between items and leaves the state CANCELLED. */
        void read(Context context, String filename) throws IOException {
            // When cancelled before starting, the file is not opened at all.
            if (isCancelled()) {
                return;
            }
            state = FileState.READING;
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(context.openFileInput(filename)))) {
                // Fields are read in the same order as write; a file cut short throws EOFException
                // and the state turns FAILED.
                timestampMillis = in.readLong();
                id = in.readUTF();
                title = in.readUTF();
                shuffleMode = in.readInt();
                repeatMode = in.readInt();
                continuousPlay = in.readBoolean();
                startPosition = in.readInt();
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    // A cancel keeps the items read so far and leaves the state CANCELLED, because
                    // the return skips the DONE step.
                    if (isCancelled()) {
                        return;
                    }
                    items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
            }
            catch (IOException e) {
                // The state is recorded before rethrowing, so it shows the failure even to code
                // that only checks the state.
                state = FileState.FAILED;
                throw e;
            }
            if (!isCancelled()) {
                state = FileState.DONE;
            }
        }
    }

    /** Builds a playlist from string arrays of tracks; cancel stops it between tracks. */
    static final class PlaylistExpander {

        enum ExpanderState { PENDING, EXPANDING, DONE, CANCELLED }

        volatile ExpanderState state = ExpanderState.PENDING;

        final String id;
        final String title;
        int shuffleMode;
        int repeatMode;
        boolean continuousPlay;
        int startPosition;
        private final List<AudioItem> items = new ArrayList<>();

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Appends one item per url; the other arrays hold the same tracks in the same order. */
        PlaylistExpander addTracks(String[] urls, String[] titles, String[] descriptions, String[] types) {
            // The state is not overwritten when a cancel came first, so a cancel is never lost.
            if (!isCancelled()) {
                state = ExpanderState.EXPANDING;
            }
            // The length of urls sets the count; each other array must be at least as long, or
            // indexing throws ArrayIndexOutOfBoundsException. With no urls the playlist is empty.
            for (int i = 0; i < urls.length && !isCancelled(); i++) {
                items.add(new AudioItem(urls[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        Playlist build() {
            // A cancel stays visible to the caller, which checks isCancelled after building.
            if (!isCancelled()) {
                state = ExpanderState.DONE;
            }
            // A playlist is built even after a cancel, holding the tracks added before it.
            return new Playlist(id, title, shuffleMode, repeatMode, continuousPlay, startPosition, items);
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
