/*
 * Carries a Shoutcast lookup for one item back to an Audio623164 activity. A loaded result goes
 * with the item to showTrackInfo. On ERROR_BAD_PAGE or ERROR_HTTP the error text is stored in
 * lastBadShoutcastUrl, and other codes are ignored.
 */
package com.mivorio.dev609878.app582424;

final class Audio623164ShoutcastLoadListener
    implements ShoutcastInfoTask.LoadListener
{

    final Audio623164 outer;
    final AudioItem item;

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo)
    {
        outer.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String text, int errorCode)
    {
        if (errorCode == ShoutcastInfoTask.ERROR_BAD_PAGE || errorCode == ShoutcastInfoTask.ERROR_HTTP)
        {
            outer.lastBadShoutcastUrl = text;
        }
    }

    Audio623164ShoutcastLoadListener(Audio623164 audio623164, AudioItem audioitem)
    {
        outer = audio623164;
        item = audioitem;
    }
}
