package com.dorvavex.umarsanyi;

final class TrackInfoDownloadListener implements DownloadListener.Callback {

	final Audio455104 activity;
	final AudioItem item;

   TrackInfoDownloadListener(Audio455104 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(TrackResult result) {
      this.activity.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String response, int errorCode) {
      // Only error codes -3 and -1 keep the response in lastBadHtml; every error closes the
      // progress dialog and shows a message.
      switch(errorCode) {
      case -3:
      case -1:
         this.activity.lastBadHtml = response;
      }
      this.activity.runOnUiThread(new ShowTrackInfoErrorRunnable(this.activity));
   }
}
