package com.obtano.harishverma;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast saying that track info is unavailable.
 */
final class Audio314038ErrorTask implements Runnable {
	
    final Audio314038 activity;
    
    Audio314038ErrorTask(Audio314038 activity) {
    	this.activity = activity;
    }

    
    @Override
    public final void run() {
        this.activity.removeDialog(Audio314038.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
