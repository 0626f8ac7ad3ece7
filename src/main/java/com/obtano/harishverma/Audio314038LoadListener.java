/*
 * Forwards HtmlInfoTask results for one audio item to Audio314038. Loaded metadata goes to
 * onTrackDataLoaded together with the activity and item. On an error, the uri argument may be
 * stored in the activity's lastBadHtml field.
 */
package com.obtano.harishverma;

final class Audio314038LoadListener implements HtmlInfoTask.LoadListener {

    final Audio314038 activity;
    final AudioItem item;
    
    Audio314038LoadListener(Audio314038 activity, AudioItem item) {
    	this.activity = activity;
    	this.item = item;
    }
    
    @Override
    public final void onLoaded(StreamMetadata metadata) {
        Audio314038.onTrackDataLoaded(this.activity, this.item, metadata);
    }

    @Override
    public final void onError(String uri, int code) {    
        // Only the codes -3 and -1 keep the returned text
        if(-3 == code || -1 == code) this.activity.lastBadHtml = uri;
    }

}
