/*
 * Runnable bound to one activity and one item. It closes the progress dialog, ends the pending
 * request, and prepares the dialog before filling the track fields. It then refreshes the info and
 * shows the track info dialog.
 */
package com.obtano.harishverma;

/**
 * Shows the track info dialog with only the item's title and description. All other track fields are cleared.
 */
final class Audio314059RefreshTask implements Runnable {
	
    final Audio314059 activity;
    final AudioItem item;
    
    Audio314059RefreshTask(Audio314059 activity, AudioItem item) {
    	this.activity = activity;
    	this.item = item;
    }
    
	
    @Override
    public final void run() {
        this.activity.removeDialog(Audio314059.DIALOG_GETTING_TRACK_INFO);
        Audio314059.finishTrackInfoRequest(this.activity);
        Audio314059.prepareTrackInfoDialog(this.activity);
        // All six track fields are written before updateTrackInfo and showDialog run, so none
        // keeps a value from an earlier item.
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        Audio314059.updateTrackInfo(this.activity);
        // The flag is set before the dialog is shown.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio314059.DIALOG_TRACK_INFO);
    }

}
