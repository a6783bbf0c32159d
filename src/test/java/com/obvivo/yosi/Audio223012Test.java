package com.obvivo.yosi;

import static android.os.Looper.getMainLooper;
import static com.obvivo.yosi.StartAudioScreen.runStartedServices;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio223012Test {

    /**
     * Prefix of the manager's actions and broadcasts; broadcasts are compared with this prefix
     * plus "broadcast." removed.
     */
    private static final String MANAGER = "com.obvivo.yosi.Audio223012.PlaylistManager.";
    /**
     * Row titles that the resource arrays give, in list order; in the tests below row 1 is a
     * stream and row 2 an audio file.
     */
    private static final List<String> ARRAY_TITLES = asList("Example Radio", "Example Live", "Morning");

    private final Application app = RuntimeEnvironment.getApplication();
    private Audio223012 screen;
    private ListView list;
    private HttpServer server;
    /**
     * The server's handler thread reads this field, hence volatile; a test may change it between
     * taps to change the next reply.
     */
    private volatile String page;

    @Before
    public void runAsyncTasksInPlace() {
        // Background work runs synchronously on the thread that executes the task; only
        // onPostExecute is still posted, and the idle in tap delivers it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Puts back the default executor so the in-place one doesn't carry into other test
        // classes; a server that was started is stopped to free its port.
        ShadowPausedAsyncTask.reset();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void firstOpeningExpandsAndSavesArrayTracksAndOpeningAgainListsSavedPlaylist() throws Exception {
        ActivityController<Audio223012> first = Robolectric.buildActivity(Audio223012.class).setup();
        // Runs the service intents the screen started; with no saved playlist yet, these expand
        // the resource arrays and save the result.
        runStartedServices();
        assertEquals(ARRAY_TITLES, titles(first.get()));
        first.pause().stop().destroy();

        // A new activity finds the file the first one saved and loads it instead of expanding
        // again.
        Audio223012 again = Robolectric.buildActivity(Audio223012.class).setup().get();
        runStartedServices();
        assertEquals(ARRAY_TITLES, titles(again));
        List<String> broadcasts = new ArrayList<>();
        // Broadcasts are never cleared here, so the list covers both openings: not-loaded,
        // expanded and saved from the first, loaded from the second.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            broadcasts.add(sent.getAction().replace(MANAGER + "broadcast.", ""));
        }
        assertEquals(asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts);
    }

    @Test
    public void closingWhileLoadingCancels() {
        ActivityController<Audio223012> controller = Robolectric.buildActivity(Audio223012.class).setup();
        // The service's worker has begun the LOAD: it persists LOADING first (Audio223012_PlaylistManager.setStatus).
        app.getSharedPreferences(Audio223012_PlaylistManager.PLAYLIST_PREFERENCES_KEY, Context.MODE_PRIVATE).edit()
                .putString(Audio223012_PlaylistManager.PLAYLIST_STATUS_PREFERENCE_KEY, "LOADING").commit();
        // Because runStartedServices was not called, the started intents wait in order: the LOAD
        // from opening, then the CANCEL that destroy sends because the saved status reads LOADING.
        controller.pause().stop().destroy();
        assertEquals(MANAGER + "action.LOAD", shadowOf(app).getNextStartedService().getAction());
        assertEquals(MANAGER + "action.CANCEL", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void audioFileRowShowsReadMetadataOrEmptyFieldsWhenUnreadable() throws Exception {
        // The shadow matches on address and header map, so this must equal the URL and empty map
        // that TrackInfo.load passes.
        DataSource morning = DataSource.toDataSource("http://media.example.com/audio/morning.mp3", new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(morning, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Band");
        ShadowMediaMetadataRetriever.addMetadata(morning, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(morning, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        open();
        // Row 2 is an audio file, so its metadata is read and each field shows with its label.
        tap(2);
        assertTrackInfo("Title: Morning", "Artist: Some Band", "Album: Dawn", "Year: 1999", "", "An audio file");

        // Dismissed first, because while the dialog is up the list is disabled, as the last test
        // checks.
        ShadowDialog.getLatestDialog().dismiss();
        // setDataSource now throws IllegalArgumentException, a RuntimeException, so TrackInfo.load
        // gives null and only the title and description rows stay visible.
        ShadowMediaMetadataRetriever.addException(morning, new IllegalArgumentException("unreadable"));
        tap(2);
        assertTrackInfo("Title: Morning", "", "", "", "", "An audio file");
    }

    @Test
    public void streamRowShowsOnlyItsOwnTitleAndDescription() throws Exception {
        // Were the stream's address read, these would show.
        DataSource live = DataSource.toDataSource("http://live.example.com/stream.mp3", new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(live, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Band");
        open();
        tap(1);
        assertTrackInfo("Title: Example Live", "", "", "", "", "A live stream");
    }

    @Test
    public void shoutcastRowShowsSongTitleFromStatusPageAsNowPlaying() throws Exception {
        open();
        // The body is split on commas, and everything after the sixth comma, later commas
        // included, becomes the song title, as the expected Now playing row shows.
        playLocalRadio("<html><body>3,1,10,100,2,128,Band - Song, Live</body></html>");
        // Row 0 now gets its answer from the one-track playlist that playLocalRadio set, as the
        // Local Radio title shows.
        tap(0);
        assertTrackInfo("Title: Local Radio", "", "", "", "Now playing: Band - Song, Live", "A local station");
    }

    @Test
    public void shoutcastStatusPageWithoutBodyOrFieldsOrAnswerShowsToast() throws Exception {
        open();
        // The page starts out null and is set before each tap, since the handler reads it only
        // when a tap sends a request.
        playLocalRadio(null);
        String[] badPages = {"<html><head></head></html>", "<html><body>3,1,10,100,2,128</body></html>"};
        for (int i = 0; i < badPages.length; i++) {
            page = badPages[i];
            tap(0);
            // The screen keeps the page it could not use, which shows which reply was rejected:
            // first one with no body element, then one with six fields and no title.
            assertEquals(page, screen.lastBadHtml);
            assertToastOnly(i + 1);
        }
        // With the server gone the request itself fails, and that ends in the same toast, the
        // third one.
        server.stop(0);
        server = null;
        tap(0);
        assertToastOnly(3);
    }

    @Test
    public void dismissingTrackInfoLetsListTakeTapsAgain() throws Exception {
        open();
        tap(1);
        // The list stays disabled while the track info dialog is up, so a second tap can't open
        // another one.
        assertFalse(list.isEnabled());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idled so that work the dismissal queued on the main thread runs before the list is
        // checked.
        shadowOf(getMainLooper()).idle();
        assertTrue(list.isEnabled());
    }

    private void open() throws ClassNotFoundException {
        screen = Robolectric.buildActivity(Audio223012.class).setup().get();
        // Lets the manager service expand the arrays, so the list has its three rows before any
        // tap.
        runStartedServices();
        list = screen.findViewById(R.id.audio223012_list);
        assertEquals(ARRAY_TITLES, titles(screen));
    }

    private static List<String> titles(Audio223012 activity) {
        ListView rows = activity.findViewById(R.id.audio223012_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            // The adapter's items are the row titles themselves.
            titles.add((String) rows.getItemAtPosition(i));
        }
        return titles;
    }

    private void tap(int position) {
        shadowOf(list).performItemClick(position);
        // Delivers work posted to the main thread, such as the task's onPostExecute, so the dialog
        // or toast is up when this returns.
        shadowOf(getMainLooper()).idle();
    }

    /** Serves the status page on 127.0.0.1 and makes the screen's one row a shoutcast stream there. */
    private void playLocalRadio(String statusPage) throws Exception {
        page = statusPage;
        // Port 0 lets the system choose a free port, which is read back below to build the
        // address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // Only /7.html is served, the status page the screen requests for a shoutcast row; its
        // body is read from page on each request.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Audio223012_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio223012", "Audio")
                .addTracks(new String[] {url}, new String[] {"Local Radio"}, new String[] {"A local station"},
                        new String[] {"shoutcast"})
                .build());
    }

    private static void assertTrackInfo(String... rows) {
        // If the latest dialog were a ProgressDialog, the info dialog would never have replaced
        // the progress one.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        int[] ids = {R.id.track_info_title, R.id.track_info_artist, R.id.track_info_album, R.id.track_info_year,
                R.id.track_info_now_playing, R.id.track_info_description};
        for (int i = 0; i < ids.length; i++) {
            TextView row = ShadowDialog.getLatestDialog().findViewById(ids[i]);
            // A hidden row reads as an empty string, so an empty expected string means the row
            // must not be visible.
            assertEquals(rows[i], row.getVisibility() == View.VISIBLE ? row.getText().toString() : "");
        }
    }

    /** The error toast shows and no track info opens after dialog 3. */
    private static void assertToastOnly(int toasts) {
        // The toast count builds up over the test, so the expected number is the running total.
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }
}
