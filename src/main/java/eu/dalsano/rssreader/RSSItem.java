package eu.dalsano.rssreader;

/**
 * One item of an RSS feed: its title, guid and enclosure's url.
 */
public class RSSItem {

	/**
	 * These stay empty, not null, when the item lacks the element.
	 */
	private String title = "";
	private String guid = "";
	private String enclosure = "";

	public String getTitle() {
		return title;
	}

	void setTitle(String title) {
		this.title = title;
	}

	public String get_guid() {
		return guid;
	}

	void set_guid(String guid) {
		this.guid = guid;
	}

	public String get_enclosure() {
		return enclosure;
	}

	void set_enclosure(String enclosure) {
		this.enclosure = enclosure;
	}
}
