/*
 * Shows a paged, distance-sorted list of places fetched as JSON around a location, with a map of
 * the same places and a per-place detail page rendered in a WebView. onResume builds the adapter
 * and map overlays, then LoadDataFromCurrentLocation builds the request URL, createListAndFooter
 * resets list and map, and DownloadTask runs addResults off the UI thread. addResults posts
 * parsing to the UI thread, where each ResultItem adds its own map marker, and firstRefreshNews
 * then attaches the adapter and paging footer and asks for a location fix. Button taps start a 300
 * ms transition and post animation_Runnable, which acts on the tag stored in runnable_Anim_Ident.
 * Nearly all state lives in static fields shared by the activity and its nested classes.
 */
package net.bellarix.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.developerlife.android.ResourceUtils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import eu.dalsano.MyLocation;
import eu.dalsano.Utils;
import eu.dalsano.share.ShareDialog;
import eu.dalsano.util.ImageUtilities;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.bellarix.android.POIItemizedOverlay;
import net.bellarix.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two flippers drive navigation: globalflipper switches between the list/map screen
 * (whichGlobalView 0) and the detail page (1), and vf switches between the list (whichView 0) and
 * the map (1).
 */
public class MuseeDetailActivity extends MapActivity implements View.OnClickListener,AdapterView.OnItemClickListener {	private static String mTitle;
	private static MapView mapView=null;
	private static int whichView=0;
	private static int whichGlobalView=0;
	protected Button switchButton;
	/**
	 * idflux and iditem come from the starting intent and are sent unchanged as query parameters
	 * on every page request.
	 */
	private static ResultsAdapter adapter;	private static int idflux,iditem;
	private static ViewFlipper vf, globalflipper;
	private static View selectedView;	private static ListView itemlist;
	private static String baseHtmlData;
	private static WebView mWebView;
	protected ImageButton back;
	protected ImageButton backReturn;
	protected ImageButton upButton;
	protected ImageButton downButton;
	protected ImageButton aPLusButton;
	protected ImageButton aMoinsButton;
	protected ImageButton sharebutton;
	
	/**
	 * Adapter position of the row shown in the detail page; the up and down buttons move it one
	 * row at a time, and shareMethod reads it.
	 */
	private static int currentIndex=0;
	private static POIItemizedOverlay itemizedOverlay;
	private static Drawable[] icones;	private static List<Overlay> mapOverlays;
	private static MapController   mapControl;	private static Location currentLoc;
    private static double current_latitude, current_longitude;
    /**
     * Holds the tag of the animation waiting to finish, and is null when none is pending; the up,
     * down and font-size buttons ignore taps while it is set, so only one of those actions is
     * queued at a time.
     */
    private static String runnable_Anim_Ident=null;
    /**
     * theTask is the DownloadTask last started, kept so a new load can cancel it; nbTotalElements
     * is the server's total count from the "nb" field, compared with the adapter size to size the
     * footer.
     */
    MyLocation myLocation = new MyLocation();    private static ProgressDialog pd;    private DownloadTask theTask;	private int nbTotalElements =0;
	/**
	 * True when the last page came back with a full pageSizeConst items, meaning another page may
	 * exist.
	 */
	private boolean ilYAUneSuite=false;
	/**
	 * Set while a "next page" request is in flight so a second footer tap cannot start an
	 * overlapping request.
	 */
	private boolean pageEnCours=false;
	/**
	 * Used both as the limit of each request and as the full-page threshold that sets
	 * ilYAUneSuite.
	 */
	public static final int pageSizeConst = 20;
	public static final String TAG = "MuseeActivity";    
	private static int patrickMaxHeight=80;
	private static int firstTime=0;
	/**
	 * Stays false until the first download completes, so the list/map switch button does nothing
	 * before any data exists.
	 */
	private static boolean canSwitchViews=false;
	private static TextView footerTextView;	private static MyLocationOverlay myLocationOverlay;
	/**
	 * Generation counter bumped by each createListAndFooter; addResults drops any response whose
	 * captured value no longer matches, so a slow reply from an earlier load cannot mix into a
	 * newer list.
	 */
	private static int numeroChargement=0;
		
