/*
 * Listener for one AudioItem's Shoutcast lookup. A loaded result goes with the item to
 * access$3100, and an error may record its file name in errorFileName.
 */
package com.mivorio.dev609878.app582424;

final class Audio623128ShoutcastLoadListener
implements ShoutcastInfoTask.LoadListener {
    final /* synthetic */AudioItem val$item;
    final /* synthetic */Audio623128 this$0;

    Audio623128ShoutcastLoadListener(Audio623128 audio623128, AudioItem audioItem) {
        this.this$0 = audio623128;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo streamInfo) {
        // The item bound at construction is passed with the result, which ties the info to the
        // item it was requested for.
        Audio623128.access$3100(this.this$0, this.val$item, streamInfo);
    }

    /**
     * Code -1 falls through into -3, so both record the file name. Other codes are ignored.
     */
    @Override
    public final void onError(String fileName, int error) {
        switch (error) {
            case -1: {
            }
            case -3: {
                this.this$0.errorFileName = fileName;
                break;
            }
        }
    }
}
