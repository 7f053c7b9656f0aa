/*
 * Runs when a track has no tags. It closes dialog 3, stops the blink, shows the item's title and
 * description with empty tag fields, refreshes the views and opens dialog 2.
 */
package com.zenmevik.gematakbirremix;

final class Audio528860_NoMetadataCallback implements Runnable {
  final Audio528860 audio;
  final AudioItem item;
  
  Audio528860_NoMetadataCallback(Audio528860 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
  }
  
  @Override
  public final void run() {
      audio.removeDialog(3);
      audio.stopStatusBlink();
      // This save runs before the fields below are assigned, whereas the metadata callback saves
      // afterwards.
      audio.saveTrackInfoState();
      audio.trackInfoTitle = item.title;
      // The tag fields are emptied so that an earlier track's artist, album and year do not stay
      // on screen.
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.refreshTrackInfoViews();
      audio.showingTrackInfo = true;
      audio.showDialog(2);
  }
}