	private static String mUrl;		
	/**
	 * Runs 300 ms (200 ms for the footer) after a tap, once the button's transition has played; it
	 * resets the transition and performs the action named by runnable_Anim_Ident, then clears the
	 * tag.
	 */
	private Runnable animation_Runnable = new Runnable() {
		public void run() {
			TransitionDrawable drawable;
			// The tags are compared by reference; this matches because every value assigned to
			// runnable_Anim_Ident is the same-text string literal, and Java interns literals.
			if (runnable_Anim_Ident == "backReturn") {
				drawable = (TransitionDrawable) backReturn.getDrawable();
				drawable.resetTransition();
				Intent intent = new Intent();
                Log.v("MuseeDetailActivity", "whichView : " +String.valueOf(whichView));
                // Reports whether list or map was showing so the caller can reopen this screen on
                // the same child view.
                intent.putExtra("ChildView",whichView);
                setResult(Activity.RESULT_OK,intent);
				finish();
			}
			if (runnable_Anim_Ident == "back") {
				drawable = (TransitionDrawable) back.getDrawable();
				drawable.resetTransition();
				whichGlobalView=0;
				globalflipper.showPrevious();
			}
			if (runnable_Anim_Ident == "detail") {
				if(selectedView!=null)
				{
					drawable = (TransitionDrawable) selectedView.getBackground();
					drawable.resetTransition();
					whichGlobalView=1;
					globalflipper.showNext();	
				}
			}
			if (runnable_Anim_Ident == "upButton") {
				// Skipped when the index is already 0, since displayDetail has then switched the
				// up button's level list to level 0 and the reset is not applied to that level.
				if(currentIndex>0)
				{
					LevelListDrawable leveldraw = (LevelListDrawable) upButton.getDrawable();
					drawable = (TransitionDrawable) leveldraw.getCurrent();
					drawable.resetTransition();	
				}
			}
			if (runnable_Anim_Ident == "downButton") {
				if(currentIndex<adapter.getCount()-1)
				{
					LevelListDrawable leveldraw = (LevelListDrawable) downButton.getDrawable();
					drawable = (TransitionDrawable) leveldraw.getCurrent();
					drawable.resetTransition();	
				}
			}
			if (runnable_Anim_Ident == "aPLusButton") {
				drawable = (TransitionDrawable) aPLusButton.getDrawable();
				drawable.resetTransition();
			}
			if (runnable_Anim_Ident == "aMoinsButton") {
				drawable = (TransitionDrawable) aMoinsButton.getDrawable();
				drawable.resetTransition();
			}
			if (runnable_Anim_Ident == "sharebutton") {
				drawable = (TransitionDrawable) sharebutton.getDrawable();
				drawable.resetTransition();
				shareMethod();
			}
			if (runnable_Anim_Ident == "next20Elements") {
				drawable = (TransitionDrawable) footerTextView.getBackground();
				drawable.resetTransition();
				// Requests the next page by using the current adapter size as offset; for example,
				// with 20 rows loaded the URL asks for limit=20&offset=20.
				final String url = "http://www.regional-guide.example/fr/json/json.php?idflux="+idflux+"&iditem="+iditem+"&latitude="+current_latitude+"&longitude="+current_longitude+"&limit="+String.valueOf(pageSizeConst)+"&offset="+String.valueOf(adapter.getCount());
				if(!pageEnCours){ // une seule page suivante à la fois
					pageEnCours=true;
					// addResults does a blocking network fetch, so it runs on a plain thread; it
					// posts its own list update back to the UI thread.
					new Thread(new Runnable() {
						public void run() {
							addResults(url);
							// Posted after addResults returns; since addResults has already queued
							// its update on the UI thread, the flag clears only after the new rows
							// are added, or right away if the fetch failed and nothing was queued.
							runOnUiThread(new Runnable() { public void run() { pageEnCours=false; } });
						}
					}).start();
				}
			}			runnable_Anim_Ident=null;
		}
	};
	
    
	/**
	 * Receives fixes requested through myLocation; a fix replaces the list only when it is more
	 * than 100 m from the coordinates of the current search.
	 */
	public MyLocation.LocationResult locationResult = new MyLocation.LocationResult(){
        @Override
        public void gotLocation(Location location){
                if(location!=null){
                	currentLoc=location;                	
                	float[] dist = new float[3];
                	// dist[0] receives the distance in metres between the coordinates used for the
                	// current search and the new fix.
                	Location.distanceBetween(current_latitude,current_longitude,currentLoc.getLatitude(),currentLoc.getLongitude(),dist);
                	Double dist_m = new Double(round(dist[0],0));
                	// After rounding, for example, 150.4 m becomes 150 and triggers a fresh search
                	// at offset 0 from the new position, while 80 m is ignored and the list is
                	// left as it is.
                	if(dist_m.intValue()>100)
                	{   
                		current_latitude=currentLoc.getLatitude();
                		current_longitude=currentLoc.getLongitude();                		
                		mUrl = "http://www.regional-guide.example/fr/json/json.php?idflux="+idflux+"&iditem="+iditem+"&latitude="+current_latitude+"&longitude="+current_longitude+"&limit="+String.valueOf(pageSizeConst)+"&offset=0";
                		createListAndFooter();
                	    new DownloadTask().execute();
                	}
                }
        }
	};
	
	/**
	 * Resets the screen for a new search: cancels the previous task, bumps the generation counter,
	 * shows the progress dialog, detaches adapter and footer, empties the adapter and map
	 * overlays, then re-adds the location overlay and a fresh POI overlay. It must run before
	 * DownloadTask, because each ResultItem adds its marker to itemizedOverlay while it is being
	 * built.
	 */
	private void createListAndFooter()
	{
		Log.v("MuseeDetailActivity", "createListAndFooter");
		// Cancelling stops the old task's onPostExecute from running; a response it has already
		// fetched is still dropped by the generation check in addResults.
		if(theTask!=null) theTask.cancel(true);
		numeroChargement++;
	    if(pd !=null&& pd.isShowing()) pd.dismiss();
	    pd = ProgressDialog.show(this, "Working..", "Chargement en cours...", true,true);
	    
	    itemlist = (ListView) findViewById(R.id.sublistView);
	    itemlist.setOnItemClickListener(this);
	    itemlist.setDivider(null);
	    // The old footer is removed before footerTextView is pointed at a newly inflated one,
	    // since later removeFooterView calls can only find the new instance.
	    itemlist.removeFooterView(footerTextView);
	    itemlist.setAdapter(null);
	    LayoutInflater layoutInflater = LayoutInflater.from(this);
        View view = layoutInflater.inflate(R.layout.footer_listview, null);
        footerTextView = (TextView) view.findViewById(R.id.footerListView);
		nbTotalElements=0;
		if(!adapter.isEmpty())
		{
			adapter.clear();
		}
		mapOverlays = mapView.getOverlays();
		if(!mapOverlays.isEmpty())
		{
			mapOverlays.clear();
			mapView.invalidate();
		}
		itemizedOverlay = new POIItemizedOverlay(icones,mapView,this);
		mapOverlays.add(myLocationOverlay);
		mapOverlays.add(itemizedOverlay);
	}
	
	/**
	 * Called once per search after the first page arrives. It adds the footer when more rows
	 * remain, attaches the adapter and requests a location fix, which may start a new search. For
	 * example, nb=45 with 20 rows loaded shows "20 suivants", and with 40 loaded shows "5
	 * derniers".
	 */
	private void firstRefreshNews()
	{
		Log.v("--firstRefreshNews--","Passe dans firstRefreshNews");
		if(nbTotalElements-adapter.getCount()>0&&(ilYAUneSuite))
		{			
			if(nbTotalElements-adapter.getCount()>pageSizeConst)
			{
			footerTextView.setText("Afficher les "+String.valueOf(pageSizeConst)+" suivants...");
			}
			else
			{
			footerTextView.setText("Afficher les "+String.valueOf(nbTotalElements-adapter.getCount())+" derniers.");
			}
		    // Removes any existing footer first so the same footer is never added twice.
		    if(itemlist.getFooterViewsCount()>0) itemlist.removeFooterView(footerTextView);
		    itemlist.addFooterView(footerTextView);
		}
		// The footer is added before setAdapter, which older ListView versions require.
		Log.v("--firstRefreshNews--","nbTotalElements : "+String.valueOf(adapter.getCount()));		itemlist.setAdapter(adapter); 
		mapView.invalidate();
        myLocation.getLocation(this, locationResult);
	}
	
