/*
 * Receives the result of a stream info load for one AudioItem. A loaded ShoutcastInfo goes to
 * access$3100 with the activity and item, and a failure may store its message on the activity.
 */
package com.mivorio.dev609878.app582424;

final class Audio623153ShoutcastLoadListener
    implements ShoutcastInfoTask.LoadListener
{
    final Audio623153 audio;
    final AudioItem item;

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 record the message for later display. All other codes are ignored.
        if (code == -3 || code == -1)
        {
            audio.streamErrorMessage = message;
            return;
        } else
        {
            return;
        }
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo)
    {
        Audio623153.access$3100(audio, item, shoutcastinfo);
    }

    /**
     * Binds the listener to the activity and the item whose info it passes on.
     */
    Audio623153ShoutcastLoadListener(Audio623153 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }
}
