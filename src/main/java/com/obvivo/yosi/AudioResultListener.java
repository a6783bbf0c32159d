/*
 * Binds an Audio223012 activity to one audio item and forwards status-task results for that item
 * back to the activity.
 */
package com.obvivo.yosi;

/**
 * Forwards the results for an audio item to its Audio223012 activity.
 *
 */
final class AudioResultListener implements ShoutcastStatusTask.Listener {
	AudioResultListener(Audio223012 owner, AudioItem itemToView) {
		this.owner = owner;
		this.audioItem = itemToView;
	}
	  
	@Override
	public final void onResult(TrackResult result) {
		owner.showTrackInfo(audioItem, result);
	}
	  
	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 store the returned HTML on the owner; other codes are ignored.
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
	
	final Audio223012 owner;
	final AudioItem audioItem;
}
