/*
 * Receives track metadata, which may be null, and shows it: closes dialog 3, takes title and
 * description from the item and artist, album and year from the metadata or empty strings, then
 * refreshes the views and opens dialog 2.
 */
package com.dorvavex.umarsanyi;

final class TrackInfoMetadataCallback implements MetadataCallback {

	final Audio455104 activity;
	final AudioItem item;

   TrackInfoMetadataCallback(Audio455104 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      this.activity.removeDialog(3);
      this.activity.clearPendingTrackInfo();
      this.activity.trackTitle = this.item.title;
      if(metadata != null) {
         this.activity.trackArtist = metadata.artist;
         this.activity.trackAlbum = metadata.album;
         this.activity.trackYear = metadata.year;
      } else {
         this.activity.trackArtist = "";
         this.activity.trackAlbum = "";
         this.activity.trackYear = "";
      }

      this.activity.trackShoutcast = "";
      this.activity.trackDescription = this.item.description;
      this.activity.updateTrackInfoViews();
      this.activity.showingTrackInfo = true;
      // Unlike ShowTrackInfoRunnable, this resets the view after updateTrackInfoViews rather than
      // before it.
      this.activity.resetTrackInfoView();
      this.activity.showDialog(2);
   }
}
