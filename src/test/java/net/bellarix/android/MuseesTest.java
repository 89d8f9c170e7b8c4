/*
 * Robolectric tests of the museums section reached from the "autre" tab. They cover the category
 * list, the per-category site screen with its distance-sorted list and paged footer, site details
 * rendered into a WebView, pins and bubbles on the map, and lifecycle cases: closing while
 * loading, pause and resume, recreation, and the result returned to the categories. openMusees
 * waits for the three categories. categoryController taps one and builds the started
 * MuseeDetailActivity through a controller, so tests can drive its lifecycle, then waits for a
 * filled list. shown reads the HTML last loaded into the WebView. drawMap lays the screen out and
 * draws the map so that pixel projections and bubbles exist before taps.
 */
package net.bellarix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import eu.dalsano.share.ShareDialog;

import java.util.Arrays;
import java.util.List;

import net.bellarix.android.activity.ContactActivity;
import net.bellarix.android.activity.DepartementActivity;
import net.bellarix.android.activity.DiaporamaActivity;
import net.bellarix.android.activity.MuseeActivity;
import net.bellarix.android.activity.MuseeDetailActivity;
import net.bellarix.android.activity.QuizzActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class MuseesTest {

	@Test
	public void autresMenuButtonsOpenTheirScreens() {
		Activity autre = Screens.openTab(Screens.start(), "autre");
		// Buttons and activity classes are paired by index; each tap must start exactly the class
		// at the same position.
		int[] buttons = { R.id.btn_musees, R.id.btn_departement, R.id.btn_diaporama, R.id.btn_contact, R.id.btn_quizz };
		Class<?>[] screens = { MuseeActivity.class, DepartementActivity.class, DiaporamaActivity.class,
				ContactActivity.class, QuizzActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			Screens.tap(autre.findViewById(buttons[i]));
			// getNextStartedActivity takes the started intent off the queue, so each check sees
			// only the latest tap's intent.
			assertEquals(screens[i].getName(), shadowOf(autre).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/** Position comes after the sites opened: list reloaded nearest first; paging; detail from a row and from a pin. */
	@Test
	public void categorySitesNearestFirstThenDetailOfTheTappedSite() throws Exception {
		Cg76Activity app = Screens.start();
		LocationManager lm = app.getSystemService(LocationManager.class);
		// GPS is enabled before the screens open; the fix itself is only sent once the category
		// screen is showing.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Activity musees = openMusees(app);
		assertEquals(Arrays.asList("Musées", "Sites et monuments", "Parcs et jardins"),
				Screens.rows((ListView) musees.findViewById(R.id.newsListView)));
		Activity sites = openCategory(musees, 0);
		assertEquals("Musées", text(sites, R.id.view_titre));
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(49.4436);
		here.setLongitude(1.0993);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(here);
		ListView list = sites.findViewById(R.id.sublistView);
		// Waits until the footer is present and the list, reloaded for the new fix, has the
		// nearest site first.
		Screens.waitFor(() -> list.getFooterViewsCount() == 1 && Screens.rows(list).get(0).startsWith("Musée des Pêcheurs"));
		List<String> rows = Screens.rows(list);
		// 21 rows: 20 sites, then at index 20 the footer offering the last 2.
		assertEquals(21, rows.size());
		assertEquals("Musée des Pêcheurs | 2, avenue de la Gare, 76000 Rouen | 56m", rows.get(0));
		assertEquals("Musée des Jouets anciens | 13, rue Jeanne d'Arc, 76360 Barentin | 16km 183m", rows.get(1));
		assertEquals("Afficher les 2 derniers.", rows.get(20));
		assertEquals(1, Screens.pagesAskedForFooterTappedTwice(list, 20)); // one request while a page loads
		Screens.tapRow(list, 20);
		// 20 sites plus the 2 from the next page make 22.
		Screens.waitFor(() -> Screens.rows(list).size() == 22);
		assertEquals(0, Screens.uiThreadRequests()); // the next page came on a worker thread
		rows = Screens.rows(list);
		assertTrue(rows.get(21), rows.get(21).startsWith("Musée du Lin"));

		// Row 1 is the Barentin museum; its detail sits in child 1 of globalFlipper, titled with
		// the category name.
		Screens.tapRow(list, 1);
		ViewFlipper global = sites.findViewById(R.id.globalFlipper);
		assertEquals(1, global.getDisplayedChild());
		assertEquals("Musées", ((TextView) global.getChildAt(1).findViewById(R.id.sub_titre)).getText().toString());
		String page = shown(sites);
		// Fragments that the generated detail HTML must contain: title, image, town heading,
		// address lines, phone, mail and website links.
		for (String s : new String[] { "<div id=\"titre\">Musée des Jouets anciens</div>", "src='img/jaune.png'",
				"À découvrir à Barentin", "13, rue Jeanne d'Arc, <br>", "76360 Barentin<br>", "tel:02 35 10 00 11",
				"mailto:accueil11@sites.example", "<A HREF=http://www.sites.example/11>" })
			assertTrue(s, page.contains(s));
		// next replaces the page with another site's detail without going back to the list.
		Screens.tap(sites.findViewById(R.id.next));
		assertTrue(shown(sites).contains("<div id=\"titre\">Maison du Fromage</div>"));
		// plus loads a javascript: URL calling fontPlus on the paragraph element, checked as the
		// WebView's last loaded URL.
		Screens.tap(sites.findViewById(R.id.plus));
		assertEquals("javascript:fontPlus('paragraphe')", shadowOf((WebView) sites.findViewById(R.id.webview)).getLastLoadedUrl());
		Screens.tap(sites.findViewById(R.id.share));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
		// Dismissed so that the dialog no longer covers the screen for the taps that follow.
		ShadowDialog.getLatestDialog().dismiss();
		Screens.tap(sites.findViewById(R.id.back));
		assertEquals(0, global.getDisplayedChild());

		// switchButton flips viewFlipper to child 1, the map.
		Screens.tap(sites.findViewById(R.id.switchButton));
		assertEquals(1, ((ViewFlipper) sites.findViewById(R.id.viewFlipper)).getDisplayedChild());
		MapView map = sites.findViewById(R.id.mv);
		// The map needs a laid-out size before getProjection can turn the pin's microdegrees
		// (49.4431, 1.0993) into pixels.
		drawMap(map);
		Point pin = map.getProjection().toPixels(new GeoPoint(49443100, 1099300), null);
		tapMap(map, pin.x, pin.y - 10); // the pin of Musée des Pêcheurs: its bubble shows 70 px above
		// Drawn again between the two taps, so the bubble tap lands on a map redrawn after the pin
		// was selected.
		drawMap(map);
		// The bubble's tap, 70 px above the pin, opens that site's detail in globalFlipper.
		tapMap(map, pin.x, pin.y - 70);
		assertEquals(1, global.getDisplayedChild());
		assertTrue(shown(sites).contains("<div id=\"titre\">Musée des Pêcheurs</div>"));
		Screens.tap(sites.findViewById(R.id.back));
	}

	@Test
	public void theViewShowingOnReturnIsTheOneTheNextCategoryOpensOn() {
		Activity musees = openMusees(Screens.start());
		Activity sites = openCategory(musees, 0);
		Screens.tap(sites.findViewById(R.id.switchButton));
		// The first category is left showing the map, so the next category must open on the map
		// (child 1).
		returnTo(musees, sites);
		Activity next = openCategory(musees, 1);
		assertEquals("Sites et monuments", text(next, R.id.view_titre));
		assertEquals(1, ((ViewFlipper) next.findViewById(R.id.viewFlipper)).getDisplayedChild());
		Screens.tap(next.findViewById(R.id.switchButton));
		// The second category is left on the list again, so the third opens on child 0.
		returnTo(musees, next);
		Activity third = openCategory(musees, 2);
		assertEquals(0, ((ViewFlipper) third.findViewById(R.id.viewFlipper)).getDisplayedChild());
	}

	@Test
	public void addressLineLeavesOutAMissingStreetNumberAndPostcode() {
		Activity sites = openCategory(openMusees(Screens.start()), 1);
		String rows = String.join("\n", Screens.rows((ListView) sites.findViewById(R.id.sublistView)));
		// With no street number and no postcode, the line is just street then town; the next row
		// has both.
		assertTrue(rows, rows.contains("Phare de la pointe | route du Phare, Lillebonne | "));
		assertTrue(rows, rows.contains("Château fort | 3, rue du Général de Gaulle, 76210 Bolbec | "));
	}

	/** Closed while they load: their dialog goes with them, and their download fills no list. */
	@Test
	public void categoriesClosedWhileLoadingLeaveNoDialogAndFillNoList() {
		Cg76Activity app = Screens.start();
		Activity autre = Screens.openTab(app, "autre");
		Screens.tap(autre.findViewById(R.id.btn_musees));
		// Only created, so the download it starts is still pending when it is finished and
		// destroyed.
		ActivityController<MuseeActivity> closed = Robolectric.buildActivity(MuseeActivity.class, shadowOf(autre).getNextStartedActivity()).create();
		Dialog loading = ShadowDialog.getLatestDialog();
		closed.get().finish();
		closed.destroy();
		assertFalse(loading.isShowing());
		openMusees(app); // its download runs after the first one's
		// The closed screen's list never received an adapter, even after the second screen's
		// download ran.
		assertNull(((ListView) closed.get().findViewById(R.id.newsListView)).getAdapter());
	}

	/** Paused and resumed on the map: the map stays shown, and the position is let go on pause, then listened to once. */
	@Test
	public void pauseAndResumeOnTheMapKeepTheMapAndOnePositionListener() {
		ActivityController<MuseeDetailActivity> sites = categoryController(openMusees(Screens.start()), 2);
		Screens.tap(sites.get().findViewById(R.id.switchButton));
		ShadowLocationManager lm = shadowOf(sites.get().getSystemService(LocationManager.class));
		// Baseline count taken with the map showing; pause must lower it, and resume must bring it
		// back to exactly this number.
		int listening = lm.getLocationUpdateListeners().size();
		sites.pause();
		assertTrue(lm.getLocationUpdateListeners().size() < listening);
		sites.resume();
		ListView list = sites.get().findViewById(R.id.sublistView);
		// Waits for the resumed screen's list to be filled before counting listeners again.
		Screens.waitFor(() -> list.getAdapter() != null);
		assertEquals(listening, lm.getLocationUpdateListeners().size());
		// After resume the flipper still shows the map, not the list.
		assertEquals(1, ((ViewFlipper) sites.get().findViewById(R.id.viewFlipper)).getDisplayedChild());
	}

	/** The screen turned on a site's detail: the new one shows the list, and its return button works. */
	@Test
	public void turnedOnADetailTheListStillReturnsToTheCategories() {
		ActivityController<MuseeDetailActivity> sites = categoryController(openMusees(Screens.start()), 1);
		// Opens the detail of row 0, then recreate replaces the activity as a configuration change
		// would.
		Screens.tapRow((ListView) sites.get().findViewById(R.id.sublistView), 0);
		sites.recreate();
		ListView list = sites.get().findViewById(R.id.sublistView);
		Screens.waitFor(() -> list.getAdapter() != null && list.getCount() > 0);
		// The new instance's backReturn must still finish the screen.
		Screens.tap(sites.get().findViewById(R.id.backReturn));
		assertTrue(sites.get().isFinishing());
	}

	private static Activity openMusees(Cg76Activity app) {
		Activity autre = Screens.openTab(app, "autre");
		Screens.tap(autre.findViewById(R.id.btn_musees));
		Activity musees = Screens.follow(autre);
		ListView cats = musees.findViewById(R.id.newsListView);
		// The category list is ready once it holds its 3 categories.
		Screens.waitFor(() -> cats.getCount() == 3);
		return musees;
	}

	private static Activity openCategory(Activity musees, int position) {
		return categoryController(musees, position).get();
	}

	private static ActivityController<MuseeDetailActivity> categoryController(Activity musees, int position) {
		Screens.tapRow((ListView) musees.findViewById(R.id.newsListView), position);
		// setup takes the new activity through create, start and resume, and the controller lets
		// callers pause, resume or recreate it later.
		ActivityController<MuseeDetailActivity> sites = Robolectric.buildActivity(MuseeDetailActivity.class,
				shadowOf(musees).getNextStartedActivity()).setup();
		ListView list = sites.get().findViewById(R.id.sublistView);
		// Ready once the list has an adapter and at least one row.
		Screens.waitFor(() -> list.getAdapter() != null && list.getCount() > 0);
		return sites;
	}

	/** Taps backReturn and hands its result back to the categories, as Android does. */
	private static void returnTo(Activity musees, Activity sites) {
		Screens.tap(sites.findViewById(R.id.backReturn));
		assertTrue(sites.isFinishing());
		// Robolectric delivers no result by itself; the finished screen's own intent identifies
		// the request, and its result code and data go to the categories screen.
		shadowOf(musees).receiveResult(sites.getIntent(), shadowOf(sites).getResultCode(), shadowOf(sites).getResultIntent());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String shown(Activity sites) {
		// The data of the last loadDataWithBaseURL call, that is, the HTML of the detail shown
		// now.
		return shadowOf((WebView) sites.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
	}

	/** Lays the screen out and draws the map, as the screen does after a change. */
	private static void drawMap(MapView map) {
		View root = map.getRootView();
		// An exact 480x800 size gives the map real dimensions; without layout its width and height
		// stay 0 and createBitmap below would throw.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private static void tapMap(MapView map, int x, int y) {
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Runs pending work so that the tap has taken effect before the caller draws or asserts.
		Screens.idle();
	}
}