	/**
	 * Updates the footer and list after a later page. It does nothing until firstRefreshNews has
	 * attached the adapter, so during the first page only firstRefreshNews runs this logic. The
	 * footer is removed once every row is loaded or the last page came back short.
	 */
	private void refreshNews()
	{
		if(itemlist!=null && itemlist.getAdapter()!=null)
		{
		Log.v("--refreshNews--","Passe dans refreshNews");
		if(nbTotalElements-adapter.getCount()>0&&(ilYAUneSuite))
		{			
			if(nbTotalElements-adapter.getCount()>pageSizeConst)
			{
			footerTextView.setText("Afficher les "+String.valueOf(pageSizeConst)+" suivants...");
			}
			else
			{
			footerTextView.setText("Afficher les "+String.valueOf(nbTotalElements-adapter.getCount())+" derniers.");
			}
		}
		else
		{
			itemlist.removeFooterView(footerTextView);	
		}
		adapter.notifyDataSetChanged();
		mapView.invalidate();
		}
	} 
	
	/**
	 * Loads the HTML detail template, reads the search parameters and saved view state from the
	 * starting intent, and wires every button to onClick; the map and data are set up later in
	 * onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v("MuseeDetailActivity", "onCreate");
		ImageUtilities.cleanupCache();
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.flipper_museedetail_activity);
		globalflipper = (ViewFlipper) findViewById(R.id.globalFlipper);
		vf = (ViewFlipper) findViewById(R.id.viewFlipper);
		whichGlobalView=0;
		mWebView = (WebView) findViewById(R.id.webview);
		// Enable javascript
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Fallback markup, used only when the template resource cannot be loaded.
		baseHtmlData = "<html><body>boo</body></html>";
		String data = ResourceUtils.loadResToString(R.raw.template_sites, this);
		if (data != null) {
			baseHtmlData = data;
		}
		
		Intent startingIntent = getIntent();
		if (startingIntent != null) {
			// The parameters are read from a Bundle nested under the Intent.EXTRA_INTENT key, not
			// from the intent's top-level extras.
			Bundle b = startingIntent.getBundleExtra(Intent.EXTRA_INTENT);
			if (b != null) {
				
				mTitle=b.getString("title");
				idflux=b.getInt("idflux");
				iditem=b.getInt("iditem");
				current_latitude=b.getDouble("latitude");
				current_longitude=b.getDouble("longitude");
								
				TextView titleView=(TextView)findViewById(R.id.view_titre);
				titleView.setText(mTitle);			
				TextView subTitleView=(TextView)findViewById(R.id.sub_titre);
				subTitleView.setText(mTitle);	
				// ChildView restores list or map mode; a nonzero firstTime skips the initial zoom
				// in onResume.
				whichView=b.getInt("ChildView");
				firstTime=b.getInt("firstTime");
				Log.v("MuseeDetailActivity", "ChildView : "+String.valueOf(whichView));				
			}
		}
		switchButton = (Button) findViewById(R.id.switchButton);
		switchButton.setOnClickListener(this);
		backReturn = (ImageButton) findViewById(R.id.backReturn);
		backReturn.setOnClickListener(this);
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		sharebutton = (ImageButton) findViewById(R.id.share);
		sharebutton.setOnClickListener(this);
		upButton = (ImageButton) findViewById(R.id.previous);
		upButton.setOnClickListener(this);
		downButton = (ImageButton) findViewById(R.id.next);
		downButton.setOnClickListener(this);
		aPLusButton = (ImageButton) findViewById(R.id.plus);
		aPLusButton.setOnClickListener(this);
		aMoinsButton = (ImageButton) findViewById(R.id.moins);
		aMoinsButton.setOnClickListener(this);
		
	}
	
	/**
	 * Clears the static references to the map, adapter and list so they do not keep this
	 * activity's views alive once it is destroyed.
	 */
	@Override
	public void onDestroy() {
		Log.v("MuseeDetailActivity", "onDestroy");
		if(pd!=null&&pd.isShowing()) pd.dismiss();
		ImageUtilities.cleanupCache();
		mapView=null;
		adapter=null;
    	itemlist=null;		
		super.onDestroy();
	}
	
	/**
	 * Stops compass and location updates while hidden; onResume builds a new MyLocationOverlay
	 * rather than re-enabling this one.
	 */
	@Override
	public void onPause(){
		myLocationOverlay.disableCompass();
		myLocationOverlay.disableMyLocation();
		super.onPause();
	}
	
