package com.obtano.harishverma;

/**
 * Passes HtmlInfoTask results for one AudioItem to its Audio314059 activity.
 */
final class Audio314059LoadListener implements HtmlInfoTask.LoadListener {

    final Audio314059 activity;
    final AudioItem item;
    
    Audio314059LoadListener(Audio314059 activity, AudioItem item) {
    	this.activity = activity;
    	this.item = item;
    }
    
    @Override
    public final void onLoaded(StreamMetadata s) {
        Audio314059.onTrackDataLoaded(this.activity, this.item, s);
    }

    @Override
    public final void onError(String s, int i) {    
        // Only the codes -3 and -1 keep the returned text
        if(-3 == i || -1 == i) this.activity.lastBadHtml = s;
    }

}
