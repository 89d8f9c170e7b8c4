package eu.dalsano.rssreader;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of an RSS feed, in the feed's order.
 */
public class RSSFeed {

	private final List<RSSItem> items = new ArrayList<RSSItem>();

	void addItem(RSSItem item) {
		items.add(item);
	}

	public List<RSSItem> getAllItems() {
		// This is the live list, so changes made through it show in the feed.
		return items;
	}
}