	/**
	 * Rebuilds the adapter, map overlays and marker icons on every resume, then starts a full
	 * reload, so returning to the screen always re-fetches the first page.
	 */
	@Override 
	public void onResume(){
		Log.v("MuseeDetailActivity", "onResume");
		mapView=null;
		adapter=null;
    	itemlist=null;		
		adapter = new ResultsAdapter(this);		
		myLocation.getLocation(this, locationResult);
	    //Vue Map
		mapView = (MapView) findViewById(R.id.mv);
	    mapView.setSatellite(false);
	    mapView.setTraffic(false);
	    mapView.setBuiltInZoomControls(true);
	    // Starts two levels below the map's maximum, for example 19 when the maximum is 21.
	    int maxZoom = mapView.getMaxZoomLevel();
        int initZoom=maxZoom-2;
	    mapControl = mapView.getController();
	    if(firstTime==0) mapControl.setZoom(initZoom);
	    // The icon array is handed to every POIItemizedOverlay created here and in
	    // createListAndFooter, so it must be filled before either of them runs.
	    icones = new Drawable[3];
	    icones[0]= getResources().getDrawable(R.drawable.site_epingle);
	    icones[1]= getResources().getDrawable(R.drawable.site_petitbonhomme);
	    icones[2]= getResources().getDrawable(R.drawable.cg76_gfx_puce_orange);
	    mapOverlays = mapView.getOverlays();	
		if(!mapOverlays.isEmpty())
		{
			mapOverlays.clear();
			mapView.invalidate();
		}	    
	    myLocationOverlay = new MyLocationOverlay(this, mapView);
	    myLocationOverlay.enableCompass();
	    myLocationOverlay.enableMyLocation();
	    // Centres the map on the first fix; the null checks guard against the fields having been
	    // replaced or cleared by the time the fix arrives.
	    myLocationOverlay.runOnFirstFix(new Runnable() {
	        public void run() {
	        	if(myLocationOverlay!=null){
		        	GeoPoint newLocation = myLocationOverlay.getMyLocation();
		        	if (newLocation != null && mapControl!=null) {
		        		mapControl.animateTo(newLocation);
		        	}
				}
	        }
	      });	    
		itemizedOverlay = new POIItemizedOverlay(icones,mapView,this);
		mapOverlays.add(myLocationOverlay);
		mapOverlays.add(itemizedOverlay);
	    //Vue Map
		if(whichView==1 && vf.getDisplayedChild()==0)
		{
			whichView=0;
			switchViews();			
		}	 
		LoadDataFromCurrentLocation();
		super.onResume();		
	}	
	
	/**
	 * Shares the item shown in the detail page, using its summary text and web link.
	 */
	private void shareMethod()
	{
		 ResultItem cur = adapter.getItem(currentIndex);
		 ShareDialog myDialog = new ShareDialog(this, "76 Pocket : "+cur.title, "Bonjour, \n\r" +
		 		"Voici une information intéressante,  \n\r"+cur.chapo+"\n\r" +
		 		"Connectez-vous vite \n\r " +
		 		cur.webLink, cur.webLink , "");    	
		 myDialog.show();
	}
	/**
	 * Back on the detail page returns to the list, scrolls so the viewed row has one row above it,
	 * and consumes the key; on the list/map screen it only sets the ChildView result and lets the
	 * default handling finish the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(whichGlobalView==1)
			{
				if (currentIndex >= 0 && currentIndex < adapter.getCount()) {
					// For example, having viewed row 5 selects row 4; rows 0 and 1 both select row
					// 0.
					if (currentIndex < 2) {
						itemlist.setSelection(0);
					} else {
						itemlist.setSelection(currentIndex - 1);
					}
				}
				TransitionDrawable drawable = (TransitionDrawable) back.getDrawable();		
				drawable.startTransition(300);
				Handler myHandler = new Handler();
				runnable_Anim_Ident = "back";
				myHandler.postDelayed(animation_Runnable, 300);	
				return true;
			}
			else
			{
			   Intent intent = new Intent();
               Log.v("MuseeDetailActivity", "whichView : " +String.valueOf(whichView));
               intent.putExtra("ChildView",whichView);
               setResult(Activity.RESULT_OK,intent);			
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Handles all buttons; which ones respond depends on whichGlobalView, and the up, down and
	 * font buttons also require that no animation is pending.
	 */
	public void onClick(View v) {
		// Ignored until the first download has completed.
		if (v==switchButton && canSwitchViews) {
			switchViews();
		}
		if(whichGlobalView==0 && (v == backReturn)){
			TransitionDrawable drawable = (TransitionDrawable) backReturn.getDrawable();
			drawable.startTransition(300);
			Handler myHandler = new Handler();
			runnable_Anim_Ident = "backReturn";
			myHandler.postDelayed(animation_Runnable, 300);			
		}
		
		if (whichGlobalView==1) {
			if (v == back) {
				if (currentIndex >= 0 && currentIndex < adapter.getCount()) {
					if (currentIndex < 2) {
						itemlist.setSelection(0);
					} else {
						itemlist.setSelection(currentIndex - 1);
					}
				}
				TransitionDrawable drawable = (TransitionDrawable) back.getDrawable();		
				drawable.startTransition(300);
				Handler myHandler = new Handler();
				runnable_Anim_Ident = "back";
				myHandler.postDelayed(animation_Runnable, 300);				
			}
			if (v == sharebutton) {
				TransitionDrawable drawable = (TransitionDrawable) sharebutton.getDrawable();		
				drawable.startTransition(300);
				Handler myHandler = new Handler();
				runnable_Anim_Ident = "sharebutton";
				myHandler.postDelayed(animation_Runnable, 300);				
			}
			// Moves to the previous item at once and plays the button transition; the delayed
			// runnable only resets the drawable.
			if ((v==upButton)&&(runnable_Anim_Ident==null)){								
				if(currentIndex>0){
					currentIndex-=1;
					LevelListDrawable leveldraw = (LevelListDrawable) upButton.getDrawable();
					TransitionDrawable drawable = (TransitionDrawable) leveldraw.getCurrent();		
					drawable.startTransition(300);
					displayDetail(currentIndex);
					Handler myHandler = new Handler();
					runnable_Anim_Ident = "upButton";
					myHandler.postDelayed(animation_Runnable, 300);	
					}
				}
			if ((v==downButton)&&(runnable_Anim_Ident==null)){
				if(currentIndex<adapter.getCount()-1){						
					currentIndex+=1;
					LevelListDrawable leveldraw = (LevelListDrawable) downButton.getDrawable();
					TransitionDrawable drawable = (TransitionDrawable) leveldraw.getCurrent();		
					drawable.startTransition(300);
					displayDetail(currentIndex);
					Handler myHandler = new Handler();
					runnable_Anim_Ident = "downButton";
					myHandler.postDelayed(animation_Runnable, 300);	
				}
			}
			if ((v==aPLusButton)&&(runnable_Anim_Ident==null)){
				TransitionDrawable drawable = (TransitionDrawable) aPLusButton.getDrawable();		
				drawable.startTransition(300);
				// Calls the page's fontPlus function for the three text groups of the template;
				// the functions must exist in the loaded template.
				mWebView.loadUrl("javascript:fontPlus('info')");
				mWebView.loadUrl("javascript:fontPlus('titre')");
				mWebView.loadUrl("javascript:fontPlus('paragraphe')");
				Handler myHandler = new Handler();
				runnable_Anim_Ident = "aPLusButton";
				myHandler.postDelayed(animation_Runnable, 300);				
			}
			if ((v==aMoinsButton)&&(runnable_Anim_Ident==null)){
				TransitionDrawable drawable = (TransitionDrawable) aMoinsButton.getDrawable();		
				drawable.startTransition(300);
				mWebView.loadUrl("javascript:fontMoins('info')");
				mWebView.loadUrl("javascript:fontMoins('titre')");
				mWebView.loadUrl("javascript:fontMoins('paragraphe')");
				Handler myHandler = new Handler();
				runnable_Anim_Ident = "aMoinsButton";
				myHandler.postDelayed(animation_Runnable, 300);				
			}
		}		
	}
	
