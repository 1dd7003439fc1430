/*
 * Runs on the UI thread after fetching track info fails: it closes dialog 3 and shows a long error
 * toast.
 */
package com.dorvavex.umarsanyi;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {

	final Audio455104 activity;

	ShowTrackInfoErrorRunnable(Audio455104 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
