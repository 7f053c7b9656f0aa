/*
 * Result handler for a tag read on Audio528860. It closes the loading dialog (id 3), stops the
 * status blink, fills the screen's track info fields from the playlist item and the tags,
 * refreshes the views, saves that state and opens the track info dialog (id 2).
 */
package com.zenmevik.gematakbirremix;

final class Audio528860_MetadataCallback implements InfoCallback {
  final Audio528860 audio;
  final AudioItem item;
  
  Audio528860_MetadataCallback(Audio528860 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
  }
  
  @Override
  public final void onResult(TrackMetadata metadata) {
      audio.removeDialog(3);
      audio.stopStatusBlink();
      // The title and description always come from the playlist item, never from the tags.
      audio.trackInfoTitle = item.title;
      // With no metadata, artist, album and year are cleared so values from an earlier track are
      // not shown.
      if (metadata != null) {
          audio.trackInfoArtist = metadata.artist;
          audio.trackInfoAlbum = metadata.album;
          audio.trackInfoYear = metadata.year;
      } else {
          audio.trackInfoArtist = "";
          audio.trackInfoAlbum = "";
          audio.trackInfoYear = "";
      }
      // Only live streams have status page info, so the shoutcast field is always cleared here.
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.refreshTrackInfoViews();
      audio.showingTrackInfo = true;
      // State is saved after every field is set and before dialog 2 is shown.
      audio.saveTrackInfoState();
      audio.showDialog(2);
  }
}