	/**
	 * Starts the first search from the stored coordinates; when both are exactly zero, which is
	 * what an intent without them yields, fixed fallback coordinates are used instead.
	 */
	private void LoadDataFromCurrentLocation() {
		Log.v("MuseeDetailActivity", "LoadDataFromCurrentLocation : current_latitude : "+String.valueOf(current_latitude)+" current_longitude : "+ String.valueOf(current_longitude));
		if(current_latitude==0 && current_longitude==0)
		{
		current_latitude=49.6733551;
		current_longitude=0.492797;
		}
		// The first page always uses offset 0 with pageSizeConst as limit.
		mUrl = "http://www.regional-guide.example/fr/json/json.php?idflux="+idflux+"&iditem="+iditem+"&latitude="+current_latitude+"&longitude="+current_longitude+"&limit="+String.valueOf(pageSizeConst)+"&offset=0";
		createListAndFooter();
	    new DownloadTask().execute();
	}
	
	/**
	 * Runs addResults for mUrl off the UI thread. onPreExecute records the task in theTask so the
	 * next reset can cancel it, and onPostExecute, which does not run for a cancelled task, closes
	 * the progress dialog, attaches the list and enables view switching.
	 */
	private class DownloadTask extends AsyncTask<Void, Void, Void> {
		@Override
	     protected void onPreExecute() {
			 theTask = this;
	     }		 
	     @Override
	     protected Void doInBackground(Void... urls) {
	    	 addResults(mUrl);
	         return null;
	     }	     
	     @Override
	     protected void onPostExecute(Void result) {
	         // pd is created in createListAndFooter, which always runs before this task starts, so
	         // it is set by now.
	         if(pd.isShowing()){
	            pd.dismiss();
	     }
	     firstRefreshNews();
	     canSwitchViews=true;
	     }
	     
	}
	

	/**
	 * Called from a background thread: it captures the generation number, fetches and parses JSON,
	 * and does nothing if the fetch returns null. All changes to the adapter, counters and map
	 * happen in the posted UI runnable, which ends with refreshNews.
	 */
	private void addResults(String url) {
		final int chargement=numeroChargement;
		final JSONObject json = Utils.getJSONfromURL(url);
		if (json==null) {
			return;
		}
		// Liste, adaptateur et carte ne changent que sur le thread de l'interface
		runOnUiThread(new Runnable() {
			public void run() {
		// A newer search has reset the list since this request began, so its rows are discarded.
		if(chargement!=numeroChargement) return; // réponse d'un chargement remplacé depuis
		try {
			Log.v("-MuseeDetailActivity-", "addResults : " + json.getString("nb"));
			// On a JSONException the previous total is kept and parsing of the rows still goes
			// ahead.
			nbTotalElements = Integer.parseInt(json.getString("nb"));
		} catch (JSONException e) {
			e.printStackTrace();
		}			        
        try {        	
            // Getting Array of News
            JSONArray json_objets = json.getJSONArray("data");
            // For example, 20 rows means another page may follow, while 7 rows marks the last
            // page; a full page that reaches nb exactly still shows no footer, since
            // nbTotalElements minus the row count is then zero.
            if(json_objets.length()<pageSizeConst)
            {
            	ilYAUneSuite=false;
            }
            else
            {
            	ilYAUneSuite=true;
            }
          for(int i = 0; i < json_objets.length(); i++){
              
             JSONObject e = json_objets.getJSONObject(i);            
             // Building the item also computes its distance from the current search coordinates
             // and adds its marker to itemizedOverlay.
             ResultItem theItem=new ResultItem(e); 
             if(adapter!=null){
            	 adapter.add(theItem);
            	 Log.v("-MuseeDetailActivity-", "adapter.add : " + String.valueOf(i));
            	 
             }             
          }
        } catch (JSONException e) {
        	// A malformed data array stops paging; rows added before the error are kept.
        	ilYAUneSuite=false;
            Log.e("log_tag", "Error parsing data "+e.toString());
        }       
		refreshNews();
			}
		});
		}
		
	
	/**
	 * A tap on the footer plays its transition and loads the next page after 200 ms; a tap on a
	 * row in list mode opens that row's detail page after the row's 300 ms transition.
	 */
	public void onItemClick(AdapterView<?> parent, final View view,final int position,long id) {
			if(view==footerTextView)
			{
			 TransitionDrawable drawable = (TransitionDrawable) view.getBackground();
			 drawable.startTransition(200);
			 footerTextView.setText("Chargement en cours...");
			 Handler  myHandler = new Handler();
			 runnable_Anim_Ident = "next20Elements";
		     myHandler.postDelayed(animation_Runnable, 200);	
			}
			else
			{
				// In map mode row taps are ignored; the list is not showing then.
				if(whichView==0)
			    {				
				 TransitionDrawable drawable =( TransitionDrawable)view.getBackground();
			     drawable.startTransition(300);
			     currentIndex=position;
			     selectedView = view;
				 displayDetail(position);
				 Handler  myHandler = new Handler();
				 runnable_Anim_Ident = "detail";			
			     myHandler.postDelayed(animation_Runnable, 300);		
			   }	
			}
	}

	/**
	 * Toggles vf between its two children and keeps whichView in step; it assumes the flipper's
	 * child matches whichView before the call.
	 */
	public void switchViews() {
				vf.getDisplayedChild();
				switch (whichView) {
				case 0:
					vf.showNext();
					whichView = 1;
					break;
				case 1:
					vf.showPrevious();
					whichView = 0;
					break;
				}
	}	
	
