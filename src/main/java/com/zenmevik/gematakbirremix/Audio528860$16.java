package com.zenmevik.gematakbirremix;

/**
 * Callback for loading track info.
 */
final class Audio528860$16 implements com.zenmevik.gematakbirremix.StreamInfoTask.LoadCallback {
  final Audio528860 audio;
  final AudioItem item;
  
  Audio528860$16(Audio528860 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
  }
  
  @Override
  public final void onLoaded(TrackDetails details) {
      // The item captured at construction is passed along with the details.
      audio.showTrackInfo(item, details);
  }
  
  @Override
  public final void onError(String error, int resourceId) {
      // Only codes -3 and -1 keep the error text. Any other code is dropped with no effect on the
      // activity.
      if (resourceId == -3 || resourceId == -1) {
          // Keep the error text for these codes only
          audio.lastErrorHtml = error;
      }
  }
}
