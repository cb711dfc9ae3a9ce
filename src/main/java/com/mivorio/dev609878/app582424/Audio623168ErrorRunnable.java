package com.mivorio.dev609878.app582424;

import android.widget.Toast;

// Runnable to dismiss the progress dialog and display an error message
final class Audio623168ErrorRunnable implements Runnable
{
    final Audio623168 audio;
    
    Audio623168ErrorRunnable(Audio623168 audio)
    {
    	this.audio = audio;
    }
    
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
