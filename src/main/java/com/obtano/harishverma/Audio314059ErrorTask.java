package com.obtano.harishverma;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast (duration 1) saying that track info is unavailable.
 */
final class Audio314059ErrorTask implements Runnable {
	
    final Audio314059 activity;
    
    Audio314059ErrorTask(Audio314059 activity) {
    	this.activity = activity;
    }

    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

}
