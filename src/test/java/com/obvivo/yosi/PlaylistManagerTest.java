/*
 * Robolectric tests of Audio223012_PlaylistManager, the service that expands resource arrays into
 * a playlist and saves and loads it as a private file. The current playlist is static and shared,
 * so it is cleared before each test. Each job's outcome is read from the broadcasts it sends and
 * the status it stores. describe flattens a playlist into one string so every field is compared at
 * once. bytes writes a playlist through PlaylistFile and then overwrites the stored time, which
 * lets a test give a file any age.
 */
package com.obvivo.yosi;

import static com.obvivo.yosi.StartAudioScreen.runStartedServices;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import com.obvivo.yosi.Playlist.PlaylistExpander;
import com.obvivo.yosi.Playlist.PlaylistFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String ACTION = "com.obvivo.yosi.Audio223012.PlaylistManager.action.";
    private static final String BROADCAST = "com.obvivo.yosi.Audio223012.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.obvivo.yosi.PlaylistManager.extra.";
    /**
     * One hour in milliseconds, 3,600,000, used for file ages around the 24 h limit.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noCurrentPlaylist() {
        // Static state outlives a single test, so every test starts with no current playlist.
        Audio223012_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void expandMakesOneItemPerFileAndKeepsSettings() throws Exception {
        Audio223012_PlaylistManager.setCurrentPlaylist(playlist());
        app.startService(expand());
        runStartedServices();
        // Expanding reports the id of the playlist it worked on, p1.
        assertEquals(asList("PLAYLIST_EXPANDED p1"), broadcasts());
        assertEquals(PlaylistStatus.EXPANDED, Audio223012_PlaylistManager.getStatus(app));
        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.audio223012_files), titles = res.getStringArray(R.array.audio223012_titles),
                descriptions = res.getStringArray(R.array.audio223012_descriptions), types = res.getStringArray(R.array.audio223012_types);
        StringBuilder tracks = new StringBuilder();
        for (int i = 0; i < files.length; i++) {
            tracks.append(files[i]).append(',').append(titles[i]).append(',').append(descriptions[i]).append(',').append(types[i]).append(';');
        }
        // Items come one for each entry of the four arrays, joined as in describe, while the id,
        // title and four settings are kept from the playlist that was current.
        assertEquals("p1|List one|2|3|true|1|" + tracks, describe(Audio223012_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void saveWritesCurrentPlaylistToPrivateFile() throws Exception {
        Audio223012_PlaylistManager.setCurrentPlaylist(playlist());
        // The FILENAME extra names a file in the app's private files, where read finds it.
        app.startService(start("SAVE").putExtra(EXTRA + "FILENAME", "list.dat"));
        runStartedServices();
        assertEquals(asList("PLAYLIST_SAVED list.dat"), broadcasts());
        assertEquals(PlaylistStatus.SAVED, Audio223012_PlaylistManager.getStatus(app));
        assertEquals(describe(playlist()), describe(read("list.dat")));
    }

    @Test
    public void loadMakesFileTheCurrentPlaylist() throws Exception {
        // 23 h old: still within the default maximum age of 24 h.
        write("list.dat", bytes(playlist(), System.currentTimeMillis() - 23 * HOUR));
        app.startService(load("list.dat"));
        runStartedServices();
        assertEquals(asList("PLAYLIST_LOADED list.dat"), broadcasts());
        // A file loaded within the age limit sets the status to FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio223012_PlaylistManager.getStatus(app));
        assertEquals(describe(playlist()), describe(Audio223012_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void cancelEndsLoadingAndExpanding() throws Exception {
        Playlist current = playlist();
        Audio223012_PlaylistManager.setCurrentPlaylist(current);
        write("other.dat", bytes(new PlaylistExpander("p2", "Other").build(), System.currentTimeMillis()));
        // A CANCEL reaching the main thread while the worker is on its job: the job must not finish.
        Audio223012_PlaylistManager service = Robolectric.buildService(Audio223012_PlaylistManager.class).create().get();
        // onStartCommand on the main thread records the cancel before any job is handled.
        service.onStartCommand(start("CANCEL"), 0, 1);
        // onHandleIntent is the worker's step; it is called directly so the cancel is already set
        // when the load runs.
        service.onHandleIntent(load("other.dat"));
        assertEquals(asList("ERROR CANCELLED_LOADING other.dat"), broadcasts());
        assertFalse(Audio223012_PlaylistManager.isLoadingOrExpanding(app));
        // The same CANCEL also stops the next job, an expand, so one cancel covers both kinds of
        // job.
        service.onHandleIntent(expand());
        assertEquals(asList("ERROR CANCELLED_EXPANDING p1"), broadcasts());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio223012_PlaylistManager.getStatus(app));
        // The current playlist is still the same object, so neither cancelled job replaced it.
        assertEquals(current, Audio223012_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void loadReportsStaleMissingDamagedFileAndNoFileName() throws Exception {
        // 25 h old, past the default 24 h limit, so this file loads as STALE.
        byte[] stale = bytes(playlist(), System.currentTimeMillis() - 25 * HOUR);
        write("stale.dat", stale);
        // Removing the last three bytes leaves a file that fails to read, which is reported as
        // ERROR_LOADING.
        write("damaged.dat", Arrays.copyOf(stale, stale.length - 3));
        for (String name : new String[] {"stale.dat", "missing.dat", "damaged.dat", null}) {
            // All four intents are queued before any of them runs, and the broadcasts below come
            // back in the same order.
            app.startService(load(name));
        }
        runStartedServices();
        // The null name gives a plain ERROR with no FILENAME extra, and none of the four attempts
        // leaves a current playlist.
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE stale.dat", "PLAYLIST_NOT_LOADED NOT_FOUND missing.dat",
                "PLAYLIST_NOT_LOADED ERROR_LOADING damaged.dat", "ERROR ERROR_LOADING"), broadcasts());
        assertNull(Audio223012_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandWithoutPlaylistAndSaveWithoutFileNameReportErrors() throws Exception {
        // With no current playlist, the expand fails with ERROR_EXPANDING.
        app.startService(expand());
        runStartedServices();
        assertEquals(asList("ERROR ERROR_EXPANDING"), broadcasts());
        Audio223012_PlaylistManager.setCurrentPlaylist(playlist());
        // SAVE without a FILENAME fails and stores ERROR_SAVING as the status.
        app.startService(start("SAVE"));
        runStartedServices();
        assertEquals(asList("ERROR ERROR_SAVING"), broadcasts());
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio223012_PlaylistManager.getStatus(app));
    }

    @Test
    public void expandWithSaveAfterExpandingSavesExpandedPlaylist() throws Exception {
        Audio223012_PlaylistManager.setCurrentPlaylist(playlist());
        // SAVE_AFTER_EXPANDING follows the expand with a save to the named file, so two broadcasts
        // come back and the final status is SAVED.
        app.startService(expand().putExtra(EXTRA + "FILENAME", "list.dat").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        runStartedServices();
        assertEquals(asList("PLAYLIST_EXPANDED p1", "PLAYLIST_SAVED list.dat"), broadcasts());
        assertEquals(PlaylistStatus.SAVED, Audio223012_PlaylistManager.getStatus(app));
        // The file holds the expanded playlist, not the one that was set before.
        assertEquals(describe(Audio223012_PlaylistManager.getCurrentPlaylist()), describe(read("list.dat")));
    }

    /** Two tracks and settings that differ from one another and from the defaults. */
    private static Playlist playlist() {
        PlaylistExpander expander = new PlaylistExpander("p1", "List one");
        expander.shuffleMode = 2;
        expander.repeatMode = 3;
        expander.continuousPlay = true;
        expander.startPosition = 1;
        // The second track has an empty description, so empty fields must survive a save and a
        // load.
        return expander.addTracks(new String[] {"http://a.test/1.mp3", "http://a.test/live"}, new String[] {"One", "Two"},
                new String[] {"First", ""}, new String[] {"audio", "stream"}).build();
    }

    private static String describe(Playlist p) {
        StringBuilder s = new StringBuilder(p.id + "|" + p.title + "|" + p.shuffleMode + "|" + p.repeatMode + "|"
                + p.continuousPlay + "|" + p.startPosition + "|");
        for (AudioItem item : p.items) {
            s.append(item.url).append(',').append(item.title).append(',').append(item.description).append(',').append(item.type).append(';');
        }
        return s.toString();
    }

    private Intent start(String action) {
        // An explicit intent for the manager class, with ACTION plus the given suffix as its
        // action.
        return new Intent(app, Audio223012_PlaylistManager.class).setAction(ACTION + action);
    }

    private Intent load(String name) {
        return start("LOAD").putExtra(EXTRA + "FILENAME", name);
    }

    private Intent expand() {
        // EXPAND gets the four resource array ids the items are built from; entries at the same
        // index make one track.
        return start("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.audio223012_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.audio223012_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audio223012_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audio223012_types);
    }

    /** The broadcasts sent since the last call, as "ACTION STATUS FILENAME PLAYLIST_ID" with the extras present. */
    private List<String> broadcasts() {
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            StringBuilder s = new StringBuilder(intent.getAction().substring(BROADCAST.length()));
            for (String extra : new String[] {"STATUS", "FILENAME", "PLAYLIST_ID"}) {
                // Extras are added in this fixed order and only when present, for example
                // "PLAYLIST_NOT_LOADED STALE stale.dat".
                if (intent.hasExtra(EXTRA + extra)) {
                    s.append(' ').append(intent.getStringExtra(EXTRA + extra));
                }
            }
            sent.add(s.toString());
        }
        // Cleared so the next call returns only broadcasts sent after this one.
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    /** A playlist file as PlaylistFile writes it, with the given time of writing. */
    private static byte[] bytes(Playlist playlist, long timestampMillis) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PlaylistFile(playlist).write(new DataOutputStream(out));
        byte[] bytes = out.toByteArray();
        // putLong at index 0 writes eight big-endian bytes, as DataOutputStream does, replacing
        // the time stored at the start of the file with the chosen one.
        ByteBuffer.wrap(bytes).putLong(0, timestampMillis);
        return bytes;
    }

    private void write(String name, byte[] bytes) throws IOException {
        // Mode 0 is MODE_PRIVATE; the file goes into the app's files directory, where the manager
        // opens it by name.
        try (OutputStream out = app.openFileOutput(name, 0)) {
            out.write(bytes);
        }
    }

    private Playlist read(String name) throws IOException {
        PlaylistFile file = new PlaylistFile();
        file.read(app, name);
        // Builds a Playlist from what was read, so it can be compared through describe.
        return new Playlist(file, app);
    }
}
