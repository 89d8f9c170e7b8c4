/*
 * Checks the video tab: the RSS feed from the local backend is listed by title, and its thumbnails
 * replace a placeholder image. A tap starts an ACTION_VIEW intent on the video's URL. RSSHandler
 * parses items that lack a guid or an enclosure, and an unreachable feed leaves an empty list.
 */
package net.bellarix.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import eu.dalsano.rssreader.RSSHandler;
import eu.dalsano.rssreader.RSSItem;

import java.io.StringReader;
import java.net.ServerSocket;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

	private static int thumbWidth(ListView list, int row) {
		// Laying out the 8000 px tall list makes every row a child from position 0, so
		// getChildAt(row) finds the row at that position.
		Screens.layOut(list);
		return ((BitmapDrawable) ((ImageView) list.getChildAt(row).findViewById(R.id.imageView1)).getDrawable())
				.getBitmap().getWidth();
	}

	@Test
	public void feedListsTheVideosAndATapViewsThatVideo() {
		Activity videos = Screens.openTab(Screens.start(), "video");
		final ListView list = (ListView) videos.findViewById(R.id.newsListView);
		Screens.waitFor(() -> list.getAdapter() != null);
		assertEquals("[La voie verte en vélo, Les falaises vues du ciel, Une journée au collège, Le bac de Seine,"
				+ " Les gestes qui sauvent, Message du Président]", Screens.rows(list).toString());
		// the feed's 40 px thumbnails replace the 70 px placeholder; the item without enclosure keeps it
		Screens.waitFor(() -> thumbWidth(list, 0) == 40 && thumbWidth(list, 4) == 40);
		assertEquals(70, thumbWidth(list, 5));

		Screens.tapRow(list, 1);
		// The tapped row starts an outside activity, and Robolectric records its intent without
		// running it.
		Intent view = shadowOf(videos).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.video-feed.example/videos/falaises.mp4", view.getDataString());
	}

	@Test
	public void readerLeavesMissingGuidAndEnclosureEmpty() throws Exception {
		String rss = "<rss version=\"2.0\"><channel><title>Vidéos</title>"
				+ "<item><title>Sans lien</title></item>"
				+ "<item><title>Complet</title><guid>http://v.example/a.mp4</guid>"
				+ "<enclosure url=\"http://v.example/a.png\" type=\"image/png\"/></item></channel></rss>";
		// The feed is parsed with the JDK's own SAX parser, straight from a string.
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		RSSHandler handler = new RSSHandler();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new StringReader(rss)));
		List<RSSItem> items = handler.getFeed().getAllItems();
		assertEquals(2, items.size());
		assertEquals("Sans lien", items.get(0).getTitle());
		// A missing guid or enclosure reads back as an empty string, not null.
		assertEquals("", items.get(0).get_guid());
		assertEquals("", items.get(0).get_enclosure());
		assertEquals("http://v.example/a.mp4", items.get(1).get_guid());
		assertEquals("http://v.example/a.png", items.get(1).get_enclosure());
	}

	@Test
	public void unreachableFeedLeavesAnEmptyList() throws Exception {
		Cg76Activity app = Screens.start();
		int closedPort;
		// The port is bound only to learn a free number and is released at once, so nothing
		// listens on it afterwards.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		// With the proxy on that closed port every request is refused, the feed included.
		System.setProperty("http.proxyPort", String.valueOf(closedPort));
		try {
			Activity videos = Screens.openTab(app, "video");
			final ListView list = (ListView) videos.findViewById(R.id.newsListView);
			Screens.waitFor(() -> list.getAdapter() != null);
			// The screen still sets an adapter, with no rows.
			assertEquals(0, list.getCount());
		} finally {
			backend.Backend.start(); // points the proxy back at the stand-in
		}
	}
}
