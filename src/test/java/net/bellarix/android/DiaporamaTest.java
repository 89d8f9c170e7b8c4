/*
 * Robolectric tests of the slideshow screen reached from the "autre" tab. Before each test,
 * openDiaporama loads the album list. A test then taps a row to flip to the picture viewer and
 * checks captions, gallery counts, the large picture and the way back to the list. The helpers
 * shown, caption, largePicture and touchLargePicture all read or drive the activity held in the
 * diaporama field, so they only work after openDiaporama has set it. Pictures are told apart by
 * the colour of the pixel at (2, 2), compared with the three colour constants.
 */
package net.bellarix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import eu.dalsano.util.TextUtilities;

import java.util.List;

import net.bellarix.android.activity.DiaporamaActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DiaporamaTest {

	/**
	 * Opaque ARGB colours: largePicture compares the large image's pixel at (2, 2) with one of
	 * these to know which picture is shown.
	 */
	private static final int BLEU = 0xff1f5fa8, VERT = 0xff2e8b57, ROUGE = 0xffc0392b;

	/**
	 * Kept so that a test can tap its slideshow button again and build a second, separately
	 * controlled slideshow activity.
	 */
	private Activity autre;
	private DiaporamaActivity diaporama;
	private ListView albums;

	/**
	 * Runs before every test, and is also called directly from a test to reopen the screen from
	 * the same tab; it returns only once the album list has an adapter.
	 */
	@Before
	public void openDiaporama() {
		autre = Screens.openTab(Screens.start(), "autre");
		Screens.tap(autre.findViewById(R.id.btn_diaporama));
		diaporama = (DiaporamaActivity) Screens.follow(autre);
		albums = (ListView) diaporama.findViewById(R.id.newsListView);
		Screens.waitFor(() -> albums.getAdapter() != null);
	}

	/**
	 * Child 0 of this flipper is the album list and child 1 the picture viewer, as the tests
	 * assert after tapping a row and after back.
	 */
	private int shown() {
		return ((ViewFlipper) diaporama.findViewById(R.id.viewFlipper)).getDisplayedChild();
	}

	private String caption() {
		return ((TextView) diaporama.findViewById(R.id.diaporamaLargeTexte)).getText().toString();
	}

	/** Waits until the large picture is the one of that colour, and returns it. */
	private Bitmap largePicture(final int colour) {
		final ImageView large = (ImageView) diaporama.findViewById(R.id.diaporamaLargeImage);
		// The bitmap may arrive after the row tap, so this keeps waiting while the drawable is not
		// a BitmapDrawable or its sampled pixel has another colour.
		Screens.waitFor(() -> {
			Drawable d = large.getDrawable();
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getPixel(2, 2) == colour;
		});
		return ((BitmapDrawable) large.getDrawable()).getBitmap();
	}

	/** A finger on the large picture: down and up, through the window as the screen dispatches them. */
	private void touchLargePicture() {
		View image = diaporama.findViewById(R.id.diaporamaLargeImage);
		int[] at = new int[2];
		image.getLocationInWindow(at);
		// Aims at the horizontal centre and a third of the way down the image, in window
		// coordinates because the events enter through the decor view rather than the image
		// itself.
		float x = at[0] + image.getWidth() / 2f, y = at[1] + image.getHeight() / 3f;
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			diaporama.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		Screens.idle();
	}

	@Test
	public void albumShowsItsPicturesWithCaptionsAndTheCaptionHidesOnTouch() {
		List<String> rows = Screens.rows(albums);
		// 21 rows: 20 albums, then at index 20 the footer offering the 3 remaining albums.
		assertEquals(21, rows.size());
		assertEquals("Fête de la mer | " + TextUtilities.jolieDate("1339495200"), rows.get(0));
		assertEquals("Afficher les 3 derniers.", rows.get(20));

		Screens.tapRow(albums, 3); // Course des falaises: rouge, jaune, bleu, vert
		ViewFlipper flipper = (ViewFlipper) diaporama.findViewById(R.id.viewFlipper);
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals("Course des falaises, photo 1", caption());
		largePicture(ROUGE);
		Gallery gallery = (Gallery) diaporama.findViewById(R.id.gallery);
		assertEquals(4, gallery.getAdapter().getCount());

		ViewFlipper hideShow = (ViewFlipper) diaporama.findViewById(R.id.hideShowText);
		// Each touch toggles the caption flipper: the first one moves it to child 1, the second
		// back to child 0.
		touchLargePicture();
		assertEquals(1, hideShow.getDisplayedChild());
		touchLargePicture();
		assertEquals(0, hideShow.getDisplayedChild());

		// The back button returns the main flipper to the album list.
		Screens.tap(diaporama.findViewById(R.id.back));
		assertEquals(0, flipper.getDisplayedChild());
	}

	@Test
	public void galleryTapMakesThatPictureTheLargeOneWithItsCaption() {
		Screens.tapRow(albums, 0); // Fête de la mer: bleu, vert
		largePicture(BLEU);
		Gallery gallery = (Gallery) diaporama.findViewById(R.id.gallery);
		// Clicks position 1 with id 1, the second picture, using a view built by the gallery's own
		// adapter.
		gallery.performItemClick(gallery.getAdapter().getView(1, null, gallery), 1, 1);
		Screens.idle();
		assertEquals("Fête de la mer, photo 2", caption());
		// shown at the height of the viewer's box, now laid out
		assertEquals(diaporama.findViewById(R.id.ImageViewL).getHeight(), largePicture(VERT).getHeight());
	}

	@Test
	public void albumWhoseNombreIsNotANumberIsListedAndTheRestToo() {
		List<String> rows = Screens.rows(albums);
		assertEquals("Régates du Tréport | " + TextUtilities.jolieDate("1339322400"), rows.get(1));
		assertEquals("Inauguration du collège | " + TextUtilities.jolieDate("1338890400"), rows.get(2));
		assertEquals("Afficher les 3 derniers.", rows.get(20));
	}

	@Test
	public void footerLoadsTheLastAlbumsOffTheUiThread() throws Exception {
		// The footer row sits at index 20, after the 20 albums of the first page.
		assertEquals(1, Screens.pagesAskedForFooterTappedTwice(albums, 20)); // one request while a page loads
		Screens.tapRow(albums, 20);
		// 20 albums plus the 3 from the next page make 23 entries; the last one, index 22, is
		// checked next.
		Screens.waitFor(() -> albums.getAdapter().getCount() == 23);
		assertTrue(Screens.rows(albums).get(22).startsWith("Plantation d'une haie | "));
		// Counts list requests made on the main thread while the page loaded; it must be none.
		assertEquals(0, Screens.uiThreadRequests());
	}

	@Test
	public void leftOnAPictureWithTheSystemBackTheScreenReopensOnTheList() {
		Screens.tapRow(albums, 0);
		assertEquals(1, shown());
		// System back from the viewer, then a fresh slideshow through the same path as setup; the
		// new screen must again let a row open its first picture.
		diaporama.onBackPressed();
		openDiaporama();
		Screens.tapRow(albums, 3);
		assertEquals(1, shown());
		assertEquals("Course des falaises, photo 1", caption());
	}

	@Test
	public void albumWithoutPicturesOpensOnAnEmptyGallery() {
		Screens.tapRow(albums, 1); // Régates du Tréport: nombre is not a number, so no picture
		assertEquals(1, shown());
		// With no picture, the caption is empty and the gallery has no items.
		assertEquals("", caption());
		assertEquals(0, ((Gallery) diaporama.findViewById(R.id.gallery)).getAdapter().getCount());
	}

	@Test
	public void leavingWhileTheAlbumsLoadTakesTheDialogAway() {
		// The paused executor keeps the album download from running, so the loading dialog is
		// still up when the activity is backed out and destroyed.
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
		Screens.tap(autre.findViewById(R.id.btn_diaporama));
		// Built by hand from the started intent so that its lifecycle can be stepped through
		// explicitly below.
		ActivityController<DiaporamaActivity> loading = Robolectric.buildActivity(DiaporamaActivity.class,
				shadowOf(autre).getNextStartedActivity()).setup();
		// Captured right after setup, while loading is in progress, to check afterwards that
		// destroying the screen dismissed it.
		Dialog dialog = ShadowDialog.getLatestDialog();
		loading.get().onBackPressed();
		loading.pause().stop().destroy();
		assertFalse(dialog.isShowing());
	}
}
