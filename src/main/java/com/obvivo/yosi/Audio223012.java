/*
 * Shows this screen's playlist as a list of titles and, on a tap, a dialog with the tapped track's
 * info. At creation it registers a receiver and asks the playlist service to load the saved
 * playlist. A not-loaded answer makes it start an expand of the track resource arrays, and a
 * loaded or expanded answer fills the list from the service's current playlist. A tap shows
 * progress dialog 3, then fetches info in a way chosen by the item's type. For a shoutcast item,
 * showTrackInfo fills the shared info view, swaps dialog 3 for dialog 2 and turns the list off
 * until that dialog is dismissed.
 */
package com.obvivo.yosi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The audio screen: lists the playlist's tracks and shows a tapped track's info. */
public class Audio223012 extends ActionBarListActivity {

    /** The private file the playlist service saves this screen's playlist in. */
    private static final String PLAYLIST_FILENAME = "com.obvivo.yosi.Audio223012.playlist";

    /**
     * These are the values of the six info rows; an empty value hides its row, and
     * resetTrackInfoState sets all of them back to empty before each fill.
     */
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoYear = "";
    String trackInfoShoutcast = "";
    String trackInfoDescription = "";
    /** True while dialog 2 shows; the list takes no taps meanwhile. */
    boolean showingTrackInfo;
    /** The last shoutcast status page that could not be read. */
    String lastBadHtml;

    private ListView listView;
    /** Made once and shown by dialog 2, so its fields can be filled before the dialog exists. */
    private View trackInfoView;

    /**
     * Hears the three actions of the filter set up in onCreate: NOT_LOADED starts an expand, and
     * the other two, LOADED and EXPANDED, both mean the current playlist is ready to list.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.obvivo.yosi.Audio223012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intent.getAction())) {
                // Nothing saved, or too old: expand the tracks of the resources and save them.
                Audio223012_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(
                        "Audio223012", getString(R.string.audio223012_playlist_title)).build());
                // The expander above gets no tracks, so the playlist just set is empty and holds
                // only this screen's id and title; the service does the expanding.
                Intent expandIntent = new Intent(Audio223012.this, Audio223012_PlaylistManager.class);
                expandIntent.setAction("com.obvivo.yosi.Audio223012.PlaylistManager.action.EXPAND");
                // Resource ids of four arrays that hold the same tracks in the same order, giving
                // one file, title, description and type per track.
                expandIntent.putExtra("com.obvivo.yosi.PlaylistManager.extra.FILES_RES_ID", R.array.audio223012_files);
                expandIntent.putExtra("com.obvivo.yosi.PlaylistManager.extra.TITLES_RES_ID", R.array.audio223012_titles);
                expandIntent.putExtra("com.obvivo.yosi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.audio223012_descriptions);
                expandIntent.putExtra("com.obvivo.yosi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.audio223012_types);
                // This is the same file that the LOAD in onCreate reads, and SAVE_AFTER_EXPANDING
                // asks that the expanded playlist be written to it.
                expandIntent.putExtra("com.obvivo.yosi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                expandIntent.putExtra("com.obvivo.yosi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
                startService(expandIntent);
            }
            else {
                showPlaylist();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio223012);
        listView = findViewById(R.id.audio223012_list);
        listView.setOnItemClickListener(this);
        // Inflated once with no parent; showTrackInfoRow writes into this view, and dialog 2 shows
        // the same instance every time.
        trackInfoView = getLayoutInflater().inflate(R.layout.audio223012_track_info, null);

        IntentFilter filter = new IntentFilter("com.obvivo.yosi.Audio223012.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.obvivo.yosi.Audio223012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.obvivo.yosi.Audio223012.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Apps targeting API 34 must say that the receiver hears only the app's own broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The receiver is registered before the LOAD below is started, so an answer that comes
            // at once cannot be missed.
            registerReceiver(playlistReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(playlistReceiver, filter);
        }

        Intent loadIntent = new Intent(this, Audio223012_PlaylistManager.class);
        loadIntent.setAction("com.obvivo.yosi.Audio223012.PlaylistManager.action.LOAD");
        loadIntent.putExtra("com.obvivo.yosi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        startService(loadIntent);
    }

    @Override
    protected void onDestroy() {
        // A cancel is sent only while the service is still loading or expanding; otherwise there
        // is nothing pending to stop.
        if (Audio223012_PlaylistManager.isLoadingOrExpanding(this)) {
            Intent cancelIntent = new Intent(this, Audio223012_PlaylistManager.class);
            cancelIntent.setAction("com.obvivo.yosi.Audio223012.PlaylistManager.action.CANCEL");
            startService(cancelIntent);
        }
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * Rows are the item titles in playlist order, so a row's position is the index of its item in
     * the current playlist, which onItemClick relies on.
     */
    private void showPlaylist() {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : Audio223012_PlaylistManager.getCurrentPlaylist().items) {
            titles.add(item.title);
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = Audio223012_PlaylistManager.getCurrentPlaylist().items.get(position);
        // The progress dialog shows for every type; showTrackInfo removes it before it shows
        // dialog 2.
        showDialog(3);
        // The constant is the receiver of equals, so a null type does not throw and falls to the
        // last branch.
        if ("shoutcast".equals(item.type)) {
            new ShoutcastStatusTask(this, new AudioResultListener(this, item)).execute(item.url);
        }
        else if ("stream".equals(item.type)) {
            // A stream has no metadata to read: its own title and description are all there is.
            new ShowTrackInfoTask(this, item).run();
        }
        else {
            TrackInfo.load(item.url, new TrackInfoLoadedListener(this, item));
        }
    }

