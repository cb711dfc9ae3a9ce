package com.mivorio.dev609878.app582424;

final class Audio623164$18
    implements Runnable
{

    final Audio623164 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio623164.access$4900(outer);
        Audio623164.access$5100(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio623164.access$4700(outer);
        outer.trackInfoShowing = true;
        outer.showDialog(2);
    }

    Audio623164$18(Audio623164 audio623164, AudioItem audioitem)
    {
        outer = audio623164;
        item = audioitem;
    }
}
