/*
 * Handles the outcome of a track info request for one item. Title and description always come from
 * the item. Artist, album and year come from the TrackInfo, or are empty when it is null. Unlike
 * the refresh task, this prepares the dialog only after the fields are set and the showing flag is
 * raised.
 */
package com.obtano.harishverma;

/**
 * Closes the progress dialog and then shows the track info dialog for one item.
 */
final class Audio314059TrackInfoListener implements TrackInfoListener {
	
    final Audio314059 activity;
    final AudioItem item;
	
    Audio314059TrackInfoListener(Audio314059 activity, AudioItem item) {
    	this.activity = activity;
    	this.item = item;
    }
    
	
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(Audio314059.DIALOG_GETTING_TRACK_INFO);
        Audio314059.finishTrackInfoRequest(this.activity);
        this.activity.trackTitle = this.item.title;
        // A null result leaves only the item's own title and description, the same as the refresh
        // task shows.
        if(null != trackInfo) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        // The shoutcast field is cleared on both paths.
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        Audio314059.updateTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        Audio314059.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(Audio314059.DIALOG_TRACK_INFO);
    }

}
