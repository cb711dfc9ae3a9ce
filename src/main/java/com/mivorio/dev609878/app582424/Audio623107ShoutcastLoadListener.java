/*
 * Links a ShoutcastInfoTask request to one Audio623107. onLoaded passes the activity, the item and
 * the info to the static access$3100. onError can keep the failure text in streamErrorMessage.
 * Both fields are final and are set once in the constructor.
 */
package com.mivorio.dev609878.app582424;

/**
 * Listener for stream info on one AudioItem, holding the activity and item it was created with.
 */
final class Audio623107ShoutcastLoadListener implements com.mivorio.dev609878.app582424.ShoutcastInfoTask.LoadListener {

    Audio623107ShoutcastLoadListener(com.mivorio.dev609878.app582424.Audio623107 activity, com.mivorio.dev609878.app582424.AudioItem item)
    {
        this.activity = activity;
        this.item = item;
        return;
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 keep their message. Every other code is dropped silently.
        if ((code == -3) || (code == -1)) {
            // This replaces any earlier message, and no path in this class clears it.
            this.activity.streamErrorMessage = message;
        }
        return;
    }

    @Override
    public final void onLoaded(com.mivorio.dev609878.app582424.ShoutcastInfo info)
    {
        // The item comes from the constructor, so every result is shown against the item this
        // listener was created for.
        com.mivorio.dev609878.app582424.Audio623107.access$3100(this.activity, this.item, info);
        return;
    }

    final com.mivorio.dev609878.app582424.AudioItem item;

    final com.mivorio.dev609878.app582424.Audio623107 activity;
}
