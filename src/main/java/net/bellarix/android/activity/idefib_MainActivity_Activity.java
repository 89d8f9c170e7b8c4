/*
 * Finds the device position, downloads an XML list of nearby defibrillators and shows them as list
 * rows and map pins, with a detail pane offering a call and map directions. onCreate builds the
 * views, overlays, progress dialog and adapter, then asks MyLocation for a position.
 * locationResult applies a fallback, builds mUrl and runs DownloadTask, which calls addResults in
 * the background and attaches the adapter afterwards. Static fields carry the position, pin
 * overlay and pin images into the static ResultItem constructor, which computes distances and adds
 * pins. Taps start a 300 ms highlight, then animation_Runnable performs the action named in
 * runnable_Anim_Ident.
 */
package net.bellarix.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import eu.dalsano.ImageDownloader;
import eu.dalsano.MyLocation;
import eu.dalsano.Utils;
import eu.dalsano.util.ImageUtilities;

import java.util.List;

import net.bellarix.android.R;
import net.bellarix.android.iDefibItemizedOverlay;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class idefib_MainActivity_Activity extends MapActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	public static final String TAG = "MuseeActivity";

	/**
	 * Static so the static ResultItem constructor can read them. locationResult sets them before
	 * starting the download, so each distance is measured from the point sent in mUrl, and the
	 * directions link starts from it too.
	 */
	public static double current_latitude = 0;
	public static double current_longitude = 0;
	/**
	 * Row tapped last in onItemClick; the "detail" action resets its highlight and opens the
	 * detail pane only when it is set.
	 */
	public static View selectedView;
	/**
	 * 0 while vf shows the list (child 0), 1 while it shows the map; switchViews keeps it in step
	 * with vf.
	 */
	public static int whichView = 0;
	/**
	 * 0 while globalflipper shows the list/map pane, 1 while it shows the detail pane; the back
	 * key and both back arrows branch on it.
	 */
	public static int whichGlobalView = 0;
	/**
	 * Adapter position of the item in the detail pane; the call and directions buttons and the
	 * list scroll on return read it.
	 */
	public static int currentIndex = 0;
	
	/**
	 * Number of downloaded nodes; only logged.
	 */
	private static int NombreDeItems = 0;
	
	private GeoPoint gp;
	private MapController mapControl;
	private MapView mapView;
	private MyLocationOverlay myLocationOverlay;
	private Drawable drawable1;
	/**
	 * Static so ResultItem, a static nested class, can add each pin to itemizedOverlay while
	 * parsing.
	 */
	private static List<Overlay> mapOverlays;
	private static iDefibItemizedOverlay itemizedOverlay;
	
	private ViewFlipper globalflipper;
	private ViewFlipper vf;
	protected ImageButton backReturn;
	/**
	 * Single slot naming the action animation_Runnable performs. It is compared by reference,
	 * which matches because every writer assigns the same string literals, and equal literals are
	 * one interned object. A second tap within 300 ms overwrites the slot, so the first posted run
	 * performs the later action and clears it, and the second run finds null and does nothing.
	 */
	public static String runnable_Anim_Ident=null;
	private Runnable animation_Runnable = new Runnable() {
		    public void run() {

		    	// Back arrow on the list/map pane: closes the map if it is shown, otherwise ends
		    	// the activity.
		    	if (runnable_Anim_Ident=="backReturn") {
   					TransitionDrawable drawable = (TransitionDrawable) backReturn.getDrawable();
   					drawable.resetTransition();
   					
   					if (whichView==1) {
   						switchViews();
   					}
					else
						finish();
				}
				
				// Back arrow of the detail pane: returns globalflipper to the list/map pane.
				if (runnable_Anim_Ident=="back") {
					TransitionDrawable drawable = (TransitionDrawable) back.getDrawable();
					drawable.resetTransition();
					
					whichGlobalView=0;
					globalflipper.showPrevious();
				}
				
				// Delayed part of a row tap: the detail text was already filled in onItemClick, so
				// only the flip remains.
				if (runnable_Anim_Ident=="detail") {
					
					if (selectedView != null) {
						TransitionDrawable drawable = (TransitionDrawable) selectedView.getBackground();
						drawable.resetTransition();
						
						// Seulement si il y a des résultats
						whichGlobalView = 1;
						globalflipper.showNext();
					}
				}
				
				// Each branch resets its button's highlight before acting, so the button looks
				// normal again when the user comes back from the dialer or map.
				if (runnable_Anim_Ident=="iDefibDetail_BoutonTel") {
					TransitionDrawable drawable = (TransitionDrawable) iDefibDetail_BoutonTel.getDrawable();
					drawable.resetTransition();
					iDefibDetail_BoutonTelCall();
				}
				
				if (runnable_Anim_Ident=="iDefibDetail_BoutonRouge") {
					TransitionDrawable drawable = (TransitionDrawable) iDefibDetail_BoutonRouge.getDrawable();
					drawable.resetTransition();
					iDefibDetail_BoutonRougeCall();
				}
				// Cleared so a later run posted without a new ident does nothing.
				runnable_Anim_Ident=null;
		    }
	};

	MyLocation myLocation = new MyLocation();
	
	protected ImageButton back;
	
	private ResultsAdapter adapter;
	protected Button switchButton;
	/**
	 * Static flag, false until the first DownloadTask finishes, so the list/map toggle is ignored
	 * before the adapter is attached.
	 */
	private static boolean canSwitchViews = false;
	protected ImageButton iDefibDetail_BoutonTel;
	protected ImageButton iDefibDetail_BoutonRouge;
	
	private Drawable[] icones;
	/**
	 * Five pin images; an item with entity code n gets epingles[n-1], so only codes 1 to 5 have a
	 * pin.
	 */
	private static Drawable[] epingles;

	/**
	 * Built in locationResult from the final position and read once by DownloadTask in its
	 * background step.
	 */
	private String mUrl;
	
	/**
	 * Shown as indeterminate and cancelable before the location request, dismissed in
	 * DownloadTask.onPostExecute.
	 */
	private ProgressDialog pd;
	
	private ListView itemlist;
	
	/**
	 * Dismisses any showing dialog before opening a new one so two never stack, then rebuilds the
	 * overlay list so it holds exactly the location marker and the pin overlay.
	 */
	private void createList() {
		Log.v("idefib_MainActivity_Activity", "createList");
		if(pd != null && pd.isShowing()) pd.dismiss();
		pd = ProgressDialog.show(this, "Working..", "Chargement en cours...", true, true);
		
		itemlist = (ListView)findViewById(R.id.sublistView);
		itemlist.setOnItemClickListener(this);
		adapter = new ResultsAdapter(this);

 		mapOverlays = mapView.getOverlays();
		
		if (!mapOverlays.isEmpty()) {
			mapOverlays.clear();
			mapView.invalidate();
		}
	
		// Overlays draw in list order, so pins are drawn above the location marker.
		mapOverlays.add(myLocationOverlay);
		mapOverlays.add(itemizedOverlay);
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		Log.v("idefib_MainActivity_Activity", "onCreate");

	    ImageUtilities.cleanupCache();
	    
	    super.onCreate(savedInstanceState);
	    // Must run before setContentView, as Android accepts window features only before content
	    // is added.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.flipper_idefibdetail_activity);
	    
		globalflipper = (ViewFlipper)findViewById(R.id.globalFlipper);
		vf = (ViewFlipper)findViewById(R.id.viewFlipper);
		// A new instance starts on the list: its flippers show child 0.
		whichView = 0;
		whichGlobalView = 0;
		switchButton = (Button)findViewById(R.id.switchButton);
		switchButton.setOnClickListener(this);
		
		backReturn = (ImageButton)findViewById(R.id.backReturn);
		backReturn.setOnClickListener(this);
		back = (ImageButton)findViewById(R.id.back);
		back.setOnClickListener(this);
		iDefibDetail_BoutonTel = (ImageButton)findViewById(R.id.iDefibDetail_BoutonTel);
		iDefibDetail_BoutonTel.setOnClickListener(this);
		iDefibDetail_BoutonRouge = (ImageButton)findViewById(R.id.iDefibDetail_BoutonRouge);
		iDefibDetail_BoutonRouge.setOnClickListener(this);
		
		mapView = (MapView) findViewById(R.id.mv);
		mapView.setSatellite(false);
		mapView.setTraffic(false);
		mapView.setBuiltInZoomControls(true);
		int maxZoom=mapView.getMaxZoomLevel();
		// Two levels below the deepest zoom: a maximum of 21 gives 19.
		int initZoom = (int)Math.floor(maxZoom-2);
		
		mapControl = mapView.getController();
		mapControl.setZoom(initZoom);

		// Clearing drops any overlay already on this map's list before the new ones are added.
		mapOverlays = mapView.getOverlays();

		if (!mapOverlays.isEmpty()) {
			mapOverlays.clear();
			mapView.invalidate();
		}
  
		myLocationOverlay = new MyLocationOverlay(this, mapView);
		mapOverlays.add(myLocationOverlay);
		myLocationOverlay.enableCompass();
		myLocationOverlay.enableMyLocation();
		// Centers the map on the overlay's first fix; this only moves the map, while list
		// distances use the MyLocation result.
		myLocationOverlay.runOnFirstFix(new Runnable() {
			public void run() {
				mapControl.animateTo(myLocationOverlay.getMyLocation());
			}
		});

		icones = new Drawable[3];
		
		icones[0] = getResources().getDrawable(R.drawable.site_epingle);
		icones[1] = getResources().getDrawable(R.drawable.cg76_gfx_heart_idefib);
		icones[2] = getResources().getDrawable(R.drawable.cg76_gfx_puce_orange);
		
		// Index is the entity code minus one; see the pin lookup in ResultItem.
		epingles = new Drawable[5];
		epingles[0] = getResources().getDrawable(R.drawable.cg76_idefib_id1);
		epingles[1] = getResources().getDrawable(R.drawable.cg76_idefib_id2);
		epingles[2] = getResources().getDrawable(R.drawable.cg76_idefib_id3);
		epingles[3] = getResources().getDrawable(R.drawable.cg76_idefib_id4);
		epingles[4] = getResources().getDrawable(R.drawable.cg76_idefib_id5);
		
		// Built before any item is parsed because ResultItem adds pins to it directly.
		itemizedOverlay = new iDefibItemizedOverlay(icones, mapView, this);
		mapOverlays.add(itemizedOverlay);

		Log.v("idefib_MainActivity_Activity", "createList");
		
		// Same steps as createList: a fresh dialog, the list listener, an empty adapter, and the
		// overlay list reset to the location marker followed by the pins.
		if(pd != null && pd.isShowing()) pd.dismiss();
		pd = ProgressDialog.show(this, "Working..", "Chargement en cours...", true, true);
		
		itemlist = (ListView)findViewById(R.id.sublistView);
		itemlist.setOnItemClickListener(this);
		adapter = new ResultsAdapter(this);

 		mapOverlays = mapView.getOverlays();
		
		if (!mapOverlays.isEmpty()) {
			mapOverlays.clear();
			mapView.invalidate();
		}
	
		mapOverlays.add(myLocationOverlay);
		mapOverlays.add(itemizedOverlay);
		
		// Starts the chain locationResult, DownloadTask, addResults, onPostExecute; nothing is
		// listed before it completes.
		myLocation.getLocation(this, locationResult);
	}
	
	
	@Override
	protected void onStop() {
		// Stops compass and location updates while the activity is hidden; onRestart, which runs
		// only after onStop, turns them back on, and the first start relies on onCreate.
		myLocationOverlay.disableCompass();
		myLocationOverlay.disableMyLocation();
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		myLocationOverlay.enableCompass();
		myLocationOverlay.enableMyLocation();
	}
	
	private void iDefibDetail_BoutonTelCall() {
		try {
			 // ACTION_CALL dials at once instead of opening the dialer; an address without a phone
			 // element holds an empty string, giving a bare tel: URI.
			 Intent callIntent = new Intent(Intent.ACTION_CALL);
			 callIntent.setData(Uri.parse("tel:"+adapter.getItem(currentIndex).phone));
			 startActivity(callIntent);
		 } catch (ActivityNotFoundException e) {
			 Log.e("helloandroid dialing example", "Call failed", e);
			}
	}
	
	private void iDefibDetail_BoutonRougeCall() {
		String footFlag = "";
		// Under 150 m the walking flag is appended: 120 m asks for walking directions, 150 m
		// leaves the default mode.
		if (adapter.getItem(currentIndex).distanceInt < 150)
			{ footFlag="&dirflg=w";};
		
		// Start is the position used for the download, possibly the fallback; end is the item's
		// parsed coordinates.
		String urlString =	"http://maps.google.com/maps?saddr="+String.valueOf(current_latitude)+","+String.valueOf(current_longitude)+
							"&daddr="+String.valueOf(adapter.getItem(currentIndex).latitude)+","+String.valueOf(adapter.getItem(currentIndex).longitude)+
							footFlag;

		try {
			Uri uriUrl = Uri.parse(urlString);
			Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
			startActivity(launchBrowser);
		} catch (ActivityNotFoundException e) {
			 Log.e("helloandroid dialing example", "Call failed", e);
			}
	}
 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    
		// Order: detail pane first, then map, and only from the plain list does the default
		// handling finish the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	        Log.d(this.getClass().getName(), "back button pressed");
	        
	        if (whichGlobalView==1 ) {
	        	Log.v("onClick ---->","back : "+String.valueOf(currentIndex));
	    		// Scrolls so the row above the chosen one is at the top: index 5 selects row 4,
	    		// while indexes 0 and 1 select row 0, so the chosen row stays visible on return.
	    		if (currentIndex>=0 && currentIndex < adapter.getCount()) {
	    			if (currentIndex<2)
	    				itemlist.setSelection(0);
	    			else itemlist.setSelection(currentIndex-1);
	    		}

				// Returning true consumes the key; the flip itself happens 300 ms later in
				// animation_Runnable.
				TransitionDrawable drawable = (TransitionDrawable) back.getDrawable();
				drawable.startTransition(300);
				Handler myHandler = new Handler();
				runnable_Anim_Ident="back";
				myHandler.postDelayed(animation_Runnable, 300); 
	        	return true;
	        }
	        
	        if (whichView==1) {
	        	switchViews();
	        	return true;
	        }
		}
	
		return super.onKeyDown( keyCode, event );
	}
	  
    @Override
	public void onClick(View v){
    	
    	
    	// Ignored until the first download has filled the list.
    	if (v==switchButton && canSwitchViews){
    		switchViews();
    	}

		// The checks are separate ifs, but each compares v with a different button, so one click
		// runs at most one branch.
		if (whichGlobalView==0 && v==backReturn) {
			TransitionDrawable drawable = (TransitionDrawable) backReturn.getDrawable();
			drawable.startTransition(300);
			Handler myHandler = new Handler();
			runnable_Anim_Ident="backReturn";
			myHandler.postDelayed(animation_Runnable, 300); 
		}

	
		// Same path as the back key on the detail pane.
		if (whichGlobalView==1 && v ==back) {
        	Log.v("onClick ---->","back : "+String.valueOf(currentIndex));
    		if (currentIndex>=0 && currentIndex < adapter.getCount()) {
    			if (currentIndex<2)
    				itemlist.setSelection(0);
    			else itemlist.setSelection(currentIndex-1);
    		}

			TransitionDrawable drawable = (TransitionDrawable) back.getDrawable();
			drawable.startTransition(300);
			Handler myHandler = new Handler();
			runnable_Anim_Ident="back";
			myHandler.postDelayed(animation_Runnable, 300); 
        }
    	
    	// A Handler created here on the UI thread runs the action on that thread once the 300 ms
    	// highlight has played.
    	if (v==iDefibDetail_BoutonTel) {
		    Log.v("onClick ---->","iDefibDetail_BoutonTel");
    		
			TransitionDrawable drawable = (TransitionDrawable) iDefibDetail_BoutonTel.getDrawable();
			drawable.startTransition(300);
			Handler myHandler = new Handler();
			runnable_Anim_Ident="iDefibDetail_BoutonTel";
			myHandler.postDelayed(animation_Runnable, 300); 
    	}  
    	
    	if (v==iDefibDetail_BoutonRouge) {
		    Log.v("onClick ---->","iDefibDetail_BoutonRouge");
    		
			TransitionDrawable drawable = (TransitionDrawable) iDefibDetail_BoutonRouge.getDrawable();
			drawable.startTransition(300);
			Handler myHandler = new Handler();
			runnable_Anim_Ident="iDefibDetail_BoutonRouge";
			myHandler.postDelayed(animation_Runnable, 300); 
    	}
    }
    
    
    private void refreshNews() {

    	// Same list as the field; attaching the adapter makes the rows appear, and invalidating
    	// redraws the pins added during parsing.
    	ListView itemlist = (ListView)findViewById(R.id.sublistView);
    	itemlist.setAdapter(adapter);
    	itemlist.setOnItemClickListener(this);
    	mapView.invalidate();
    }
    
    public MyLocation.LocationResult locationResult = new MyLocation.LocationResult(){
        @Override
        public void gotLocation(Location location){
            //Got the location!
			boolean horsZone = false;
            // A null location counts as out of zone and gets the fallback position.
            if (location!=null) {
            	current_latitude = location.getLatitude();
    	        current_longitude = location.getLongitude();
    	        Log.v("current_latitude : ",String.valueOf(current_latitude)+
    	             			                 " - current_longitude : "+String.valueOf(current_longitude));
    	        
                // Accepted box: latitude 48.7 to 50.5 and longitude 0.1 to 2.1, bounds included. A
                // fix at 48.85, 2.35 fails on longitude and is replaced.
                if ( current_latitude <  48.7) horsZone=true;
                if ( current_latitude >  50.5) horsZone=true;
                
                if ( current_longitude <  0.1) horsZone=true;
                if ( current_longitude >  2.1) horsZone=true;
            }
            else horsZone=true;
            
            // Hors zone ou position inconnue : position par défaut
            if ( horsZone ) {
            	// Fixed fallback used for the query, the distances and the directions start.
            	current_latitude = 49.6733551;
                current_longitude = 0.492797;
            }
            
            // Coordinates go into the path as Double.toString values.
            mUrl = "http://wap.backend.example/WS_DIR/wsCG76/defibrilator/latitude/"+String.valueOf(current_latitude)+"/longitude/"+String.valueOf(current_longitude)+"/?UA==iPhone";
            Log.v("mUrl --->",mUrl);
            
    	    new DownloadTask().execute();
        }
    };

    private void computeNewList() {
    	// Repeats the location request, which starts another download into the same adapter.
    	myLocation.getLocation(this, locationResult);
    }

	private final ImageDownloader imageDownloader = new ImageDownloader();

    
    /**
     * Runs on the AsyncTask background thread, which downloads. The items and their pins are added
     * on the UI thread, before the adapter is attached to the list in refreshNews.
     */
    private void addResults(String url) {

	        // Runs on the background thread; a null result adds nothing, leaving the list empty
	        // once attached.
	        final NodeList nodeList = Utils.getXMLfromURL(url,"defibrilator");
	        
	        if (nodeList != null) {
	        	// ArrayAdapter is changed on the UI thread; nodeList is final so the runnable can
	        	// capture it.
	        	runOnUiThread(new Runnable() {
	        		public void run() {
		        NombreDeItems= nodeList.getLength();
	        	Log.v("NombreDeItems",String.valueOf(NombreDeItems));
	        	
		        try {
		        	// Any exception, such as a node that is not an Element, ends the loop and is
		        	// swallowed, keeping the items already added.
		        	for (int i = 0; i < nodeList.getLength(); i++) {
		          	  Node node = nodeList.item(i);
		          	  Element fstElmnt = (Element) node;
		          	
		          	  	// The constructor also adds the pin, so an item and its pin are created
		          	  	// together on this thread.
		          	  	ResultItem theItem = new ResultItem(fstElmnt);
		          	  	adapter.add(theItem);

					}
		        } catch	(Exception e)	{}
	        		}
	        	});
	        }
	    }

  // Class d'enregistrement de chaque page visible
  private static class ResultItem {
	  
	  final String id;
	  final String entity;
	  final double latitude;
	  final double longitude;
	  final String access;
	  final String number;
	  final String building;
	  final String street;
	  final String cp;
	  final String city;
	  final String phone;
	  final String distance;
	  final String title;
	  final int distanceInt;
	  
	  /**
	   * Scales by 10^howmuch, adds 0.5 and truncates, rounding half up for non-negative values:
	   * round(1234.6, 0) gives 1235.0 and round(1234.4, 0) gives 1234.0.
	   */
	  public double round(double what, int howmuch){
	    return (int)(what * Math.pow(10, howmuch) + 0.5) / Math.pow(10, howmuch);
	  };
	  
	  // Constructeur de la classe
	  ResultItem(Element fstElmnt) {
	  
		  // Parsed into locals and copied to the final fields after the try, so every field is
		  // assigned exactly once even when parsing throws partway; fields not reached keep null,
		  // 0 or their defaults.
		  String entity = null;
		  String id = null;
		  double latitude=0;
		  double longitude=0;
		  String access = null;

		  String number = null;
		  String building = null;
		  String street = null;
		  String cp = null;
		  String city = null;
		  String phone = null;
		  String distance = null;
		  String title = null;

		  int distanceInt =0;
	
			try {
				// getElementsByTagName searches the descendants of fstElmnt, not the element
				// itself, and only the first match is used; with none, every field stays null or
				// zero.
				NodeList defibrilatorList = fstElmnt
						.getElementsByTagName("defibrilator");

				if (defibrilatorList.getLength() > 0) { 

					Element defibrilatorListElement = (Element) defibrilatorList
							.item(0);

					id = defibrilatorListElement.getAttribute("id");
					entity = defibrilatorListElement.getAttribute("entity");
					
					Log.v("ResultItem : ",id+" - entity : "+entity);

					// A missing attribute reads as an empty string, which parseDouble rejects; the
					// catch below then leaves this and all later fields unset.
					latitude = Double.parseDouble(defibrilatorListElement
							.getAttribute("latitude"));
					longitude = Double.parseDouble(defibrilatorListElement
							.getAttribute("longitude"));
					
					Log.v("ResultItem : latitude ",String.valueOf(latitude)+" - longitude : "+String.valueOf(longitude));
					
					// distanceBetween writes metres to dist[0] and, given three slots, the initial
					// and final bearings to dist[1] and dist[2].
					float dist[] = new float[3];
					Location.distanceBetween(current_latitude,current_longitude, latitude, longitude, dist);
					
					// Rounded to whole metres: 1234.6 m gives 1235.
					int dist_m_int = new Double(round(dist[0], 0)).intValue();
					distanceInt = dist_m_int;
					
					// 2345 gives "2km 345m", 1000 gives "1km 0m", 999 gives "999m".
					if (dist_m_int > 999)
						distance =  String.valueOf(dist_m_int/1000)+"km "+String.valueOf(dist_m_int%1000)+"m";
					else
						distance =  String.valueOf(dist_m_int%1000)+"m";
					
					Log.v("--> distance",distance);

					// Microdegrees for GeoPoint: 49.5 becomes 49500000, truncated by intValue.
					Double lat = latitude * 1E6;
					Double lng = longitude * 1E6;
					
					NodeList accessList =  defibrilatorListElement
					.getElementsByTagName("access");
					// An access element with no child node makes getFirstChild null and throws;
					// the catch then leaves access and the address fields null.
					if (accessList.getLength() > 0) { 
						access = ((Element) accessList.item(0))
							.getFirstChild().getNodeValue();
					} else {
						access="Non défini";
					}
					
					NodeList addressList =  defibrilatorListElement
					.getElementsByTagName("address");

					// Each missing address part becomes an empty string, which rueOfCell and
					// villeOfCell skip; a missing address element leaves them all null.
					if (addressList.getLength() > 0) { 
						
						Element addressElement = (Element) addressList.item(0);

						NodeList numberList =  addressElement
							.getElementsByTagName("number");
						if (numberList.getLength() > 0) { 
							number = ((Element) numberList.item(0))
								.getFirstChild().getNodeValue();
						} else {
							number = "";
						}

						NodeList buildingList =  addressElement
						.getElementsByTagName("building");
						if (buildingList.getLength() > 0) { 
							building = ((Element) buildingList.item(0))
								.getFirstChild().getNodeValue();
						} else {
							building = "";
						}
						
						NodeList streetList =  addressElement
						.getElementsByTagName("street");
						if (streetList.getLength() > 0) { 
							street = ((Element) streetList.item(0))
								.getFirstChild().getNodeValue();
						} else {
							street = "";
						}

						NodeList cpList =  addressElement
						.getElementsByTagName("cp");
						if (cpList.getLength() > 0) { 
							cp = ((Element) cpList.item(0))
								.getFirstChild().getNodeValue();
						} else {
							cp = "";
						}

						NodeList cityList =  addressElement
						.getElementsByTagName("city");
						if (cityList.getLength() > 0) { 
							city = ((Element) cityList.item(0))
								.getFirstChild().getNodeValue();
						} else {
							city = "";
						}

						NodeList phoneList =  addressElement
						.getElementsByTagName("phone");
						if (phoneList.getLength() > 0) { 
							phone = ((Element) phoneList.item(0))
								.getFirstChild().getNodeValue();
						} else {
							phone = "";
						}
						
						Log.v("ResultItem : ",number+" "+building+" "+street+" "+cp+" "+city+" "+phone);
						
						// Title is the building name, so it is null when there is no address
						// element.
						title = building;
		  				
 		  				// The snippet is always "0".
 		  				OverlayItem overlayitem = new OverlayItem(
								new GeoPoint(lat.intValue(),
										lng.intValue()), building, String
										.valueOf(0));
		  				
		  				// Falls back to pin 1 when entity is null or not numeric. A number outside
		  				// 1 to 5 makes the epingles lookup throw, and the catch below keeps the
		  				// item with its parsed fields but without a pin.
		  				int switcher = 1;
		  				try {
		  					switcher= Integer.parseInt(entity);
		  			    } catch (NumberFormatException e) {
		  			    }
		  				
		  				
		  				// The pin is added to the shared static overlay while the item is being
		  				// built (on the UI thread, see addResults). Only items that have an address
		  				// element get a pin.
		  				itemizedOverlay.addOverlayWithIcon(overlayitem,
		  						epingles[switcher-1]);

					}
				}
			} catch (Exception e) {
				// Errors are only printed; the item is still built from whatever was parsed.
				e.printStackTrace();
			}
			this.id=id;
			this.entity=entity;
			this.latitude=latitude;
			this.longitude=longitude;
			this.access=access;
			this.number=number;
			this.building=building;
			this.street=street;
			this.cp=cp;
			this.city=city;
			this.phone=phone;
			this.distance=distance;
			this.distanceInt=distanceInt;
			this.title=title;
		}
	}

  private static class ResultsAdapter extends ArrayAdapter<ResultItem> {

    private final LayoutInflater mLayoutInflater;

    ResultsAdapter(Activity activity) {
      // Resource id 0 is never inflated by ArrayAdapter, since getView is overridden and inflates
      // its own row layout.
      super(activity, 0);
      mLayoutInflater = LayoutInflater.from(activity);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      // A new row is inflated once and its text views cached in its tag; a recycled row reuses
      // them.
      if (convertView == null) {
        convertView = mLayoutInflater.inflate(R.layout.idefib_idefib_activity_item, parent, false);
        holder = new ViewHolder();
        
        holder.idefib_building = (TextView) convertView.findViewById(R.id.idefib_building);
        holder.idefib_rue = (TextView) convertView.findViewById(R.id.idefib_rue);
        holder.idefib_ville = (TextView) convertView.findViewById(R.id.idefib_ville);
        holder.idefib_distance = (TextView) convertView.findViewById(R.id.idefib_distance);
        
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

	  // While the map is shown the row comes back with its previous text.
	  if (whichView!=1) {
		  
		  ResultItem rItem = getItem(position);

		  holder.idefib_building.setText(rItem.building);

		  holder.idefib_rue.setText(rueOfCell(rItem.number,rItem.street));
		  holder.idefib_ville.setText(rItem.city);
		  holder.idefib_distance.setText(rItem.distance);
	  }
      
      return convertView;
    }

  }

  /**
   * Each non-empty part is followed by ", ": ("12", "Main St") gives "12, Main St, ", ("", "Main
   * St") gives "Main St, ", and null or empty for both gives "".
   */
  private static String rueOfCell(String numrue, String rue){
	  String returnLieu = "";

	  if (numrue!=null && !numrue.equals(""))
		returnLieu = returnLieu+numrue+", ";
	  
	  if (rue!=null && !rue.equals(""))
		  returnLieu = returnLieu+rue+", ";
	  
	  return returnLieu;
  }
  
  /**
   * Postal code, a space, then city: ("12345", "Town") gives "12345 Town", ("", "Town") gives
   * "Town".
   */
  private static String villeOfCell(String cp, String ville){
	  String returnLieu = "";
	  
	  if (cp!=null && !cp.equals(""))
		returnLieu = returnLieu+cp+" ";
	  
	  if (ville!=null && !ville.equals(""))
		  returnLieu = returnLieu+ville;
	  
	  return returnLieu;
  }
  
  
  /**
   * Caches a row's text views so getView avoids findViewById on recycled rows.
   */
  private static class ViewHolder {
	  
    TextView idefib_building;
    TextView idefib_rue;
    TextView idefib_ville;
    TextView idefib_distance;

  }

  private class DownloadTask extends AsyncTask<Void, Void, Void> {

    // Can operate on the main thread
    @Override
    protected void onPreExecute() {
    }

   
    @Override
    protected Void doInBackground(Void... urls) {
    	// Reads mUrl set just before execute; parsing is handed back to the UI thread inside
    	// addResults.
    	addResults(mUrl);
      return null;
    }

   
    /**
     * pd is set by then, since onCreate shows it before the location request that leads here.
     */
    @Override
    protected void onPostExecute(Void result) {
      
      // Hide progress dialog
      if (pd.isShowing()) pd.dismiss();
      // Data set changed, refresh the list adapter
      refreshNews();
      canSwitchViews=true;
    }
  }
  
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
  
	  // Taps count only while the list is shown.
	  if (whichView==0) 	{
		  
		  // Row backgrounds must be TransitionDrawables, or this cast throws.
		  TransitionDrawable drawable = (TransitionDrawable) view.getBackground();
		  drawable.startTransition(300);
		  currentIndex = position;
		  selectedView = view;
		  // Detail text is filled now, behind the list; the flip waits for the 300 ms highlight.
		  displayDetail(position);
		  
		  Handler myHandler = new Handler();
		  runnable_Anim_Ident="detail";
		  myHandler.postDelayed(animation_Runnable, 300);  
	  }
  }
    

	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this; no route is drawn.
		return false;
	}
 
 
	public void switchViews() {
		
		vf.getDisplayedChild();
	
		// Toggles between child 0 and 1; any other whichView value leaves vf unchanged.
		switch(whichView) {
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
 	 
 	public void displayDetailedView(int whatArticle) {
 		// Acts only while the map is shown; unlike a row tap it flips at once without animation
 		// and leaves vf on the map, so going back returns to the map.
 		if (whichView==1) {
 			globalflipper.showNext();
 			whichGlobalView=1;
 			currentIndex = whatArticle;
 			displayDetail(whatArticle);
 		}
 	}
 	
 	/**
 	 * Label text for entity codes 1 to 5; codes 3 and 4 share a label, and any other code,
 	 * including 0 from a failed parse, gives "".
 	 */
 	private static String titlePossesseur(int switcher) {
		String possesseur = "";
		
		switch(switcher) {
			case 1: possesseur = "Mis à disposition par le :"; break;
			case 2: possesseur = "Mis à disposition par la :"; break;
			case 3: possesseur = "Mis à disposition par :"; break;
			case 4: possesseur = "Mis à disposition par :"; break;
			case 5: possesseur = "Mis à disposition :"; break;
			}
		
		return possesseur;
 	}

	/**
	 * Owner name for entity codes 1 to 5, paired with titlePossesseur; any other code gives "".
	 */
	private static String possesseur(int switcher) {
		String possesseur = "";
		
		switch(switcher) {
			case 1: possesseur = "Département de Seine Maritime"; break;
			case 2: possesseur = "Ville de Rouen"; break;
			case 3: possesseur = "D'autres collectivités"; break;
			case 4: possesseur = "Une structures Privée"; break;
			case 5: possesseur = "Information non communiquée"; break;
			}
		
		return possesseur;
 	}
 	
 	private void displayDetail(int row) {
		
		// Hides the map's built-in zoom buttons before the detail pane is filled.
		mapView.getZoomButtonsController().setVisible(false);
  		
  		TextView myView;
 		myView = (TextView) findViewById(R.id.iDefibDetail_Building);
 		// row must be a valid adapter position; getItem is called again for each field.
 		myView.setText(adapter.getItem(row).building);
 		
 		myView = (TextView) findViewById(R.id.iDefibDetail_Distance);
 		myView.setText(adapter.getItem(row).distance);
 		
 		myView = (TextView) findViewById(R.id.iDefibDetail_Rue);
 		myView.setText(rueOfCell(adapter.getItem(row).number, adapter.getItem(row).street));
 		
 		myView = (TextView) findViewById(R.id.iDefibDetail_Ville);
 		myView.setText(villeOfCell(adapter.getItem(row).cp, adapter.getItem(row).city));

 		// When entity is null or not numeric, the owner texts stay empty (the constructor falls
 		// back to 1 for the pin).
 		int switcher = 0;
 		try {
 			switcher = Integer.parseInt(adapter.getItem(row).entity);
 		} catch (NumberFormatException e) {
 		}
 		
 		myView = (TextView) findViewById(R.id.iDefibDetail_DispoText);
 		myView.setText(titlePossesseur(switcher));
 		myView = (TextView) findViewById(R.id.iDefibDetail_Dispo);
 		myView.setText(possesseur(switcher));
 		
 		myView = (TextView) findViewById(R.id.iDefibDetail_Access);
 		myView.setText(adapter.getItem(row).access);

 		myView = (TextView) findViewById(R.id.iDefibDetail_Tel);
 		myView.setText(adapter.getItem(row).phone);
 		
	}
}
