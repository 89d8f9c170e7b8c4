package net.bellarix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, opens the tab named by -Dtab (actu, video, sortir, defib, autre)
 * and prints what the screen shows. Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() {
		Cg76Activity app = Screens.start();
		StringBuilder labels = new StringBuilder("Onglets :");
		for (String t : new String[] { "actu", "video", "sortir", "defib", "autre" })
			labels.append(" [").append(shadowOf(shadowOf(app.getTabHost()).getSpecByTag(t)).getIndicatorLabel()).append("]");
		System.out.println(labels);
		// Without -Dtab the news tab is opened.
		String tag = System.getProperty("tab", "actu");
		Activity screen = Screens.openTab(app, tag);
		System.out.println("Onglet " + tag + " : " + screen.getClass().getSimpleName());
		final View content = screen.getWindow().getDecorView();
		// A screen that shows no list within the timeout is not a failure: its texts and picture
		// buttons are printed instead.
		try {
			Screens.waitFor(() -> !shownLists(content, new ArrayList<ListView>()).isEmpty());
		} catch (AssertionError timedOut) {
			System.out.println(Screens.texts(content) + buttons(content));
		}
		for (ListView list : shownLists(content, new ArrayList<ListView>()))
			for (String row : Screens.rows(list))
				System.out.println("  " + row);
	}

	/** The words of the picture buttons under v, each as " [word]". */
	private static String buttons(View v) {
		// Only buttons that are shown count, a hidden parent included.
		if (v instanceof ImageButton && v.isShown())
			return " [" + v.getContentDescription() + "]";
		String words = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				words += buttons(((ViewGroup) v).getChildAt(i));
		return words;
	}

	private static List<ListView> shownLists(View v, List<ListView> found) {
		// A list must be shown and non-empty to count; lists inside a found list are not searched.
		if (v instanceof ListView && v.isShown() && ((ListView) v).getCount() > 0)
			found.add((ListView) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				shownLists(((ViewGroup) v).getChildAt(i), found);
		return found;
	}
}
