/*
 * Runnable used as the failure action of a track info lookup on screen Audio528860: it closes the
 * loading dialog (id 3) and shows a long toast.
 */
package com.zenmevik.gematakbirremix;

import android.widget.Toast;

/**
 * Shown when track info could not be retrieved.
 */
final class Audio528860_InfoFailureCallback implements Runnable {
  /**
   * The screen whose dialog is removed; it is also the toast's context.
   */
  final Audio528860 audio;
  
  Audio528860_InfoFailureCallback(Audio528860 audio) {
      this.audio = audio;
  }
  
  /**
   * The dialog and toast calls belong on the UI thread, so this Runnable should run there.
   */
  @Override
  public final void run() {
      // Dismiss the loading screen
      audio.removeDialog(3);
      
      // Display a toast to indicate the problem
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
