/*
 * Pairs one AudioItem with a ShoutcastInfoLoader request. A successful load goes, together with
 * the owning Audio623106 and the item, to the static Audio623106.showTrackInfo. A failure can
 * store its text in the owner's lastBadHtml.
 */
package com.mivorio.dev609878.app582424;

/**
 * Forwards loaded stream info for val$item to the owning screen's track info display.
 */
final class Audio623106ShoutcastLoadListener implements ShoutcastInfoLoader.LoadListener {

   final Audio623106 this$0;
   final AudioItem val$item;

   Audio623106ShoutcastLoadListener(Audio623106 audio623106, AudioItem audiomanageritem)
   {
      this.this$0 = audio623106;
      this.val$item = audiomanageritem;
   }

   @Override
   public final void onLoaded(ShoutcastInfo shoutcastinfo)
   {
      Audio623106.showTrackInfo(this.this$0, this.val$item, shoutcastinfo);
   }

   @Override
   public final void onError(String s, int i)
   {
      // Only codes -3 and -1 store the returned text in lastBadHtml. All other codes are dropped.
      if (i == -3 || i == -1)
      {
         // This overwrites any earlier text, and nothing in this class clears it.
         this.this$0.lastBadHtml = s;
      }
   }
}
