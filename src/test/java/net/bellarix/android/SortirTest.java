/*
 * Drives the Sortir tab: it waits for the three categories, opens one in subSortir_Activity and
 * checks its event rows. It also checks the HTML detail loaded into a WebView inside a
 * ViewFlipper, next and previous navigation between events, the paging footer, and leaving the
 * screen. openCategory stores the events screen and its list in fields that the tests and page()
 * then read.
 */
package net.bellarix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import eu.dalsano.util.TextUtilities;

import java.util.Arrays;
import java.util.List;

import net.bellarix.android.activity.subSortir_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SortirTest {

	/**
	 * Set by openCategory, which every test calls first.
	 */
	private subSortir_Activity events;
	private ListView list;

	/** Sortir tab, waits for the categories, taps one and waits for its events. */
	private List<String> openCategory(int row) {
		Activity sortir = Screens.openTab(Screens.start(), "sortir");
		final ListView categories = (ListView) sortir.findViewById(R.id.sortirListView);
		// Categories load asynchronously; this waits until exactly three rows are there.
		Screens.waitFor(() -> categories.getCount() == 3);
		List<String> names = Screens.rows(categories);
		Screens.tapRow(categories, row);
		events = (subSortir_Activity) Screens.follow(sortir);
		list = (ListView) events.findViewById(R.id.sublistView);
		Screens.waitFor(() -> list.getAdapter() != null);
		return names;
	}

	private String page() {
		// The WebView shadow records the last HTML passed to loadDataWithBaseURL, which is the
		// event detail page.
		return shadowOf((WebView) events.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void categoryListsItsEventsAndAnEventShowsItsDetailAndMapLink() {
		assertEquals(Arrays.asList("Concerts et spectacles", "Expositions", "Sports et loisirs"), openCategory(0));
		assertEquals("Concerts et spectacles", ((TextView) events.findViewById(R.id.view_titre)).getText().toString());
		List<String> rows = Screens.rows(list);
		// Twenty events plus the paging footer, which sits at position 20.
		assertEquals(21, rows.size());
		// The expected date text is computed with TextUtilities.jolieDate rather than written out.
		assertEquals("Fanfare sur la plage | " + TextUtilities.jolieDate("1339754400") + " | Salle des fêtes", rows.get(1));
		assertEquals("Afficher les éléments suivants...", rows.get(20));

		Screens.tapRow(list, 1);
		// Child 1 of the flipper is the detail view and child 0 is the list.
		assertEquals(1, ((ViewFlipper) events.findViewById(R.id.viewFlipper)).getDisplayedChild());
		String html = page();
		for (String shown : new String[] { "Fanfare sur la plage", TextUtilities.jolieDate("1339754400") + "<br>",
				"15h30<br>", "Tarif (€): 8<br>", "2, place du Marché, <br>", "76290 Montivilliers<br>",
				"Téléphone : <a href=\"tel:02 35 00 12 01\">02 35 00 12 01</A>",
				"Messagerie : <a href=mailto:sorties2@agenda.example>",
				"Lien Web : <A HREF=http://www.agenda.example/sortie-12-2>",
				"Plan : <a href=\"http://maps.google.com/maps?q=2, place du Marché, 76290 Montivilliers\">" })
			assertTrue(shown, html.contains(shown));
		assertFalse(html.contains("__"));

		// Next moves the detail to the following event without going back to the list.
		Screens.tap(events.findViewById(R.id.next));
		assertTrue(page().contains("Théâtre : « La Fête au village »"));
		Screens.tap(events.findViewById(R.id.back));
		assertEquals(0, ((ViewFlipper) events.findViewById(R.id.viewFlipper)).getDisplayedChild());
		// From the list, backReturn finishes the screen.
		Screens.tap(events.findViewById(R.id.backReturn));
		assertTrue(events.isFinishing());
	}

	@Test
	public void footerLoadsTheNextPageAndGoesAway() throws Exception {
		openCategory(0);
		assertEquals(1, Screens.pagesAskedForFooterTappedTwice(list, 20)); // one request while a page loads
		// Screens has pointed the proxy back at the backend, so this tap loads the page.
		Screens.tapRow(list, 20);
		// 22 rows: the second page adds events and the footer is removed.
		Screens.waitFor(() -> list.getCount() == 22);
		assertEquals(0, Screens.uiThreadRequests()); // the page came without blocking the screen
		List<String> rows = Screens.rows(list);
		assertEquals(22, rows.size());
		assertTrue(rows.get(21), rows.get(21).startsWith("Comédie musicale des collégiens | "));
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void screenOpenedAgainStartsOnTheListThoughTheLastOneWasLeftOnADetail() {
		// whichView is static and outlives a screen; setting it to 1 mimics a screen left on a
		// detail, and the new screen must still open on its list, where row 1 is an event.
		subSortir_Activity.whichView = 1;
		openCategory(0);
		Screens.tapRow(list, 1);
		assertEquals(1, ((ViewFlipper) events.findViewById(R.id.viewFlipper)).getDisplayedChild());
	}

	@Test
	public void eventWithoutPhoneMailOrLinkLeavesThoseLinesOut() {
		openCategory(2);
		// Row 2 of category 2 is an event with no phone, mail or web link.
		Screens.tapRow(list, 2);
		String html = page();
		assertTrue(html.contains("Fête du cerf-volant"));
		assertTrue(html.contains("maps.google.com/maps?q=3, rue Jeanne d'Arc, 76690 Clères"));
		for (String left : new String[] { "Téléphone", "Messagerie", "Lien Web", "tel:", "mailto:" })
			assertFalse(left, html.contains(left));

		// Previous shows the event before this one, which does have a phone.
		Screens.tap(events.findViewById(R.id.previous));
		assertTrue(page().contains("Téléphone : <a href=\"tel:02 35 00 18 01\">"));
	}
}
