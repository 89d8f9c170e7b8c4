/*
 * Robolectric tests of the news tab cover the list's first page and its footer row, and a row
 * opening its detail in the flipper's second child with the tab bar hidden. They also cover paging
 * through the footer, previous and next buttons, e-mail sharing and date formatting. Each test
 * starts with the news tab open and its list adapter set. Detail checks read the HTML last given
 * to the WebView.
 */
package net.bellarix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import eu.dalsano.share.ShareDialog;
import eu.dalsano.util.TextUtilities;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActuTest {

	private Cg76Activity app;
	private Activity actu;
	private ListView list;

	@Before
	public void openNewsTab() {
		app = Screens.start();
		actu = Screens.openTab(app, "actu");
		list = (ListView) actu.findViewById(R.id.newsListView);
		Screens.waitFor(() -> list.getAdapter() != null);
	}

	/**
	 * The detail is checked through the HTML the WebView was last given with a base URL, not
	 * through a rendered page.
	 */
	private String page() {
		return shadowOf((WebView) actu.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * The drawable level of an arrow button is 1 when a neighbouring item exists in that direction
	 * and 0 at an end, as the tests below assert.
	 */
	private int level(int id) {
		return ((ImageButton) actu.findViewById(id)).getDrawable().getLevel();
	}

	@Test
	public void listShowsFirstPageAndTappedItemOpensItsDetail() {
		List<String> rows = Screens.rows(list);
		// Twenty items plus the footer row that asks for the next twenty.
		assertEquals(21, rows.size());
		assertEquals("Une nouvelle voie verte le long de la côte | Les cyclistes pourront bientôt relier deux villages"
				+ " du littoral sans croiser une seule voiture.", rows.get(0));
		assertEquals("Afficher les 20 suivants...", rows.get(20));
		Screens.layOut(list);
		final ImageView thumb = (ImageView) list.getChildAt(0).findViewById(R.id.imageView1);
		// the 40 px picture from the feed replaces the 70 px placeholder
		Screens.waitFor(() -> ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 40);

		// Row 2 is the third item; its page must show that item's date, title, lead, body, link
		// and colour image.
		Screens.tapRow(list, 2);
		assertEquals(1, ((ViewFlipper) actu.findViewById(R.id.viewFlipper)).getDisplayedChild());
		assertEquals(View.GONE, app.findViewById(R.id.popupTabs).getVisibility());
		String page = page();
		assertTrue(page.contains("<div id=\"info\">" + TextUtilities.jolieDate("1339236000") + "</div>"));
		assertTrue(page.contains("<div id=\"titre\">Travaux sur la route départementale 925</div>"));
		assertTrue(page.contains("<div id=\"chapo\">La chaussée sera refaite pendant trois semaines"));
		assertTrue(page.contains("<p>La chaussée sera refaite pendant trois semaines, une déviation est prévue. Le projet"));
		assertTrue(page.contains("<A HREF=http://www.local-news.example/actualites/103>Lien Web : "));
		assertTrue(page.contains("<img src='img/rouge.png'"));

		// The enlarge button loads a script URL into the WebView instead of reloading the page.
		Screens.tap(actu.findViewById(R.id.plus));
		assertEquals("javascript:fontPlus('chapo')",
				shadowOf((WebView) actu.findViewById(R.id.webview)).getLastLoadedUrl());

		Screens.tap(actu.findViewById(R.id.back));
		assertEquals(0, ((ViewFlipper) actu.findViewById(R.id.viewFlipper)).getDisplayedChild());
		assertEquals(View.VISIBLE, app.findViewById(R.id.popupTabs).getVisibility());
	}

	@Test
	public void screenOpenedAgainStartsOnTheListThoughTheLastOneWasLeftOnADetail() {
		// This static value is set as if the last visit had ended on the detail, yet the screen
		// opened again must still let a row tap flip to the detail.
		Actu_Activity.whichView = 1;
		actu = Screens.openTab(app, "actu");
		list = (ListView) actu.findViewById(R.id.newsListView);
		Screens.waitFor(() -> list.getAdapter() != null);
		Screens.tapRow(list, 2);
		assertEquals(1, ((ViewFlipper) actu.findViewById(R.id.viewFlipper)).getDisplayedChild());
	}

	@Test
	public void footerCountsWhatIsLeftAndGoesOnTheLastPage() throws Exception {
		// a second tap while the page loads asks for nothing more, and a failed page can be asked again
		assertEquals(1, Screens.pagesAskedForFooterTappedTwice(list, 20));
		// With 20 items and the footer at index 20, tapping the footer adds the next 20 and a new
		// footer, for 41 rows.
		Screens.tapRow(list, 20);
		Screens.waitFor(() -> list.getCount() == 41);
		assertEquals(0, Screens.uiThreadRequests()); // the page came without blocking the screen
		List<String> rows = Screens.rows(list);
		assertEquals(41, rows.size());
		assertEquals("Le marché des producteurs revient", rows.get(23).split(" \\| ")[0]);
		assertEquals("Afficher les 5 derniers.", rows.get(40));

		Screens.tapRow(list, 40);
		Screens.waitFor(() -> list.getCount() == 45);
		rows = Screens.rows(list);
		assertEquals(45, rows.size());
		// 40 items plus the last 5 make 45 rows, and the footer is gone.
		assertEquals(0, list.getFooterViewsCount());
		assertTrue(rows.get(44).startsWith("Bilan de la saison touristique"));
	}

	@Test
	public void previousAndNextStopAtBothEnds() {
		// On the first item, previous is off and tapping it keeps the same page; next then moves
		// to the second item.
		Screens.tapRow(list, 0);
		assertEquals(0, level(R.id.previous));
		assertEquals(1, level(R.id.next));
		Screens.tap(actu.findViewById(R.id.previous));
		assertTrue(page().contains("Une nouvelle voie verte le long de la côte"));
		Screens.tap(actu.findViewById(R.id.next));
		assertTrue(page().contains("Collèges : des ordinateurs pour chaque élève de sixième"));
		assertEquals(1, level(R.id.previous));

		Screens.tap(actu.findViewById(R.id.back));
		// Row 19 is the last item loaded; next is off there and tapping it keeps the same page.
		Screens.tapRow(list, 19);
		assertEquals(1, level(R.id.previous));
		assertEquals(0, level(R.id.next));
		Screens.tap(actu.findViewById(R.id.next));
		assertTrue(page().contains("Sport : les clubs ruraux soutenus"));
	}

	@Test
	public void shareByEmailSendsSubjectAndText() {
		Screens.tapRow(list, 1);
		Screens.tap(actu.findViewById(R.id.share));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ShareDialog && dialog.isShowing());
		// The dialog's list is found by walking its decor view, because the dialog sets a bare
		// ListView as its content.
		ListView ways = findList(dialog.getWindow().getDecorView());
		assertEquals("[Par e-mail, Sur Facebook, Sur Twitter, Annuler]", Screens.rows(ways).toString());

		Screens.tapRow(ways, 0);
		assertFalse(dialog.isShowing());
		Intent chooser = shadowOf(actu).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The mail is wrapped inside the chooser; its subject gets an app prefix, and its text
		// ends with the item's web link.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("76 Pocket : Collèges : des ordinateurs pour chaque élève de sixième",
				mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.contains("Le Département équipe les nouveaux collégiens pour la rentrée."));
		assertTrue(text.endsWith("http://www.local-news.example/actualites/102"));
	}

	@Test
	public void jolieDateDropsTheTimeOnlyAtMidnight() {
		Calendar c = Calendar.getInstance();
		// clear() zeroes every field, so the time set falls exactly on midnight in the default
		// zone; it is passed as a string of epoch seconds.
		c.clear();
		c.set(2012, Calendar.JUNE, 9, 0, 0);
		String midnight = TextUtilities.jolieDate(String.valueOf(c.getTimeInMillis() / 1000));
		assertTrue(midnight, midnight.endsWith(" 2012"));
		assertFalse(midnight.contains("à"));
		// Half past midnight is not midnight, so the time is added with zero-padded hours and
		// minutes.
		c.set(Calendar.MINUTE, 30);
		assertTrue(TextUtilities.jolieDate(String.valueOf(c.getTimeInMillis() / 1000)).endsWith("2012 à 00:30"));
		c.set(Calendar.HOUR_OF_DAY, 10);
		c.set(Calendar.MINUTE, 5);
		assertTrue(TextUtilities.jolieDate(String.valueOf(c.getTimeInMillis() / 1000)).endsWith("2012 à 10:05"));
	}

	private static ListView findList(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView found = findList(((ViewGroup) v).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}
}
