/*
 * Runnable posted with an Audio495995 instance that removes dialog 3 on it and shows a long toast
 * reporting that track info could not be fetched.
 */
package com.belvotor.laguviavallenlengkap;

import android.widget.Toast;

final class Audio495995ErrorToastRunnable implements Runnable
{
final Audio495995  audio;

Audio495995ErrorToastRunnable(Audio495995 audio)
{
this.audio = audio;
}

// -----------------------------------------------------------------

@Override
public void run()
{
audio.removeDialog(3);
Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
