/*
 * Fills the owner's track-info fields from a loaded result and the bound audio item, then
 * refreshes the views and shows the dialog.
 */
package com.obvivo.yosi;

/**
 * Listens for the completion of a track-info request.
 *
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
    TrackInfoLoadedListener(Audio223012 owner, AudioItem item) {
        this.owner = owner;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.trackInfoTitle = audioItem.title;
        // A null result leaves artist, album and year as empty strings instead of null.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast text is always blank; title and description always come from the item.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.refreshTrackInfoViews();
        // The flag is set before updateTrackInfoUi and showDialog run.
        owner.showingTrackInfo = true;
        owner.updateTrackInfoUi();
        owner.showDialog(2);
    }

    private Audio223012 owner;
    private AudioItem audioItem;
}
