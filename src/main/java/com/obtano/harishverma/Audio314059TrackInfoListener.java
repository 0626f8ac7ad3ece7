package com.obtano.harishverma;

/**
 * Closes dialog 3 and then shows track-info dialog 2 for one item.
 */
final class Audio314059TrackInfoListener implements TrackInfoListener {
	
    final Audio314059 activity;
    final AudioItem item;
	
    Audio314059TrackInfoListener(Audio314059 activity, AudioItem item) {
    	this.activity = activity;
    	this.item = item;
    }
    
	
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.activity.removeDialog(3);
        Audio314059.finishTrackInfoRequest(this.activity);
        this.activity.trackTitle = this.item.title;
        // A null result clears artist, album and year to empty, so no values from an earlier track
        // are shown.
        if(null != trackinfo) {
            this.activity.trackArtist = trackinfo.artist;
            this.activity.trackAlbum = trackinfo.album;
            this.activity.trackYear = trackinfo.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        Audio314059.updateTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        Audio314059.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }

}
