package net.bellarix.android.activity;

/**
 * Holds the id of a YouTube video or playlist.
 */
public class YouTubeId {
	/**
	 * Stored as given, with no check of null or format.
	 */
	protected String mId;

	public YouTubeId(String pId) {
		mId = pId;
	}
}
