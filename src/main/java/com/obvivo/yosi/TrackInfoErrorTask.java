package com.obvivo.yosi;

import android.widget.Toast;

/**
 * Displays a message when no track info can be found.
 *
 */
final class TrackInfoErrorTask implements Runnable {
    TrackInfoErrorTask(Audio223012 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and only a long toast follows; no info dialog is opened.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private Audio223012 owner;
}
