/*
 * Starts the app and checks its tab host: five tabs, each with its tag, label and the activity
 * class its content intent starts. It also checks that tab 0 is selected first and that the static
 * hideTabs and showTabs calls switch the tab bar between gone and visible.
 */
package net.bellarix.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TabHost;

import net.bellarix.android.activity.AutreActivity;
import net.bellarix.android.activity.IdefibActivity;
import net.bellarix.android.activity.SortirActivity;
import net.bellarix.android.activity.Video_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class Cg76ActivityTest {

	@Test
	public void startGivesFiveTabsAndTheBarHidesAndShows() {
		Cg76Activity app = Screens.start();
		TabHost tabHost = app.getTabHost();
		ShadowTabHost tabs = shadowOf(tabHost);
		String[] tags = { "actu", "video", "sortir", "defib", "autre" };
		String[] labels = { "Actualités", "Vidéos", "Sortir", "i-défib.", "Autres" };
		Class<?>[] screens = { Actu_Activity.class, Video_Activity.class, SortirActivity.class, IdefibActivity.class,
				AutreActivity.class };
		// The three arrays are read by the same index, so tags, labels and screens must stay in
		// the same order.
		for (int i = 0; i < 5; i++) {
			TabHost.TabSpec spec = tabs.getSpecByTag(tags[i]);
			assertEquals(labels[i], shadowOf(spec).getIndicatorLabel());
			assertEquals(screens[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
		}
		// The first tab, news, is the one shown on start.
		assertEquals(0, tabHost.getCurrentTab());

		View bar = app.findViewById(R.id.popupTabs);
		Cg76Activity.hideTabs();
		assertEquals(View.GONE, bar.getVisibility());
		Cg76Activity.showTabs();
		assertEquals(View.VISIBLE, bar.getVisibility());
	}
}
