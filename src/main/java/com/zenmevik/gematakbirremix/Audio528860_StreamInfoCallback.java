/*
 * Receives the result of reading a live stream's status page for Audio528860. On success it hands
 * the item and the parsed details to showTrackInfo; on failure it may record the stream uri in
 * lastBad7HtmlUri.
 */
package com.zenmevik.gematakbirremix;

/**
 * Callback for loading a live stream's track info from its status page.
 */
final class Audio528860_StreamInfoCallback implements StreamInfoTask.LoadCallback {
  /**
   * The screen that either shows the details or remembers the failing uri.
   */
  final Audio528860 audio;
  final AudioItem item;
  
  Audio528860_StreamInfoCallback(Audio528860 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
  }
  
  @Override
  public final void onLoaded(TrackDetails details) {
      // The item captured at construction is passed along with the details.
      audio.showTrackInfo(item, details);
  }
  
  @Override
  public final void onError(String streamUri, int errorCode) {
      // Only a page that is not a status page, or an HTTP error status, keeps the uri. A connection
      // error is dropped with no effect on the activity, so a later try fetches the page again.
      if (errorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE || errorCode == StreamInfoTask.ERROR_HTTP_STATUS) {
          // Keep the uri for these codes only
          audio.lastBad7HtmlUri = streamUri;
      }
  }
}
