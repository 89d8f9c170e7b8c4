/*
 * Robolectric tests of the defibrillator tab, run with native graphics so the map can be drawn and
 * its pixels read. They cover the home buttons that call or show text, the finder list sorted by
 * distance from a simulated GPS fix, the detail view with its call and route buttons, pins and
 * their bubbles on the map, and location listeners across the lifecycle. find enables GPS, opens
 * the finder, feeds it a Location and waits for the 14 rows; detail flattens the detail view to
 * text. The finder keeps state in static fields of idefib_MainActivity_Activity, which the tests
 * read or set directly and which live on across activities in one test.
 */
package net.bellarix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.time.Duration;

import net.bellarix.android.activity.idefib_MainActivity_Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IdefibTest {

	/**
	 * The application's location manager, whose shadow enables providers, injects fixes and counts
	 * the registered update listeners.
	 */
	private LocationManager lm;

	@Before
	public void locationManager() {
		lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	@Test
	public void homeThenNearestListThenDetailOfTappedRowCallsItsPhone() {
		Activity home = Screens.openTab(Screens.start(), "defib");
		Screens.tap(home.findViewById(R.id.AppelPompiers));
		Intent pompiers = shadowOf(home).getNextStartedActivity();
		// Action and data are joined into one string so that a failure shows both at once.
		assertEquals(Intent.ACTION_CALL + " tel:18", pompiers.getAction() + " " + pompiers.getDataString());
		// Each of the two text buttons opens a screen containing a known phrase, and that screen's
		// backReturn must finish it.
		for (int button : new int[] { R.id.ModeEmploi, R.id.Avertissement }) {
			Screens.tap(home.findViewById(button));
			Activity text = Screens.follow(home);
			assertTrue(Screens.texts(text.getWindow().getDecorView()).contains(button == R.id.ModeEmploi ? "3. Défibrillez" : "à titre indicatif"));
			Screens.tap(text.findViewById(R.id.backReturn));
			assertTrue(text.isFinishing());
		}

		// This fix lies close to the first entry, which therefore reads 100m and comes first.
		Activity finder = find(home, 49.6545, 0.5914);
		ListView list = (ListView) finder.findViewById(R.id.sublistView);
		// Each row joins name, street line, town and distance with " | "; rows go nearest first,
		// and index 13 is the last of the 14.
		assertEquals("Mairie | 7, place de la Mairie,  | Fauville-en-Caux | 100m", Screens.rows(list).get(0));
		assertEquals("Supermarché du Centre | 45, avenue de la Gare,  | Bolbec | 12km 159m", Screens.rows(list).get(1));
		assertEquals("Centre médico-social | 14, rue de la République,  | Forges-les-Eaux | 69km 114m", Screens.rows(list).get(13));

		// Tapping a row flips globalFlipper to child 1, the detail view.
		Screens.tapRow(list, 1);
		assertEquals(1, ((ViewFlipper) finder.findViewById(R.id.globalFlipper)).getDisplayedChild());
		assertEquals("Supermarché du Centre | 12km 159m | 45, avenue de la Gare,  | 76210 Bolbec | Mis à disposition par : | D'autres collectivités"
				+ " | Accès : | Près des caisses, 8h-20h | 02 35 20 03 02", detail(finder));
		Screens.tap(finder.findViewById(R.id.iDefibDetail_BoutonTel));
		Intent call = shadowOf(finder).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL + " tel:02 35 20 03 02", call.getAction() + " " + call.getDataString());
		Screens.tap(finder.findViewById(R.id.iDefibDetail_BoutonRouge));
		// The route request goes from the simulated fix to the entry's coordinates.
		assertEquals("http://maps.google.com/maps?saddr=49.6545,0.5914&daddr=49.5755,0.4751",
				shadowOf(finder).getNextStartedActivity().getDataString());

		// back leaves the detail for the list, and backReturn then finishes the finder.
		Screens.tap(finder.findViewById(R.id.back));
		assertEquals(0, ((ViewFlipper) finder.findViewById(R.id.globalFlipper)).getDisplayedChild());
		Screens.tap(finder.findViewById(R.id.backReturn));
		assertTrue(finder.isFinishing());
	}

	@Test
	public void aPositionOutsideTheDepartementGivesTheDefaultPoint() {
		// A fix outside the département, so the finder falls back to the fixed default point
		// checked below.
		Activity finder = find(Screens.openTab(Screens.start(), "defib"), 48.8566, 2.3522);
		assertEquals(49.6733551, idefib_MainActivity_Activity.current_latitude, 0);
		assertEquals(0.492797, idefib_MainActivity_Activity.current_longitude, 0);
		// Distances are now measured from the default point: the same first entry is 7km 450m away
		// instead of 100m.
		assertEquals("Mairie | 7, place de la Mairie,  | Fauville-en-Caux | 7km 450m",
				Screens.rows((ListView) finder.findViewById(R.id.sublistView)).get(0));
	}

	@Test
	public void tappingAPinShowsItsBubbleAndTappingTheBubbleOpensTheDetail() {
		Activity finder = find(Screens.openTab(Screens.start(), "defib"), 49.6545, 0.5914);
		Screens.tap(finder.findViewById(R.id.switchButton));
		MapView map = (MapView) finder.findViewById(R.id.mv);
		assertTrue(map.isShown());
		// Microdegrees: 49653600 is 49.6536, the same latitude as the destination of the route
		// asserted below.
		Point pin = map.getProjection().toPixels(new GeoPoint(49653600, 591400), null);
		// Taps 10 px above the pin's anchor to hit the marker; the bubble it opens is then drawn
		// to a bitmap and probed.
		tapMap(map, pin.x, pin.y - 10);
		Bitmap screen = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(screen));
		assertEquals(0xFFFFFFFF, screen.getPixel(pin.x, pin.y - 90)); // the bubble's white border
		// A tap inside the bubble, 70 px above the pin, opens that entry's detail.
		tapMap(map, pin.x, pin.y - 70);
		Screens.idle();
		ViewFlipper global = (ViewFlipper) finder.findViewById(R.id.globalFlipper);
		assertEquals(1, global.getDisplayedChild());
		assertTrue(detail(finder).startsWith("Mairie | 100m | 7, place de la Mairie,  | 76640 Fauville-en-Caux"));
		Screens.tap(finder.findViewById(R.id.iDefibDetail_BoutonRouge));
		// Unlike the route opened from a list row in the first test, this one carries dirflg=w.
		assertEquals("http://maps.google.com/maps?saddr=49.6545,0.5914&daddr=49.6536,0.5914&dirflg=w",
				shadowOf(finder).getNextStartedActivity().getDataString());

		// Each back key steps out one level: detail to map, map to list, and list to finishing the
		// activity.
		pressBack(finder);
		assertEquals(0, global.getDisplayedChild());
		assertTrue(map.isShown());
		pressBack(finder);
		assertTrue(finder.findViewById(R.id.sublistView).isShown());
		pressBack(finder);
		assertTrue(finder.isFinishing());
	}

	@Test
	public void withoutPositionTheOwnerTextFollowsEachEntity() {
		Activity home = Screens.openTab(Screens.start(), "defib");
		Screens.tap(home.findViewById(R.id.ToIdefibSubview));
		Activity finder = Screens.follow(home);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21)); // MyLocation's time-out
		ListView list = (ListView) finder.findViewById(R.id.sublistView);
		// Without a fix, the list still fills from the default point once the time-out has passed.
		Screens.waitFor(() -> list.getCount() == 14);
		assertEquals(49.6733551, idefib_MainActivity_Activity.current_latitude, 0);
		String[] owners = { "Mis à disposition par le : | Département de Seine Maritime", // Mairie, entity 1
				"Mis à disposition par la : | Ville de Rouen", // Collège, 2
				"Mis à disposition par : | D'autres collectivités", // Supermarché, 3
				"Mis à disposition : | Information non communiquée", // Centre hospitalier, 5
				"Mis à disposition par : | Une structures Privée" }; // Salle de sport, 4
		// Each pass opens a row's detail, reads its owner item, then goes back so that the next
		// tapRow acts on the list again.
		for (int row = 0; row < owners.length; row++) {
			Screens.tapRow(list, row);
			assertEquals(owners[row], Screens.texts(finder.findViewById(R.id.iDefibDetail_Item2)));
			Screens.tap(finder.findViewById(R.id.back));
		}
	}

	/** A new screen after a visit that ended on a pin's detail: a tapped row shows its detail, one without owner too. */
	@Test
	public void aNewScreenShowsTheDetailOfATappedRowEvenWithoutOwner() {
		idefib_MainActivity_Activity.whichView = 1; // as that visit left them
		idefib_MainActivity_Activity.whichGlobalView = 1;
		// Even with both static view indexes left at 1, a tapped row must flip to its detail.
		Activity finder = find(Screens.openTab(Screens.start(), "defib"), 49.6545, 0.5914);
		ListView list = (ListView) finder.findViewById(R.id.sublistView);
		// Finds the row by its name prefix; if no row matches, get throws once row passes the last
		// index.
		int row = 0;
		while (!Screens.rows(list).get(row).startsWith("Club de football"))
			row++;
		Screens.tapRow(list, row);
		assertEquals(1, ((ViewFlipper) finder.findViewById(R.id.globalFlipper)).getDisplayedChild());
		// The message argument puts the whole detail text into a failure report.
		assertTrue(detail(finder), detail(finder).startsWith("Club de football | 28km"));
	}

	/** Stopped, the map lets the position go; back on screen, it listens again. */
	@Test
	public void theMapListensToThePositionOnlyWhileOnScreen() {
		Activity home = Screens.openTab(Screens.start(), "defib");
		Screens.tap(home.findViewById(R.id.ToIdefibSubview));
		ActivityController<idefib_MainActivity_Activity> finder = Robolectric.buildActivity(idefib_MainActivity_Activity.class,
				shadowOf(home).getNextStartedActivity()).setup();
		// Baseline with the finder resumed: pausing and stopping must drop a listener, and
		// restarting must restore exactly this count, not add a duplicate.
		int listening = shadowOf(lm).getLocationUpdateListeners().size();
		finder.pause().stop();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().size() < listening);
		finder.restart().resume();
		assertEquals(listening, shadowOf(lm).getLocationUpdateListeners().size());
	}

	/** From the home screen: "find", with the device at that position. */
	private Activity find(Activity home, double latitude, double longitude) {
		// GPS is enabled before the finder opens so that its listener registers on a live
		// provider.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Screens.tap(home.findViewById(R.id.ToIdefibSubview));
		Activity finder = Screens.follow(home);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(here);
		ListView list = (ListView) finder.findViewById(R.id.sublistView);
		// The list holds 14 entries once it has been filled for this position.
		Screens.waitFor(() -> list.getCount() == 14);
		return finder;
	}

	private static String detail(Activity finder) {
		// Child 1 of globalFlipper is the detail view; the route button's label and the leading
		// "i-défib. | " header are removed so assertions start at the entry's name.
		return Screens.texts(((ViewFlipper) finder.findViewById(R.id.globalFlipper)).getChildAt(1))
				.replace(" | Itinéraire à pied ou en voiture depuis votre position", "").replaceFirst("^i-défib\\. \\| ", "");
	}

	private static void tapMap(MapView map, int x, int y) {
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up event follows 50 ms after the down event at the same point: a short press with no
		// movement.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static void pressBack(Activity a) {
		// A full down and up pair goes through dispatchKeyEvent, so the activity's own key
		// handling decides what back does.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Screens.idle();
	}
}
