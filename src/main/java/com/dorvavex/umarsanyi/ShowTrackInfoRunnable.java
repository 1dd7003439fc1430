/*
 * Shows track info for an item that has only a title and description: it closes dialog 3, clears
 * pending info, blanks the artist, album, year and shoutcast fields, refreshes the views and opens
 * dialog 2.
 */
package com.dorvavex.umarsanyi;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio455104 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio455104 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.clearPendingTrackInfo();
		this.activity.resetTrackInfoView();
		this.activity.trackTitle = this.item.title;
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackYear = "";
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
