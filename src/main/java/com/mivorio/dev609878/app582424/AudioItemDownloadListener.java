/*
 * Forwards load callbacks for one AudioItem to its Audio623133 owner: parsed stream info goes to
 * onShoutcastInfoLoaded, and a raw response is kept only for certain byte counts.
 */
package com.mivorio.dev609878.app582424;

// Listeners 
//  Callback to handle audio loading on file/shoutcast stream
final class AudioItemDownloadListener implements LoadTask.LoadListener {
    final Audio623133 outer;
    final AudioItem item;
    AudioItemDownloadListener(Audio623133 o, AudioItem i) {
        this.outer = o;
        this.item = i;
    }
    @Override
    public final void onLoaded(ShoutcastInfo info) {
        outer.onShoutcastInfoLoaded(item, info);
    }
    @Override
    public final void onResponse(String html, int bytesRead) {
        // Only the counts -3 and -1 overwrite lastBadHtml, so it holds the most recent such
        // response.
        if (bytesRead == -3 || bytesRead == -1) {
            outer.lastBadHtml = html;
        }
    }
}
