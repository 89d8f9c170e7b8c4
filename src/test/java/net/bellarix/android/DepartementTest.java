/*
 * Robolectric tests of the Département screens reached from the Autres tab. They cover the
 * president's edito and biography pages, the agenda, the councillor and institution lists with
 * their detail pages, the addresses section, and two loading-failure cases. Helpers go from the
 * start to the Département screen and then to one entry, and page() reads the HTML last given to a
 * screen's WebView. Two tests point the http.proxyPort system property at a local port that never
 * answers or refuses, then call backend.Backend.start() in finally.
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
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import eu.dalsano.share.ShareDialog;

import java.net.ServerSocket;
import java.util.List;

import net.bellarix.android.activity.ConseillersActivity;
import net.bellarix.android.activity.DepartementActivity;
import net.bellarix.android.activity.InstitutionActivity;
import net.bellarix.android.activity.President_SubviewsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DepartementTest {

	@Test
	public void presidentEditoAndBiographieShowTheirPage() {
		Activity president = entry(R.id.departement_president);
		Screens.tap(president.findViewById(R.id.edito));
		Activity edito = Screens.follow(president);
		assertEquals("Édito", Screens.texts(edito.findViewById(R.id.view_titre)));
		String html = page(edito);
		assertTrue(html.contains("<div id=\"titre\">Édito du Président</div>"));
		assertTrue(html.contains("<img src='img/bleu.png'"));
		assertTrue(html.contains("<p>Chers habitants de la Seine-Maritime"));

		// Plus and minus load font script URLs into the WebView, share opens a ShareDialog, and
		// back finishes the screen.
		WebView web = edito.findViewById(R.id.webview);
		Screens.tap(edito.findViewById(R.id.plus));
		assertEquals("javascript:fontPlus('chapo')", shadowOf(web).getLastLoadedUrl());
		Screens.tap(edito.findViewById(R.id.moins));
		assertEquals("javascript:fontMoins('chapo')", shadowOf(web).getLastLoadedUrl());
		Screens.tap(edito.findViewById(R.id.share));
		Dialog share = ShadowDialog.getLatestDialog();
		assertTrue(share instanceof ShareDialog && share.isShowing());
		Screens.tap(edito.findViewById(R.id.back));
		assertTrue(edito.isFinishing());

		// With the edito finished, the president screen is still there for the biography tap.
		Screens.tap(president.findViewById(R.id.biographie));
		Activity bio = Screens.follow(president);
		assertEquals("Biographie", Screens.texts(bio.findViewById(R.id.view_titre)));
		assertTrue(page(bio).contains("<p>Né dans le Pays de Caux"));
	}

	@Test
	public void agendaFillsOnlyItsTextWhateverStringItsIdArrivesAs() {
		Activity president = entry(R.id.departement_president);
		Screens.tap(president.findViewById(R.id.agenda));
		Intent sent = shadowOf(president).getNextStartedActivity();
		// on Android the intent crosses a Parcel, so its extras arrive as new strings, not the sender's literals
		Bundle extras = sent.getBundleExtra(Intent.EXTRA_INTENT);
		// Replacing each extra with a copy makes any identity comparison on the id fail, so the
		// test passes only if the screen compares the id by content.
		for (String key : extras.keySet())
			extras.putString(key, new String(extras.getString(key)));
		Activity agenda = Screens.open(sent);

		assertEquals("Agenda", Screens.texts(agenda.findViewById(R.id.view_titre)));
		String html = page(agenda);
		assertTrue(html.contains("<li>Mercredi : séance plénière</li>"));
		// Only the agenda's list text goes into the page; neither the title heading nor the image
		// vert.png appears.
		assertFalse(html.contains("Agenda du Président"));
		assertFalse(html.contains("img/vert.png"));
	}

	@Test
	public void leavingWhileLoadingClosesTheLoadingDialog() throws Exception {
		Activity president = entry(R.id.departement_president);
		Screens.tap(president.findViewById(R.id.edito));
		Intent edito = shadowOf(president).getNextStartedActivity();
		// Both intents are taken before the port changes, so only the screens built from them load
		// through the silent socket.
		Activity departement = departement();
		Screens.tap(departement.findViewById(R.id.departement_institution));
		Intent institution = shadowOf(departement).getNextStartedActivity();
		ActivityController<President_SubviewsActivity> left;
		// a server that takes the request and never answers, until it closes
		try (ServerSocket silent = new ServerSocket(0)) {
			// Port 0 lets the system pick a free port; only the port property changes here.
			System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
			// leaveWhileLoading returns whether the loading dialog still shows after destroy, so
			// false means leaving closed it.
			assertFalse(leaveWhileLoading(Robolectric.buildActivity(InstitutionActivity.class, institution)));
			// Kept after the block, so its WebView can still be read once the socket is closed.
			left = Robolectric.buildActivity(President_SubviewsActivity.class, edito);
			assertFalse(leaveWhileLoading(left));
		} finally {
			backend.Backend.start();
		}
		// the downloads end later, on the screens already left
		page(left.get());
	}

	@Test
	public void conseillersListsEachCouncillorWithPhotoAndTapOpensTheirPage() {
		Activity conseillers = entry(R.id.departement_conseillers);
		ListView list = list(conseillers);
		List<String> rows = Screens.rows(list);
		// Eight councillors and no footer row.
		assertEquals(8, rows.size());
		assertEquals("Marie Lefebvre | Canton de Rouen", rows.get(0));
		assertEquals("Pierre Simon | Canton de Cany-Barville", rows.get(7));
		// the backend's pictures are 40 px wide, the placeholder (icon) 48
		ImageView photo = list.getAdapter().getView(1, null, list).findViewById(R.id.imageView1);
		Screens.waitFor(() -> ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 40);

		Screens.tapRow(list, 1);
		ViewFlipper flipper = conseillers.findViewById(R.id.viewFlipper);
		// A row tap flips to the detail child and loads that councillor's canton and mail link.
		assertEquals(1, flipper.getDisplayedChild());
		String html = page(conseillers);
		assertTrue(html.contains("<div id=\"titre\">Jean Dupont</div>"));
		assertTrue(html.contains("Canton : Canton de Dieppe<br>"));
		assertTrue(html.contains("<a href=mailto:jean.dupont@elus.example>"));
		Screens.tap(conseillers.findViewById(R.id.back));
		assertEquals(0, flipper.getDisplayedChild());
	}

	@Test
	public void conseillersRowReusedForACouncillorWithoutPhotoKeepsThePlaceholder() {
		ListView list = list(entry(R.id.departement_conseillers));
		View row = list.getAdapter().getView(0, null, list);
		ImageView photo = row.findViewById(R.id.imageView1);
		// the row's photo is still on its way when the row is reused for Luc Moreau, who has none
		String url = "http://www.conseil-general.example/fr/json/img/gris.png";
		// The load starts on row 0's view, and the same view is then rebound to index 5 before the
		// load ends.
		ConseillersActivity.BitmapManager.INSTANCE.loadBitmap(url, photo, 0, 0);
		assertTrue(Screens.texts(list.getAdapter().getView(5, row, list)).startsWith("Luc Moreau"));
		// Waits until the cache holds the picture, then idles so any result posted for the view is
		// applied before the width check.
		Screens.waitFor(() -> ConseillersActivity.BitmapManager.INSTANCE.getBitmapFromCache(url) != null);
		Screens.idle();
		// 48 is the placeholder's width; 40 would mean the late photo was set on the reused row.
		assertEquals(48, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void aScreenLeftOnItsDetailOpensTheTappedRowWhenOpenedAgain() {
		// as a visit that ended on the detail page (or a rotation there) left them
		ConseillersActivity.whichView = 1;
		// Static fields outlive the activity, so both are set before either screen is opened.
		InstitutionActivity.whichView = 1;
		// Each screen, opened with the value already 1, must show its detail child after a row
		// tap.
		for (int id : new int[] { R.id.departement_conseillers, R.id.departement_institution }) {
			Activity screen = entry(id);
			Screens.tapRow(list(screen), 1);
			assertEquals(1, ((ViewFlipper) screen.findViewById(R.id.viewFlipper)).getDisplayedChild());
		}
	}

	@Test
	public void conseillersPreviousAndNextStopAtTheEnds() {
		Activity conseillers = entry(R.id.departement_conseillers);
		ListView list = list(conseillers);
		ImageButton previous = conseillers.findViewById(R.id.previous);
		ImageButton next = conseillers.findViewById(R.id.next);

		// Same end rules as the news list: at row 0 previous is off and does nothing, and at row
		// 7, the last, next is off and keeps the page.
		Screens.tapRow(list, 0);
		assertEquals(0, previous.getDrawable().getLevel());
		assertEquals(1, next.getDrawable().getLevel());
		Screens.tap(previous);
		assertTrue(page(conseillers).contains("Marie Lefebvre"));
		Screens.tap(next);
		assertTrue(page(conseillers).contains("Jean Dupont"));
		assertEquals(1, previous.getDrawable().getLevel());

		Screens.tap(conseillers.findViewById(R.id.back));
		Screens.tapRow(list, 7);
		assertTrue(page(conseillers).contains("Pierre Simon"));
		assertEquals(0, next.getDrawable().getLevel());
		Screens.tap(next);
		assertTrue(page(conseillers).contains("Pierre Simon"));
		Screens.tap(previous);
		assertTrue(page(conseillers).contains("Anne Laurent"));
		assertEquals(1, next.getDrawable().getLevel());
	}

	@Test
	public void institutionListsItsEntriesAndTapOpensThePage() {
		Activity institution = entry(R.id.departement_institution);
		ListView list = list(institution);
		List<String> rows = Screens.rows(list);
		// Four entries; each row's text joins the title and summary with " | ".
		assertEquals(4, rows.size());
		assertEquals("Les services | Quatre mille agents travaillent pour le Département, dans les routes,"
				+ " les collèges et l'action sociale.", rows.get(2));

		Screens.tapRow(list, 2);
		assertEquals(1, ((ViewFlipper) institution.findViewById(R.id.viewFlipper)).getDisplayedChild());
		String html = page(institution);
		assertTrue(html.contains("<div id=\"titre\">Les services</div>"));
		assertTrue(html.contains("<img src='img/rouge.png'"));
		assertTrue(html.contains("Quatre mille agents"));
	}

	@Test
	public void adressesEachButtonShowsItsPage() {
		Activity adresses = entry(R.id.departement_adresses);
		// The latest dialog right after opening is the loading dialog, and the buttons are used
		// only after it closes.
		Dialog loading = ShadowDialog.getLatestDialog();
		Screens.waitFor(() -> !loading.isShowing());
		ViewFlipper flipper = adresses.findViewById(R.id.viewFlipper);
		// The three arrays are read by the same index: the button, its expected subtitle and a
		// text that must appear in its page.
		int[] buttons = { R.id.maisons, R.id.contactez, R.id.services };
		String[] titles = { "Les Maisons du Département", "Contactez-nous", "Les services" };
		String[] texts = { "Maison du Département de Dieppe", "Tél. : 02 35 00 00 00", "Agences des routes" };
		for (int i = 0; i < 3; i++) {
			Screens.tap(adresses.findViewById(buttons[i]));
			assertEquals(1, flipper.getDisplayedChild());
			assertEquals(titles[i], Screens.texts(adresses.findViewById(R.id.sub_titre)));
			String html = page(adresses);
			assertTrue(html.contains("<div id=\"titre\">" + titles[i] + "</div>"));
			assertTrue(html.contains(texts[i]));
			Screens.tap(adresses.findViewById(R.id.back));
			assertEquals(0, flipper.getDisplayedChild());
		}
	}

	@Test
	public void adressesSectionOpensEmptyWhenTheDownloadFailed() throws Exception {
		Activity departement = departement();
		int closedPort;
		// A socket is opened and closed on a free port, leaving a port that refuses connections,
		// so the addresses download fails at once.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		System.setProperty("http.proxyPort", String.valueOf(closedPort));
		try {
			Screens.tap(departement.findViewById(R.id.departement_adresses));
			Activity adresses = Screens.follow(departement);
			Dialog loading = ShadowDialog.getLatestDialog();
			Screens.waitFor(() -> !loading.isShowing());
			// With nothing downloaded, the section still opens on the detail with its subtitle;
			// the page text is not checked.
			Screens.tap(adresses.findViewById(R.id.maisons));
			assertEquals(1, ((ViewFlipper) adresses.findViewById(R.id.viewFlipper)).getDisplayedChild());
			assertEquals("Les Maisons du Département", Screens.texts(adresses.findViewById(R.id.sub_titre)));
		} finally {
			backend.Backend.start();
		}
	}

	/** Start, tab Autres, then Département. */
	private static Activity departement() {
		Activity autre = Screens.openTab(Screens.start(), "autre");
		Screens.tap(autre.findViewById(R.id.btn_departement));
		Activity departement = Screens.follow(autre);
		assertTrue(departement instanceof DepartementActivity);
		return departement;
	}

	/** Start, tab Autres, Département, then the entry with that id. */
	private static Activity entry(int id) {
		Activity departement = departement();
		Screens.tap(departement.findViewById(id));
		return Screens.follow(departement);
	}

	/** Opens the screen and leaves it (back) while it loads; is its loading dialog still showing? */
	private static boolean leaveWhileLoading(ActivityController<? extends Activity> screen) {
		// setup() runs create, start, resume and visible, so the loading dialog must already be
		// up; finish followed by pause, stop and destroy then leaves the screen as back would.
		screen.setup();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		screen.get().finish();
		screen.pause().stop().destroy();
		return loading.isShowing();
	}

	private static ListView list(Activity a) {
		ListView list = a.findViewById(R.id.sublistView);
		Screens.waitFor(() -> list.getAdapter() != null);
		return list;
	}

	/** The HTML the screen's WebView was given last, once there is one. */
	private static String page(Activity a) {
		WebView web = a.findViewById(R.id.webview);
		// Waits only for a first load; after that it returns the latest page at once, so a read
		// after another tap gets whatever was loaded last by then.
		Screens.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}
}