	/**
	 * Opens the detail page for an adapter position, but only while the map is showing.
	 */
	public void displayDetailedView(int whatArticle){
		if(whichView==1)
		{
			globalflipper.showNext();
			whichGlobalView=1;
			currentIndex=whatArticle;
			displayDetail(whatArticle);		
		}
	}	
	
    protected boolean isRouteDisplayed() {
        return false;
	}
    
    
    
    
    /**
     * Renders one adapter row into the detail WebView: it sets the up and down arrows according to
     * the row's position, then fills each placeholder of the HTML template with the item's fields.
     */
    private void displayDetail(int row)
	{
    	mapView.getZoomButtonsController().setVisible(false);
    	LevelListDrawable leveldraw = (LevelListDrawable) upButton.getDrawable();
    	// Level 0 marks an arrow at the end of the list; for example, with 10 rows, row 0 puts the
    	// up arrow at level 0 and row 9 puts the down arrow at level 0.
    	if(row==0)
    	{
    		leveldraw.setLevel(0);
    	}
    	else
    	{
    		leveldraw.setLevel(1);
    	}
    	leveldraw = (LevelListDrawable) downButton.getDrawable();
    	if(row==adapter.getCount()-1)
    	{
    		leveldraw.setLevel(0);
    	}
    	else
    	{
    		leveldraw.setLevel(1);
    	}
    		    	
    	mWebView = (WebView) findViewById(R.id.webview);
		// Enable javascript
		mWebView.getSettings().setJavaScriptEnabled(true);
		
    	String mTitle= adapter.getItem(row).title;
    	String mImage= adapter.getItem(row).imageName;
    	String mchapo= adapter.getItem(row).chapo;
		String mText= adapter.getItem(row).text;
		String mLieu1="";
		if(adapter.getItem(row).numrue!=null&&!adapter.getItem(row).numrue.equals(""))
		{
			mLieu1+=adapter.getItem(row).numrue+", ";
		};
		if(adapter.getItem(row).rue!=null&&!adapter.getItem(row).rue.equals(""))
		{
			mLieu1+=adapter.getItem(row).rue+", ";
		}
		String mLieu2="";
		// The postcode is shown only when it parses as a positive integer; for example, "12345" is
		// kept, while "0" or "abc" leaves value at 0 and is dropped.
		int value = 0;
	    try {
	    	value = Integer.parseInt(adapter.getItem(row).cp);
	    } catch (NumberFormatException nfe) {}
		if(adapter.getItem(row).cp!=null&&adapter.getItem(row).cp!=""&&value>0)
		{
			mLieu2+=adapter.getItem(row).cp+" ";
		};
		if(adapter.getItem(row).ville!=null&&!adapter.getItem(row).ville.equals(""))
		{
			mLieu2+=adapter.getItem(row).ville;
		}
		String mLink= adapter.getItem(row).webLink;
		String mTel= adapter.getItem(row).telephone;
		String mMail= adapter.getItem(row).mail;
		
		
		// Each __NAME__ placeholder is replaced either with the item's value or with an empty
		// string, so no placeholder text is left in the page.
		String stringForWebView = baseHtmlData;
		
		if(mTitle!=null&&mTitle!="") stringForWebView = stringForWebView.replace("__TITLE__", mTitle);
		else stringForWebView = stringForWebView.replace("__TITLE__", "");
		
		if(mImage!=null&&mImage!="") stringForWebView = stringForWebView.replace("__IMAGE__", mImage);
		else stringForWebView = stringForWebView.replace("__IMAGE__", "");
		
		if(mchapo!=null&&mchapo!="") stringForWebView = stringForWebView.replace("__CHAPO__", mchapo);
		else stringForWebView = stringForWebView.replace("__CHAPO__", "");
				
		if(mText!=null&&mText!="") stringForWebView = stringForWebView.replace("__DETAIL__","" + mText + "");
		else stringForWebView = stringForWebView.replace("__DETAIL__", "");
		
		if(mLieu1!=null&&mLieu1!="") stringForWebView = stringForWebView.replace("__LIEU1__",""+mLieu1 + "<br>");
		else stringForWebView = stringForWebView.replace("__LIEU1__", "");
		
		if(mLieu2!=null&&mLieu2!="") stringForWebView = stringForWebView.replace("__LIEU2__",""+mLieu2 + "<br>");
		else stringForWebView = stringForWebView.replace("__LIEU2__", "");
		
		// Phone, mail and web values are wrapped in tel:, mailto: and plain links so taps in the
		// WebView hand them to the matching handler.
		if(mTel!=null&&mTel.length()>0) stringForWebView = stringForWebView.replace("__TEL__","Téléphone : <a href=tel:"+mTel+">"+mTel + "</A><br>");
		else stringForWebView = stringForWebView.replace("__TEL__", "");
		
		if(mMail!=null&&mMail.length()>0) stringForWebView = stringForWebView.replace("__MAIL__","Messagerie : " + "<a href=mailto:"+mMail+">"+mMail + "</A><br>");
		else stringForWebView = stringForWebView.replace("__MAIL__", "");
		
		if(mLink!=null&&mLink.length()>0) stringForWebView = stringForWebView.replace("__WEBLINK__","Lien Web : " + "<A HREF="+mLink+">"+mLink + "</A><br>");
		else stringForWebView = stringForWebView.replace("__WEBLINK__", "");
		
		// Loaded with the JSON server's directory as the base URL, so relative paths in the
		// template and in fields such as the image markup resolve against that server.
		mWebView.loadDataWithBaseURL("http://www.regional-guide.example/fr/json/", stringForWebView, "text/html", "utf-8", null); 		
		
		
	}	
   
