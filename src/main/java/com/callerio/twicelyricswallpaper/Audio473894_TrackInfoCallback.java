/*
 * Handles the tag result for one item by removing the progress dialog and filling the section's
 * info fields from the tags, or with empty strings when they are null. It then marks the info as
 * showing and opens the track info dialog.
 */
package com.callerio.twicelyricswallpaper;

/**
 * Shows the track info dialog once the track info has been loaded.
 */
final class Audio473894_TrackInfoCallback implements TrackInfoCallback
{
    final Audio473894 audio;
    final AudioItem item;

    Audio473894_TrackInfoCallback(Audio473894 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

  /**
   * @param trackInfo If there was an error loading the info, this will be
   * <code>null</code>.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
    {
      // The progress dialog is removed first, whether or not the info loaded.
      audio.removeDialog(Audio473894.DIALOG_TRACK_INFO_PROGRESS);

      Audio473894.clearTrackDetails(audio);
      audio.infoTitle = item.title;
      // A null trackInfo gives empty artist, album and year. The title and description always come
      // from the item, never from the tags.
      if (trackInfo != null) {
        audio.infoArtist = trackInfo.artist;
        audio.infoAlbum = trackInfo.album;
        audio.infoYear = trackInfo.year;
      } else {
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
      }
      // The shoutcast field is always blank on this path.
      audio.infoShoutcast = "";
      audio.infoDescription = item.description;
      Audio473894.refreshInfoDescription(audio);

        // All fields are filled before the views are reset and the track info dialog is shown.
        audio.showingTrackInfo = true;
        Audio473894.resetInfoViews(audio);
        audio.showDialog(Audio473894.DIALOG_TRACK_INFO);
    }
}
