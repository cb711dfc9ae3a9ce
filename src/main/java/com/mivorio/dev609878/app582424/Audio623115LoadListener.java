/*
 * Passes the results of a ShoutcastInfoTask for one AudioItem to an Audio623115 activity. A loaded
 * ShoutcastInfo goes, with the item, to Audio623115.access$3100. Error messages are kept in
 * streamErrorMessage.
 */
package com.mivorio.dev609878.app582424;

final class Audio623115LoadListener implements ShoutcastInfoTask.LoadListener {
    final Audio623115 activity;
    final AudioItem item;

    Audio623115LoadListener(Audio623115 audio623115, AudioItem audioitem) {
        activity = audio623115;
        item = audioitem;
    }

    @Override
    public final void onError(String message, int code) {
        // Only the codes -3 and -1 keep their message
        if(code == -3 || code == -1)
            activity.streamErrorMessage = message;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo) {
        Audio623115.access$3100(activity, item, shoutcastinfo);
    }
}
