package com.obtano.harishverma;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast saying that track info is unavailable.
 */
final class Audio314059ErrorTask implements Runnable {
	
    final Audio314059 activity;
    
    Audio314059ErrorTask(Audio314059 activity) {
    	this.activity = activity;
    }

    
    @Override
    public final void run() {
        this.activity.removeDialog(Audio314059.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