    /**
     * With the managed dialog calls, this runs only the first time an id is shown. Dialog 2 is
     * then kept and shown again, while removeDialog(3) makes the next showDialog(3) build a fresh
     * progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            return progressDialog;
        }
        if (id == 2) {
            AlertDialog trackInfoDialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // However dialog 2 is closed, whether by OK, back or a tap outside, the list is turned
            // on again.
            trackInfoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    showingTrackInfo = false;
                    updateTrackInfoUi();
                }
            });
            return trackInfoDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Clears every row value so nothing from a track shown earlier stays in the dialog, and marks
     * the dialog as not showing.
     */
    void resetTrackInfoState() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        showingTrackInfo = false;
    }

    /**
     * Writes all six rows from the fields and hides the empty ones, so it must run after the
     * fields are set.
     */
    void refreshTrackInfoViews() {
        showTrackInfoRow(R.id.track_info_title, R.string.track_info_title, trackInfoTitle);
        showTrackInfoRow(R.id.track_info_artist, R.string.track_info_artist, trackInfoArtist);
        showTrackInfoRow(R.id.track_info_album, R.string.track_info_album, trackInfoAlbum);
        showTrackInfoRow(R.id.track_info_year, R.string.track_info_year, trackInfoYear);
        showTrackInfoRow(R.id.track_info_now_playing, R.string.track_info_now_playing, trackInfoShoutcast);
        showTrackInfoRow(R.id.track_info_description, R.string.track_info_description, trackInfoDescription);
    }

    private void showTrackInfoRow(int viewId, int labelId, String value) {
        TextView row = trackInfoView.findViewById(viewId);
        // The label resource is a format string that takes the value as its argument.
        row.setText(getString(labelId, value));
        // For a shoutcast item, artist, album and year stay empty after the reset, so only the
        // title, now-playing and description rows show.
        row.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
    }

    void updateTrackInfoUi() {
        // The list takes taps only while no info dialog is up.
        listView.setEnabled(!showingTrackInfo);
    }

    /** Shows a shoutcast item's info, with what its server says is playing now. */
    void showTrackInfo(AudioItem item, TrackResult result) {
        // The steps run in order: reset, fill, refresh the views, set the flag and turn off the
        // list, then swap the dialogs. This way dialog 2 opens with the new rows and no second tap
        // can start meanwhile.
        resetTrackInfoState();
        trackInfoTitle = item.title;
        trackInfoShoutcast = result.songTitle;
        trackInfoDescription = item.description;
        refreshTrackInfoViews();
        showingTrackInfo = true;
        updateTrackInfoUi();
        removeDialog(3);
        showDialog(2);
    }
}
