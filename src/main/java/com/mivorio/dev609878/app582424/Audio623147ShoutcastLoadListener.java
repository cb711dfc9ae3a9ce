/*
 * Hands a loaded ShoutcastInfo for one AudioItem to Audio623147.showTrackInfo, and on two error
 * codes records the reported file name on the activity.
 */
package com.mivorio.dev609878.app582424;

final class Audio623147ShoutcastLoadListener implements ShoutcastInfoTask.LoadListener {
    final Audio623147 activity;
    final AudioItem item;

    Audio623147ShoutcastLoadListener(Audio623147 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(ShoutcastInfo info)
    {
        Audio623147.showTrackInfo(this.activity, item, info);
    }

    @Override
    public final void onError(String fileName, int failReason)
    {
        // Other codes, -2 for one, leave failedFileName unchanged.
        if (failReason == -3 ||
                failReason == -1)
        {
            this.activity.failedFileName = fileName;
        }
    }
}
