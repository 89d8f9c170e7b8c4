/*
 * Downloads a list of titles from a remote JSON feed and shows them in a list; tapping a row opens
 * MuseeDetailActivity for that row. onCreate shows a progress dialog, asks MyLocation for a
 * position and starts DownloadTask. DownloadTask fills the adapter in the background, then
 * dismisses the dialog and attaches the adapter in refreshNews. Each tap starts a 300 ms
 * TransitionDrawable animation and posts animation_Runnable with the same delay;
 * runnable_Anim_Ident tells the runnable whether to finish or launch the detail screen. The static
 * childWhichView and firstTime carry the detail screen's last result into the next launch.
 */
package net.bellarix.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import eu.dalsano.MyLocation;
import eu.dalsano.Utils;
import eu.dalsano.util.ImageUtilities;
import eu.dalsano.util.TextUtilities;

import net.bellarix.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MuseeActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	public static final String TAG = "MuseeActivity";

    private ResultsAdapter adapter;

	
    private ProgressDialog pd;
	/**
	 * Row tapped in onItemClick, kept until the delayed runnable resets its background; it is
	 * cleared after the detail screen is launched.
	 */
	public static View selectedView = null;
    /**
     * Adapter position of the last tapped row; launchSubActivity reads it as the item index and
     * sends it plus one as iditem.
     */
    public static int currentIndex = 0;
    
    
    /**
     * Selects what animation_Runnable does: "back" finishes, "detail" opens the detail screen, and
     * null means nothing is pending. It is static, so all instances share it.
     */
    public static String runnable_Anim_Ident = null;  
  
	MyLocation myLocation = new MyLocation();
	/**
	 * Stays null until locationResult fires; launchSubActivity then sends 0.0 coordinates.
	 */
	private Location currentLoc;

	/**
	 * Static, so it outlives this activity instance. It is 1 only when the last detail screen
	 * returned ChildView 1, and is sent back on the next launch.
	 */
	private static int childWhichView = 0 ;
	/**
	 * 0 until any detail screen has returned, then 1 for the rest of the process.
	 */
	private static int firstTime = 0 ;
	

    protected ImageButton back;

    
    /**
     * Runs once the 300 ms transition has finished. It resets the drawable so the view shows its
     * first layer again when the user returns.
     */
    private Runnable animation_Runnable = new Runnable () {	
    	public void run() {
    		if(runnable_Anim_Ident == "back"){
	       	   	 TransitionDrawable drawable = (TransitionDrawable) back.getDrawable();
	       	 	 drawable.resetTransition();
	       	 	 System.gc();
	       	 	 finish();
    		}
    		// The null check stops a second run from launching again after selectedView has been
    		// cleared.
    		if(runnable_Anim_Ident == "detail" && selectedView != null){
	       	   	 TransitionDrawable drawable = (TransitionDrawable) selectedView.getBackground();
	       	 	 drawable.resetTransition();
			     launchSubActivity();
			     selectedView = null;
    		}
         
       	 	// Clearing the identifier means a repeated run does nothing until a new tap sets it.
       	 	runnable_Anim_Ident = null;
		}
	};
    
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	ImageUtilities.cleanupCache();
    	
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.musee_activity);
        
        back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(this);
        
        ListView itemlist = (ListView) findViewById(R.id.newsListView);
		itemlist.setOnItemClickListener(this);
		itemlist.setDivider(null);
        
        
        // The adapter starts empty. DownloadTask fills it, and refreshNews attaches it to the
        // list.
        this.adapter = new ResultsAdapter(this);
        // Indeterminate and cancelable; it is dismissed in onPostExecute or in onDestroy.
        this.pd = ProgressDialog.show(this, "Working..", "Chargement en cours...", true, true);
        
        
        new DownloadTask().execute();
        
        // The location arrives asynchronously, so a tap made before it arrives sends zero
        // coordinates.
        myLocation.getLocation(this, locationResult);

    }

    
    @Override
    protected void onDestroy() {
    	// Dismissing here keeps the dialog from outliving the activity's window; pd can still be
    	// null if onCreate did not reach it.
    	if (pd != null && pd.isShowing()) pd.dismiss();
    	super.onDestroy();
    }

    /**
     * Builds the detail request from currentIndex. For example, tapping the third row (position 2)
     * sends title of item 2, idflux 6 and iditem 3.
     */
    private void launchSubActivity(){
    	System.gc();
    	
    	ResultItem rItem = adapter.getItem(currentIndex);
        
        Intent itemintent = new Intent(this, MuseeDetailActivity.class);
        
        Bundle b = new Bundle();    
        b.putString("title", rItem.title);
        b.putInt("idflux", 6);
        b.putInt("iditem", currentIndex+1);
        
        
        //Loc
        if(currentLoc != null){
        	b.putDouble("latitude", currentLoc.getLatitude());
        	b.putDouble("longitude", currentLoc.getLongitude());
        }else{
        	b.putDouble("latitude", 0.0);
        	b.putDouble("longitude", 0.0);
        }
        
        Log.v(TAG, "childWhichView : " + String.valueOf(childWhichView));
        b.putInt("ChildView", childWhichView);
        b.putInt("firstTime", firstTime);
        
        // The extras travel as one nested Bundle under EXTRA_INTENT, so the receiver must unpack
        // them with getBundleExtra(Intent.EXTRA_INTENT), as President_SubviewsActivity does.
        itemintent.putExtra(android.content.Intent.EXTRA_INTENT, b);              
        startActivityForResult(itemintent, 0);
    }
    
    
    /**
     * Maps the returned ChildView extra to 1 or 0. Any value other than 1, including a missing
     * extra (default 0), stores 0.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
            int extraDataInt = data.getIntExtra("ChildView", 0);
	        Log.v(TAG, "extraData : " + String.valueOf(extraDataInt));
	         
	        if(extraDataInt == 1){
	        	childWhichView = 1;
	        }else{
	        	childWhichView = 0;
	        }
	        
	        firstTime = 1;

    }
    
    /**
     * Called only after the download, so the list shows the adapter once it is already filled; the
     * listener and divider are set again on the same ListView.
     */
    private void refreshNews(){
    	ListView itemlist = (ListView) findViewById(R.id.newsListView);
		itemlist.setAdapter(this.adapter);
		itemlist.setOnItemClickListener(this);
		itemlist.setDivider(null);

    }

    
    /**
     * Runs on DownloadTask's background thread. A null JSON result adds nothing, and each element
     * of the "data" array becomes one ResultItem. A parse error stops the loop but keeps the items
     * already added.
     */
    private void addResults(String url) {

        JSONObject json = null;
        json = Utils.getJSONfromURL (url);
        
     if(json != null){                        

         
         try{
        	 // "nb" is only logged, and its failure is caught separately so it cannot stop the
        	 // "data" parsing below.
        	 Log.v("--", json.getString("nb"));
        		 
         }catch(JSONException e1){
        	 e1.printStackTrace();
         }
         
         try{
        	 JSONArray json_objets = json.getJSONArray("data");
	         for(int i=0;i<json_objets.length();i++){
	        
		         JSONObject e = json_objets.getJSONObject(i);
		         ResultItem theItem = new ResultItem(e);
		         this.adapter.add(theItem);

	         }
         }catch(JSONException e){
             Log.e("log_tag", "Error parsing data "+e.toString());
         }
     }
    }

    public void onClick(View v) {

        // The finish happens only when the delayed runnable fires, after the 300 ms transition.
        if(v == back){

        	TransitionDrawable drawable = (TransitionDrawable) back.getDrawable();
        	drawable.startTransition(300);
        	
        	Handler myHandler = new Handler();
   		 	runnable_Anim_Ident = "back";
        	myHandler.postDelayed(animation_Runnable, 300);
        	
        }
    }

    

    /**
     * The row background must be a TransitionDrawable or the cast throws. The position and view
     * are saved for the runnable that fires 300 ms later.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    	TransitionDrawable drawable = (TransitionDrawable) view.getBackground();
    	drawable.startTransition(300);
    	
    	currentIndex = position;
    	selectedView = view;
    	
    	Handler myHandler = new Handler();
		 runnable_Anim_Ident = "detail";
    	myHandler.postDelayed(animation_Runnable, 300);
    }

    /**
     * Passes resource id 0 to the superclass because getView inflates menus_item itself.
     */
    private static class ResultsAdapter extends ArrayAdapter<ResultItem> {

        private final LayoutInflater mLayoutInflater;

        ResultsAdapter(Activity activity) {
            super(activity, 0);
            mLayoutInflater = LayoutInflater.from(activity);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // A new row inflates menus_item once and caches its TextView in the tag; a recycled
            // row reuses that holder.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.menus_item, parent, false);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.sortir_titre);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ResultItem rItem = getItem(position);
            holder.title.setText(rItem.title );
            
            return convertView;
        }
    }
    
    
    private static class ViewHolder {
    	TextView title;
    }
    
    
    /**
     * Converts the "titre" HTML to plain text. If the key is missing, title stays null and the row
     * shows no text.
     */
    private static class ResultItem {
        String title = null;

        ResultItem(JSONObject item) {
            try {
                title = TextUtilities.convertHtmlToText(item.getString("titre"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public String toString() {
            return title ;
        }

    }
    
    
    private class DownloadTask extends AsyncTask<Void, Void, Void> {
    	 
    	@Override
        protected void onPreExecute() {
            
        }

        @Override
        protected Void doInBackground(Void... urls) {
        	
        	// Fetches the fixed feed for flux 6; the parsed items go straight into the adapter.
        	addResults("http://www.departement-portal.example/fr/json/json.php?idflux=6");

        	return null;
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(Void result) {
        	// Skips all UI work if the user left the screen while the download was running.
        	if (isFinishing()) return;
        	if (pd.isShowing()){
				pd.dismiss();
			}
        	refreshNews();
        }
    }
    
    
    /**
     * Callback handed to myLocation in onCreate; it only stores the fix for later launches.
     */
    public MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
        @Override
        public void gotLocation(Location location){
        //Got the location!
        	Log.v("--gotLocation in MuseeActivity --->", "gotLocation");
        	currentLoc = location;
       	 }
    };
    
        
}
