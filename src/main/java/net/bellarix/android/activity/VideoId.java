/*
 * Subclass of YouTubeId that only passes its id string to the parent constructor.
 */
package net.bellarix.android.activity;

public class VideoId extends YouTubeId{
	public VideoId(String pId){
		super(pId);
	}
}
