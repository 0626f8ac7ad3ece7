/*
 * Forwards HtmlInfoTask results for one audio item to Audio314059. Loaded metadata goes to
 * onTrackDataLoaded together with the activity and item. On an error, the uri argument may be
 * stored in the activity's lastBadHtml field.
 */
package com.obtano.harishverma;

final class Audio314059LoadListener implements HtmlInfoTask.LoadListener {

    final Audio314059 activity;
    final AudioItem item;
    
    Audio314059LoadListener(Audio314059 activity, AudioItem item) {
    	this.activity = activity;
    	this.item = item;
    }
    
    @Override
    public final void onLoaded(StreamMetadata metadata) {
        Audio314059.onTrackDataLoaded(this.activity, this.item, metadata);
    }

    @Override
    public final void onError(String uri, int code) {    
        // Only the codes -3 and -1 keep the returned text
        if(-3 == code || -1 == code) this.activity.lastBadHtml = uri;
    }

}