    /**
     * Process-wide image loader: a soft-reference cache keyed by URL, a six-thread download pool,
     * and a map recording the last URL requested for each ImageView so a late download cannot
     * overwrite a reused row.
     */
    public static enum BitmapManager {
        INSTANCE;
        Bitmap placeholder;             
        /**
         * Weak keys let ImageViews of discarded rows be collected; the map is synchronized because
         * pool threads and the UI thread both use the manager.
         */
        Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
        private final Map<String, SoftReference<Bitmap>> cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
        private final ExecutorService pool = Executors.newFixedThreadPool(6);
        public void setPlaceholder(Bitmap bmp){
            placeholder = bmp;
        }

        /**
         * Returns null both when the URL was never cached and when the soft reference has been
         * cleared under memory pressure.
         */
        public Bitmap getBitmapFromCache(String url){
            return cache.containsKey(url) ? cache.get(url).get() : null;
        }

        /**
         * The Handler binds to the calling thread's looper, so this must be called on the UI
         * thread; the result is applied there only if the view is still tagged with this URL, and
         * a failed download shows the placeholder.
         */
        public void queueJob(final String url, final ImageView imageView,final int maxWidth,final int maxHeight) {
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {                	
                    String tag = imageViews.get(imageView);
                    if (tag != null && tag.equals(url)) {                    	
                        if (msg.obj != null) {                        	
                            imageView.setImageBitmap((Bitmap) msg.obj);
                        } else {
                        	imageView.setImageBitmap(placeholder);                     
                        }
                    }
                }
            };

