package net.bellarix.android.activity;

/**
 * A {@link YouTubeId} class to contain the Playlist ID of a public YouTube Playlist.
 */
public class PlaylistId extends YouTubeId {

  /**
   * Adds nothing beyond this constructor, and the id is passed to YouTubeId unchanged.
   */
  public PlaylistId(String pId) {
    super(pId);
  }
}
