/*
 * Has no behaviour of its own: the private constructor prevents instances, and the class only
 * gives the stream-info lookup's LoadListener callback a name.
 */
package com.obtano.harishverma;

/**
 * Holds the listener of the helper form of the stream-info lookup
 * (Audio3140xxLoadListener): a status page read into StreamMetadata, or an error.
 */
final class HtmlInfoTask
{
    private HtmlInfoTask()
    {
    }

    /**
     * onLoaded gets the stream's status; onError gets the stream's uri and a negative code.
     */
    interface LoadListener
    {
        void onLoaded(StreamMetadata metadata);

        void onError(String uri, int code);
    }
}