            pool.submit(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bmp = downloadBitmap(url,maxWidth,maxHeight);
                    Message message = Message.obtain();
                    message.obj = bmp;
                    handler.sendMessage(message);
                }
            });
        }

        /**
         * The adapter passes the literal "Null" when an item has no cover; that value clears the
         * view's entry so pending downloads for it are ignored, and shows the placeholder.
         * Otherwise a cached bitmap is shown at once, or the placeholder while a download is
         * queued.
         */
        public void loadBitmap(String url, ImageView imageView, int maxWidth, int maxHeight) {
        	if(url!="Null"){
	            imageViews.put(imageView, url);
	            Bitmap bitmap = getBitmapFromCache(url);
	
	            if (bitmap != null) {
	                imageView.setImageBitmap(bitmap);
	            } else {
	            	imageView.setImageBitmap(placeholder);
	                queueJob(url, imageView,maxWidth,maxHeight);
	            }
        	}
        	else
        	{
        		imageViews.remove(imageView);
        		imageView.setImageBitmap(placeholder);
        	}
        }
        
        /**
         * Downloads and decodes the image, scales it, caches it and returns it; any failure
         * returns null and caches nothing. With one bound at 0 the other keeps the aspect ratio:
         * for example, a 200x100 image with maxWidth 0 and maxHeight 80 becomes 160x80. With both
         * at 0 the image keeps its own size.
         */
        final Bitmap downloadBitmap(String url, int maxWidth, int maxHeight) {
            InputStream is = null;
            try {
                is = (InputStream) new URL(url).getContent();
                Bitmap bitmap = BitmapFactory.decodeStream(new FlushedInputStream(is));
                if (bitmap ==null) {
                	Log.i("après downloadBitmap--->BitmapFactory", "Bitmap nulle !!!!!!");
                	return null;
                    }
                else
                    {
                		if(maxWidth==0&&maxHeight==0){
                			int thewidth=bitmap.getWidth();
                			int theheight=bitmap.getHeight();
                			bitmap = Bitmap.createScaledBitmap(bitmap, thewidth, theheight, true);
                		}
                		else if(maxWidth==0){
                			float thewidth=bitmap.getWidth();
                			float theheight=bitmap.getHeight();
                			Double scaleDouble = new Double(round(maxHeight*thewidth/theheight,0));
                			int scale =scaleDouble.intValue(); 
                			bitmap =Bitmap.createScaledBitmap(bitmap, scale, maxHeight, true);
	                	}              		
                		else if(maxHeight==0){
                			float thewidth=bitmap.getWidth();
                			float theheight=bitmap.getHeight();
                			Double scaleDouble = new Double(round(maxWidth*theheight/thewidth,0));
                			int scale =scaleDouble.intValue(); 
                			bitmap =Bitmap.createScaledBitmap(bitmap, maxWidth, scale, true);
                		}
		                	else{
		                			bitmap =Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, true);
		                		}
                		cache.put(url, new SoftReference<Bitmap>(bitmap));
                		return bitmap;  
                    }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            	} finally {
                if (is != null) try { is.close(); } catch (IOException e) {}
            }
            return null;
        	}
    }
    
    /**
     * Rounds half up to howmuch decimal places for non-negative input, for example round(150.4, 0)
     * gives 150 and round(1.25, 1) gives 1.3.
     */
    private static double round(double what,int howmuch)
    { 
        
      return (int)(Math.pow(10,howmuch)*what+0.5)/Math.pow(10,howmuch); 
    }
    
    
    /**
     * Wraps a network stream for BitmapFactory.decodeStream: skip keeps going until n bytes are
     * skipped, and when the underlying skip makes no progress it reads a single byte instead,
     * stopping only at end of stream.
     */
    static class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }
        
        @Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                      int b = read();
                      if (b < 0) {
                          break; 
                      } else {
                          bytesSkipped = 1;
                      }
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }

    
	/**
	 * Adapter for result rows; the layout id passed to super is 0 because getView inflates its own
	 * row layout. Creating it sets the shared placeholder image on BitmapManager.
	 */
	private static class ResultsAdapter extends ArrayAdapter<ResultItem> {
	    private final LayoutInflater mLayoutInflater;
	    
	    ResultsAdapter(Activity activity) {
	        super(activity, 0);
	        mLayoutInflater = LayoutInflater.from(activity);
	        Resources res = getContext().getResources();
	        BitmapManager.INSTANCE.setPlaceholder(BitmapFactory.decodeResource(res, R.drawable.preload_musee));
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        final ViewHolder holder;
	        if (convertView == null) {
	            convertView = mLayoutInflater.inflate(R.layout.submusee_activity_item, parent, false);
	            holder = new ViewHolder();
	            holder.cover = ((ImageView) convertView.findViewById(R.id.imageView1));
	            holder.title = (TextView) convertView.findViewById(R.id.sub_titre);
	            holder.lieu = (TextView) convertView.findViewById(R.id.sub_lieu);
	            holder.distance = (TextView) convertView.findViewById(R.id.sub_distance);
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        // Rows are filled only while the list is showing; in map mode the reused view is
	        // returned as it is.
	        if(whichView!=1){
		        ResultItem rItem = getItem(position);
		        holder.title.setText(rItem.title);
		        holder.title.setText(rItem.title);
		        holder.distance.setText(rItem.distance);
		        holder.lieu.setText(rItem.lieu);
		        if(rItem.coverName!=null&&rItem.coverName!=""){
		        	holder.cover.setTag(rItem.coverName);
		        	BitmapManager.INSTANCE.loadBitmap(rItem.coverName, holder.cover, 0, 0);
		        	}
		        else{
		        	// Rows without a cover get a position-based tag and the "Null" sentinel, so
		        	// any pending download for a reused view is discarded.
		        	holder.cover.setTag("Null"+String.valueOf(position));
		        	BitmapManager.INSTANCE.loadBitmap("Null",holder.cover, 0, 0);
		        	}	 
	        }
	        return convertView;
	    }
	}
	
	/**
	 * One place parsed from a JSON record, holding its display strings. Its constructor reads the
	 * static current_latitude, current_longitude and itemizedOverlay, so these must be set before
	 * any item is built.
	 */
	private static class ResultItem {
		public double round(double what,int howmuch)
	    { 
	        
	      return (int)(Math.pow(10,howmuch)*what+0.5)/Math.pow(10,howmuch); 
	    }
		
		/**
		 * Joins the non-empty parts as "number, street, town", leaving out any part that is empty.
		 */
		public String lieuOfCell(String numrue,String rue, String ville)
		{
			String returnLieu="";			
			{
				if(numrue!=null&&!numrue.equals(""))
				{
					returnLieu+=numrue+", ";
				};
				if(rue!=null&&!rue.equals(""))
				{
					returnLieu+=rue+", ";
				}
				if(ville!=null&&ville!="")
				{
					returnLieu+=ville;
				}
			}
			return returnLieu;
		}
		
	    final JSONObject item;
	    String title="";
	    String lieu ="";
	    String distance="";
	    double latitude=0,longitude=0;
	    String chapo="";
	    String text="";
	    String imageName="";
	    String webLink="";
	    String telephone="";
	    String mail="";
	    String numrue="";
	    String rue="";
		String cp="";
		String ville="";
	    String coverName="";

	    ResultItem(JSONObject item) {
	        this.item = item;
	        try {	        	
	        	// Takes the first src='...' value from the markup in visuel1 and prefixes it with
	        	// the server directory; for example, markup containing src='img/a.jpg' yields the
	        	// path img/a.jpg.
	        	Pattern link = Pattern.compile("src='[^']*'"); 
	            Matcher matcher = link.matcher(item.getString("visuel1"));
	        	if(matcher.find())
	        	{
	        		String linkstr = matcher.group().replaceFirst("src='","").replaceFirst("'", "");
	        		coverName="http://www.regional-guide.example/fr/json/"+linkstr;
	        	}
	        	else
	        	{
	        		coverName="";
	        		Log.v("---->Cover Name Vide", "Cover Name Vide");
	        	}
	            title = item.getString("titre");
	            latitude = Double.parseDouble(item.getString("latitude"));
	            longitude = Double.parseDouble(item.getString("longitude"));
	            
	            
              	float[] dist = new float[3];
              	
              	// Distance is measured from the coordinates of the current search, not from the
              	// latest fix, so it matches the search that fetched the item.
              	Location.distanceBetween(current_latitude,current_longitude,latitude,longitude,dist);
              	Double dist_m = new Double(round(dist[0],0));
              	int dist_m_int=dist_m.intValue();
              	// For example, 2345 m becomes "2km 345m" and 850 m becomes "850m".
              	if(dist_m_int>999)
              	{
              	distance=String.valueOf(dist_m_int/1000)+"km "+String.valueOf(dist_m_int%1000)+"m";
              	}
              	else
              	{
              	distance=String.valueOf(dist_m_int%1000)+"m";
              	} 	        	 
	    		// GeoPoint takes microdegrees, so 49.5 degrees becomes 49500000.
	    		Double lat = latitude*1E6;
				Double lng = longitude*1E6;
				chapo= item.getString("sous_titre");	
                text= item.getString("descript1");
                imageName=item.getString("visuel1");
                telephone=item.getString("tel");
				mail=item.getString("mail");				
				webLink=item.getString("web");
				numrue=item.getString("numrue");
				rue=item.getString("rue");
				cp=item.getString("cp");
				ville=item.getString("ville");
				int value = 0;
				// In the list cell the street number is kept only when it parses as a positive
				// integer, so "12bis" is dropped here although displayDetail shows numrue as it
				// is.
				if(numrue!=null&&numrue!="")
				{
					try {
						value = Integer.parseInt(numrue);
					} catch (NumberFormatException nfe) {
						value = 0;
					}
					if(value>0){
					lieu+=numrue+", ";}
				};
				if(rue!=null&&!rue.equals(""))
				{
					lieu+=rue+", ";
				}
				if(cp!=null&&cp!="")
				{
					try {
						value = Integer.parseInt(cp);
					} catch (NumberFormatException nfe) {
						value = 0;
					}
					if(value>0){
					lieu+=cp+" ";}
				}
				if(ville!=null&&ville!="")
				{
					lieu+=ville;
				}
	    		// A JSONException on any field above skips the rest, leaving the later fields at
	    		// "" and adding no marker, while the item itself is still returned.
	    		itemizedOverlay.addNewItem(new GeoPoint(lat.intValue(),lng.intValue()),title,String.valueOf(0));	        	
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }        
	    }

	    @Override
	    public String toString() {
	        return title;
	    }
	}
	
	/**
	 * Caches a row's child views in the row's tag so getView does not repeat its findViewById
	 * calls when a row is reused.
	 */
	private static class ViewHolder {
	    ImageView cover;	
		String coverName;
	    TextView title;
	    TextView lieu;
	    TextView distance;
	    JSONObject item;
	}
	
}
