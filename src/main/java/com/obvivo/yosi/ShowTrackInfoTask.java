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
        // Unlike TrackInfoLoadedListener, the UI update runs before the fields are filled and
        // before showingTrackInfo is set.
        owner.updateTrackInfoUi();
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private Audio223012 owner;
    private AudioItem audioItem;
}
