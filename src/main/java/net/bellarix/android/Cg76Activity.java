package net.bellarix.android;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TabHost;

import net.bellarix.android.activity.AutreActivity;
import net.bellarix.android.activity.IdefibActivity;
import net.bellarix.android.activity.SortirActivity;
import net.bellarix.android.activity.Video_Activity;

/**
 * Tab container for the five section activities, with static handles so other screens can show or
 * hide the tab bar.
 */
public class Cg76Activity extends TabActivity {

	public static final String FAVORIS = "favoris";
	public static boolean TEST = true;
	public static boolean SIMULATE_GPS = false;
	private final int SPLASH_DISPLAY_LENGHT = 1000;
	public static final String TAG = "CG76";
	public static TabHost tabHost;
	public static Context context;
	public static LinearLayout popupTabs;

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Hide the Window Title Bar		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// requestWindowFeature must run before this, because Android rejects window features
		// requested once content is set.
		setContentView(R.layout.main);
		// showTabs and hideTabs dereference this static field, so they require onCreate to have
		// run first.
		popupTabs = (LinearLayout)findViewById(R.id.popupTabs);
		// The application context is stored in the static field so that it does not pin this
		// activity.
		context = this.getApplicationContext();

		Resources res = getResources(); // Resource object to get Drawables
		tabHost = getTabHost();  // The activity TabHost
		TabHost.TabSpec spec;  // Resusable TabSpec for each tab
		Intent intent;  // Reusable Intent for each tab

		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent().setClass(this, Actu_Activity.class);

		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost.newTabSpec("actu").setIndicator("Actualités",
				res.getDrawable(R.drawable.tab_actu))
				.setContent(intent);
		tabHost.addTab(spec);

		// Do the same for the other tabs
		intent = new Intent().setClass(this, Video_Activity.class);
		spec = tabHost.newTabSpec("video").setIndicator("Vidéos",
				res.getDrawable(R.drawable.tab_video))
				.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, SortirActivity.class);
		spec = tabHost.newTabSpec("sortir").setIndicator("Sortir",
				res.getDrawable(R.drawable.tab_sortir))
				.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, IdefibActivity.class);
		spec = tabHost.newTabSpec("defib").setIndicator("i-défib.",
				res.getDrawable(R.drawable.tab_defib))
				.setContent(intent);
		tabHost.addTab(spec);

		// Autre
		intent = new Intent().setClass(this, AutreActivity.class);
		spec = tabHost.newTabSpec("autre").setIndicator("Autres",
				res.getDrawable(R.drawable.tab_autre))
				.setContent(intent);
		tabHost.addTab(spec);

		// Tabs are indexed in the order they were added, so 0 is "actu".
		tabHost.setCurrentTab(0);
	}	
	public static void showTabs(){popupTabs.setVisibility(View.VISIBLE);}
	/**
	 * GONE also frees the bar's layout space, unlike INVISIBLE.
	 */
	public static void hideTabs(){popupTabs.setVisibility(View.GONE);}
}
