package com.obvivo.yosi;

/**
 * Shows the track info dialog with the audio item's own title and description.
 *
 */
final class ShowTrackInfoTask implements Runnable {
    ShowTrackInfoTask(Audio223012 owner, AudioItem item) {
        this.owner = owner;
        this.audioItem = item;
    }

    /**
     * Shows dialog 2 with only the item's own title and description; all other fields are emptied.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.refreshTrackInfoViews();
        // As in TrackInfoLoadedListener, the UI update follows showingTrackInfo, so the list takes
        // no taps while the info shows.
        owner.showingTrackInfo = true;
        owner.updateTrackInfoUi();
        owner.showDialog(2);
    }

    private Audio223012 owner;
    private AudioItem audioItem;
}
