/*
 * Listener for one AudioItem's Shoutcast lookup. Metadata goes to the activity through access$3100
 * together with the item, and some errors are kept in errorMessage.
 */
package com.mivorio.dev609878.app582424;

final class Audio623123ShoutcastLoadListener
    implements ShoutcastInfoLoader.LoadListener
{

    @Override
    public final void onMetadata(ShoutcastInfo metadata)
    {
        // The item captured at construction is passed along, so the metadata stays tied to the
        // item it was requested for.
        Audio623123.access$3100(outer, item, metadata);
    }

    @Override
    public final void onError(String error, int errorCode)
    {
        // Only error codes -3 and -1 are recorded in errorMessage. Any other code is dropped
        // without effect.
        if (errorCode == -3 || errorCode == -1)
            outer.errorMessage = error;
    }

    Audio623123ShoutcastLoadListener(Audio623123 audio623123_this, AudioItem audioitem)
    {
        outer = audio623123_this;
        item = audioitem;
    }

    final Audio623123 outer;
    final AudioItem item;
}
