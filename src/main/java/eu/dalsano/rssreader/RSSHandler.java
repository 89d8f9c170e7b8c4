/*
 * Builds one RSSFeed from SAX events: each item start tag makes a fresh RSSItem, and each close of
 * item adds it to the feed. An enclosure's url is taken from its attribute when the tag opens,
 * while title and guid are taken from the collected text when they close. Text outside an item is
 * ignored.
 */
package eu.dalsano.rssreader;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds an RSSFeed from an RSS 2.0 document: per item its title, guid and
 * enclosure url.
 */
public class RSSHandler extends DefaultHandler {

	private final RSSFeed feed = new RSSFeed();
	private RSSItem item;
	private final StringBuilder text = new StringBuilder();

	public RSSFeed getFeed() {
		return feed;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		String name = localName.length() > 0 ? localName : qName;
		// Cleared at every start tag, so a title holds only the text that follows its own opening
		// tag.
		text.setLength(0);
		if (name.equals("item"))
			item = new RSSItem();
		else if (name.equals("enclosure") && item != null && atts.getValue("url") != null)
			item.set_enclosure(atts.getValue("url"));
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = localName.length() > 0 ? localName : qName;
		if (item == null)
			return;
		if (name.equals("item")) {
			feed.addItem(item);
			item = null;
		} else if (name.equals("title"))
			item.setTitle(text.toString().trim());
		else if (name.equals("guid"))
			item.set_guid(text.toString().trim());
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}
}
