/*
 * Shows a paged news feed that is fetched as JSON, with a list screen and a detail screen held in
 * a ViewFlipper and each detail rendered in a WebView from an HTML template. A DownloadTask
 * fetches the first page, and addResults parses every page into ResultItem objects on the UI
 * thread. Tapping the list footer fetches the next page, using the adapter's size as the offset.
 * Button and row taps start a short drawable transition, store an identifier in a shared static
 * field and post animation_Runnable, which reverses the drawable and performs the deferred action.
 * Thumbnails go through the BitmapManager singleton, which downloads on a pool of six threads and
 * keeps a soft-reference cache keyed by URL.
 */
package net.bellarix.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.LevelListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.developerlife.android.ResourceUtils;

import eu.dalsano.ImageDownloader;
import eu.dalsano.Utils;
import eu.dalsano.share.ShareDialog;
import eu.dalsano.util.TextUtilities;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the toolbar buttons and its own item listener for the
 * list; whichView decides which of the two screens these handlers serve.
 */
public class Actu_Activity extends Activity  implements View.OnClickListener ,AdapterView.OnItemClickListener {
    
	/* CONSTANTS */
	public static final String TAG 				= "NewsListActivity";
    public static final String ITEM_IMG 		= "img";
    public static final String ITEM_TITLE 		= "title";
    public static final String ITEM_CAPTION 	= "description";
    
    /**
     * These are static, so they are shared by every instance: currentIndex is the adapter position
     * shown in detail and selectedView is the row whose background is animating. onCreate resets
     * whichView and runnable_Anim_Ident.
     */
    public static int whichView =0; //0=liste; 1=détail
    public static int currentIndex =0;
    /**
     * Set just before each postDelayed of animation_Runnable and cleared when it runs. The up,
     * down and font buttons ignore taps while it is non-null, so only one of those transitions
     * runs at a time.
     */
    public static String runnable_Anim_Ident=null;
    public static View selectedView;
    
	protected ImageButton back,aPLusButton,aMoinsButton,upButton,downButton,sharebutton;
    private ListView itemlist;
    private final ImageDownloader imageDownloader = new ImageDownloader();
    private ResultsAdapter adapter;
    private TextView footerTextView ;
	private ProgressDialog pd ;
    private WebView mWebView ;
	private ViewFlipper vf;
	
	/**
	 * Total item count that the server reports in the "nb" field; it is compared with the adapter
	 * size to decide whether the footer is shown and what it says.
	 */
	private int nbTotalElements=0;
	/**
	 * True when the last page came back full (pageSizeConst items), meaning another page may
	 * exist; a short page or a parse error sets it false.
	 */
	private boolean ilYAUneSuite = false;
	/**
	 * Guards the footer load so only one next-page fetch runs at once; it is read and written on
	 * the UI thread only.
	 */
	private boolean pageEnCours = false;
	
	
	//----------------------------------------------------------------------------------

	
	private Runnable animation_Runnable = new Runnable() {   //ANIMATION TIMER
		// Runs on the UI thread about 300 ms (200 ms for the footer) after a tap, once the
		// transition has played; each branch reverses its drawable and then does the action the
		// tap deferred.
		public void run() { 

			// Returns to the list by flipping to the previous child and showing the tabs again.
			if(runnable_Anim_Ident=="back"){
			      	TransitionDrawable drawable = (TransitionDrawable) back.getDrawable();
		        	 drawable.resetTransition();
		        	 whichView=0;
		        	vf.showPrevious();
		        	//Mise a jour de l'onglet precedent
		        	Cg76Activity.showTabs();
		       }
			if(runnable_Anim_Ident=="detail"){
				// selectedView was set by onItemClick and is cleared after use, so the row is no
				// longer referenced.
				if(selectedView!=null){
			      	TransitionDrawable drawable = (TransitionDrawable) selectedView.getBackground();
		          	drawable.resetTransition();
		          	selectedView=null;
		        	whichView=1;
		        	vf.showNext();
		        	
		        	Cg76Activity.hideTabs();
				}
			}

			if(runnable_Anim_Ident=="upButton"){
				// Tests the currentIndex that onClick has already moved; when the first item has
				// been reached, nothing is reset.
				if(currentIndex>0){
					LevelListDrawable leveldraw=(LevelListDrawable) upButton.getDrawable();
					TransitionDrawable drawable = (TransitionDrawable) leveldraw.getCurrent();
				 	drawable.resetTransition();
				}
			}
			if(runnable_Anim_Ident=="downButton"){
				if(currentIndex<adapter.getCount()-1 ){
					LevelListDrawable leveldraw=(LevelListDrawable) downButton.getDrawable();
					TransitionDrawable drawable = (TransitionDrawable) leveldraw.getCurrent();
				 	drawable.resetTransition();
				}
			}
			
			if(runnable_Anim_Ident=="aPLusButton"){
				TransitionDrawable drawable = (TransitionDrawable) aPLusButton.getDrawable();
				drawable.resetTransition();				
			}
			if(runnable_Anim_Ident=="aMoinsButton"){
				TransitionDrawable drawable = (TransitionDrawable) aMoinsButton.getDrawable();
				drawable.resetTransition();				
			}
			if(runnable_Anim_Ident=="sharebutton"){
				TransitionDrawable drawable = (TransitionDrawable) sharebutton.getDrawable();
				drawable.resetTransition();	
				
				// Sharing opens only after the button animation has finished.
				shareMethod();
				
			}
			if(runnable_Anim_Ident=="next20Elements"){
				TransitionDrawable drawable = (TransitionDrawable) footerTextView.getBackground();
				drawable.resetTransition();	

				//get the offset
				int offset = adapter.getCount();
				// The adapter size is the offset of the next page: with 40 items loaded, the
				// request asks for 20 items starting at 40.
				final String thepath="http://www.local-news.example/fr/json/json.php?idflux=1&limit="+String.valueOf(pageSizeConst)+"&offset="+String.valueOf(offset);
				if(!pageEnCours){ // une seule page suivante à la fois
					pageEnCours=true;
					// The fetch runs off the UI thread because the network call blocks. addResults
					// posts the list update to the UI thread, and the flag reset is posted after
					// it, so the flag clears only behind that update. If the fetch yields null,
					// the flag still clears.
					new Thread(new Runnable() { public void run() {
						addResults(thepath);
						runOnUiThread(new Runnable() { public void run() { pageEnCours=false; } });
					} }).start();
				}
				
			}
			// Cleared last, so the guarded buttons accept taps again.
			runnable_Anim_Ident=null;
		
		
		}
	};


	/**
	 * Page size for every request, and also the threshold for ilYAUneSuite and for the footer
	 * wording.
	 */
	public static final int pageSizeConst = 20;
	private static int patrickMaxPictHeightInList = 70;
	/**
	 * HTML template with placeholders such as __TITLE__, filled for each item in displayDetail.
	 */
	private String baseHtmlData;

	/**
	 * Binds the list and inflates the footer but attaches neither the footer nor the adapter;
	 * firstRefreshNews does that once the first page has arrived.
	 */
	private void createListAndFooter() {
		/*BUILD THE LISTVIEW*/
		itemlist = (ListView)findViewById(R.id.newsListView);
		itemlist.setOnItemClickListener(this);
		itemlist.setDivider(null);
				
	    // Footer creation
        LayoutInflater inflater = LayoutInflater.from(this);
        View footerView = inflater.inflate(R.layout.footer_listview, null);      
       
        // The footer row is this TextView itself; onItemClick recognises footer taps by comparing
        // the clicked view to it.
        footerTextView = (TextView) footerView.findViewById(R.id.footerListView);
        nbTotalElements=0;		
	}
	
	/**
	 * Called once, from onPostExecute. The footer is added before setAdapter, which older ListView
	 * versions require for footers to appear. Example: nb 53 with 20 loaded leaves 33, more than a
	 * page, so the text offers the next 20; with 40 loaded it offers the last 13.
	 */
	private void firstRefreshNews() {
		//When data is reloaded; add footer
        if((nbTotalElements-adapter.getCount())>0 && ilYAUneSuite){ //ADDING THE FOOTER
 	       	if((nbTotalElements-adapter.getCount())>pageSizeConst)
        		footerTextView.setText("Afficher les "+String.valueOf(pageSizeConst)+" suivants...");
        	else
        		footerTextView.setText("Afficher les "+String.valueOf(nbTotalElements-adapter.getCount())+" derniers.");

	        itemlist.addFooterView(footerTextView);
        }
        
        //NOW ADD THE ADAPTER
        itemlist.setAdapter(adapter);
	}
	
	 /**
	  * Called after each page is merged, and skipped while no adapter is attached. It updates the
	  * footer text, or removes the footer when nothing remains or the last page was short, then
	  * notifies the adapter.
	  */
	 private void refreshNews() {
		 if(itemlist.getAdapter()!=null){ 
	         if((nbTotalElements-adapter.getCount())>0 && ilYAUneSuite){ //ADDING THE FOOTER
	        	 if((nbTotalElements-adapter.getCount())>pageSizeConst)
	        		 footerTextView.setText("Afficher les "+String.valueOf(pageSizeConst)+" suivants...");
	        	 else
	        		 footerTextView.setText("Afficher les "+String.valueOf(nbTotalElements-adapter.getCount())+" derniers.");
	         }
	         else	//removing the footer
	        	 itemlist.removeFooterView(footerTextView); 
	        	 
	     	 adapter.notifyDataSetChanged();
		 }
	 }


	/**
	 * Builds the views and then starts the first download; the progress dialog stays up until
	 * onPostExecute.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.actu_flipper_activity);
        whichView=0; //le nouveau flipper commence sur la liste
        runnable_Anim_Ident=null;
        
    	///////////////////GESTION DU FLIPPER//////////////
        vf  = (ViewFlipper)findViewById(R.id.viewFlipper);
        
        mWebView = (WebView) findViewById(R.id.webview);
    	// JavaScript is needed for the font buttons, which call fontPlus and fontMoins inside the
    	// loaded template.
    	mWebView.getSettings().setJavaScriptEnabled(true);
    	// Fallback page used when the template resource cannot be loaded.
    	baseHtmlData = "<html><body>boo</body></html>";
    	String data = ResourceUtils.loadResToString(R.raw.template_actu, this);
		if(data!=null) baseHtmlData = data;


        /* BUILD THE LISTVIEW */
        adapter = new ResultsAdapter(this);
     
	    // The last two arguments make the dialog indeterminate and cancelable.
	    pd= ProgressDialog.show(this, "Working..", "Chargement en cours...", true, true);
	    back  = (ImageButton)findViewById(R.id.back);
	    back.setOnClickListener(this);
	    sharebutton  = (ImageButton)findViewById(R.id.share);
	    sharebutton.setOnClickListener(this);
	    
	    upButton  = (ImageButton)findViewById(R.id.previous);
	    upButton.setOnClickListener(this);
	 	downButton  = (ImageButton)findViewById(R.id.next);
	 	downButton.setOnClickListener(this);
	    aPLusButton  = (ImageButton)findViewById(R.id.plus);
	    aPLusButton.setOnClickListener(this);
	 	aMoinsButton  = (ImageButton)findViewById(R.id.moins);
	 	aMoinsButton.setOnClickListener(this);

	    //fill the list && add the footer
		createListAndFooter();
	    
	 	// Must come after the adapter exists, because doInBackground reads its size as the offset.
	 	new DownloadTask().execute();
    }
    
    
    
    
    //////////////////////////////////////////////////////
/*
 *   SHARE PART
 */
    private void shareMethod() {
    	
		// Shares the item currently shown in detail, found by currentIndex; the body repeats the
		// date, summary and link, and the link is also passed separately.
		ResultItem cur = adapter.getItem(currentIndex);
		ShareDialog myDialog = new ShareDialog (
			this, 
			"76 Pocket : "+cur.title,
			"Bonjour, \n\r"
			+"Voici une actu intéressante publiée le "+cur.itemDate+" \n\r"			
			+cur.description+" \n\r"
			+"Connectez-vous vite \n\r "
			+cur.webLink,
			cur.webLink,
			"");
		         					
		myDialog.show() ;
	}
	
    //////////////////////////////////////////////////////////
    ///////:GESTION DES BOUTONS
	 public void onClick(View v) {

		 // The toolbar buttons act only while the detail screen is shown.
		 if(whichView==1){
			
			 if (v==back){
				 // Selects the row just above the current one so the item just viewed stays in
				 // sight on return; indexes 0 and 1 select the top row. Example: currentIndex 5
				 // selects row 4.
				 if(currentIndex >=0 && currentIndex<adapter.getCount() ){
					 if(currentIndex<2)
						 itemlist.setSelection(0);
					 else
						 itemlist.setSelection(currentIndex-1);
				 	}
	        	
		      	TransitionDrawable drawable = (TransitionDrawable) back.getDrawable();
					 drawable.startTransition(300);
					 
					 // The actual flip is deferred to animation_Runnable so the 300 ms transition
					 // is seen first.
					 Handler myHandler = new Handler();
					 runnable_Anim_Ident="back";
					 myHandler.postDelayed(animation_Runnable, 300);
			 }	
				 
			 if (v==sharebutton){
	        	
		      	TransitionDrawable drawable = (TransitionDrawable) sharebutton.getDrawable();
					 drawable.startTransition(300);
					 
					 Handler myHandler = new Handler();
					 runnable_Anim_Ident="sharebutton";
					 myHandler.postDelayed(animation_Runnable, 300);
			 }
			 
			 // The index and page change at once; only the drawable reset waits for
			 // animation_Runnable.
			 if(v==upButton && runnable_Anim_Ident==null){ 
				 if(currentIndex>0){
					 currentIndex--;
					 LevelListDrawable leveldraw= (LevelListDrawable) upButton.getDrawable();
					 TransitionDrawable drawable = (TransitionDrawable) leveldraw.getCurrent();
					 drawable.startTransition(300);
					 displayDetail(currentIndex);
					 
					 Handler myHandler = new Handler();
					 runnable_Anim_Ident="upButton";
					 myHandler.postDelayed(animation_Runnable, 300);		        	 
				 }
			 }
			 if(v==downButton && runnable_Anim_Ident==null){
				if (currentIndex<adapter.getCount()-1 ){
					 currentIndex++;
					 LevelListDrawable leveldraw= (LevelListDrawable) downButton.getDrawable();
					 TransitionDrawable drawable = (TransitionDrawable) leveldraw.getCurrent();
					 drawable.startTransition(300);	
					 displayDetail(currentIndex);
					 
					 Handler myHandler = new Handler();
					 runnable_Anim_Ident="downButton";
					 myHandler.postDelayed(animation_Runnable, 300);		 
				}        	 
			 }
			 
			 if(v==aPLusButton && runnable_Anim_Ident==null ){
		      	TransitionDrawable drawable = (TransitionDrawable) aPLusButton.getDrawable();
					 drawable.startTransition(300);
					 
					 // Each call enlarges one text class in the template through its own script
					 // function; fontMoins below shrinks the same four.
					 mWebView.loadUrl("javascript:fontPlus('info')");
					 mWebView.loadUrl("javascript:fontPlus('titre')");
					 mWebView.loadUrl("javascript:fontPlus('paragraphe')");					 
					 mWebView.loadUrl("javascript:fontPlus('chapo')");
					 
					 Handler myHandler = new Handler();
					 runnable_Anim_Ident="aPLusButton";
					 myHandler.postDelayed(animation_Runnable, 300);					 
			 }	
			 
			 if(v==aMoinsButton && runnable_Anim_Ident==null){
		      	TransitionDrawable drawable = (TransitionDrawable) aMoinsButton.getDrawable();
					 drawable.startTransition(300);
					 
					 mWebView.loadUrl("javascript:fontMoins('info')");
					 mWebView.loadUrl("javascript:fontMoins('titre')");
					 mWebView.loadUrl("javascript:fontMoins('paragraphe')");					 
					 mWebView.loadUrl("javascript:fontMoins('chapo')");
					 
					 Handler myHandler = new Handler();
					 runnable_Anim_Ident="aMoinsButton";
					 myHandler.postDelayed(animation_Runnable, 300);							 
			 }
		 
		 }
		}
    
    
    /**
     * Makes a blocking fetch, so callers run it off the UI thread. A null result adds nothing;
     * otherwise parsing and adapter changes run on the UI thread, because ArrayAdapter and
     * ListView must be touched there.
     */
    private void addResults(String fileToDownload) {
    	//Add te last part of the listview
        final JSONObject json = Utils.getJSONfromURL(fileToDownload);
		if(json!=null){
			// la liste et l'adapter ne changent que sur le thread UI
			runOnUiThread(new Runnable() { public void run() {
        	try{
        		Log.v("--", json.getString("nb"));
        		// A missing "nb" key is logged and the previous total is kept.
        		nbTotalElements = Integer.parseInt(json.getString("nb"));
                Log.v("--", json.toString());
        		}catch(JSONException e){
        			e.printStackTrace();
        		}
        	JSONArray json_objets = null;
        		try {
        			json_objets = json.getJSONArray("data");
        			// A full page suggests more may follow: 20 items set it true, 13 set it false.
        			if(json_objets.length()<pageSizeConst )
        				ilYAUneSuite=false;
        			else
        				ilYAUneSuite=true;

        			for(int i = 0; i < json_objets.length(); i++){
        				JSONObject e = json_objets.getJSONObject(i);
	                    ResultItem theItem = new ResultItem(e);
						adapter.add(theItem);
					}
				} catch (JSONException e) {
					// A missing or malformed data array ends paging; items added before the error
					// stay in the list.
					ilYAUneSuite=false;
					Log.e("log_tag", "Error parsing data "+e.toString());
				}
	        	// Runs whether or not parsing succeeded.
	        	refreshNews();
			} });
        	}
    }

    
    
	 /**
	  * The footer is also a list row, so it is tested first; otherwise rows react only on the list
	  * screen. The position equals the adapter index because the list has no header.
	  */
	 public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    		if(view==footerTextView){
   	        	TransitionDrawable drawable = (TransitionDrawable) view.getBackground();
   				drawable.startTransition(200);
   				// Gives feedback while the next page loads; refreshNews replaces the text
   				// afterwards.
   				footerTextView.setText("Chargement en cours...");
   				 
   				Handler myHandler = new Handler();
   				runnable_Anim_Ident="next20Elements";
   				myHandler.postDelayed(animation_Runnable, 200);      		
    		}
    		
    		else if(whichView==0){
	        	
    	      	TransitionDrawable drawable = (TransitionDrawable) view.getBackground();
   				drawable.startTransition(300);
   				 
   				currentIndex=position;
   				selectedView=view;
   				// The detail page is loaded before the 300 ms delay so it is ready when the
   				// flipper moves.
   				displayDetail(position);
   				 
   				Handler myHandler = new Handler();
   				runnable_Anim_Ident="detail";
   				myHandler.postDelayed(animation_Runnable, 300);
    		}
	    	
        }

	 /**
	  * Sets the arrow levels (0 at the first or last row, 1 elsewhere), then fills the template
	  * placeholders with the item's fields and loads the page. The base URL lets relative paths in
	  * the content resolve against the feed's server.
	  */
	 private void displayDetail(int row) {//row is the id in the listview == id in the adapter

		 
		 LevelListDrawable leveldraw= (LevelListDrawable) upButton.getDrawable();
		 if(row==0) 
			 leveldraw.setLevel(0);
		 else
			 leveldraw.setLevel(1);
		 
		 leveldraw= (LevelListDrawable) downButton.getDrawable();
		 if(row==adapter.getCount()-1) 
			 leveldraw.setLevel(0);
		 else
			 leveldraw.setLevel(1);
		 
		 
		 mWebView = (WebView) findViewById(R.id.webview);
		 mWebView.getSettings().setJavaScriptEnabled(true);
		 String mDate = adapter.getItem(row).itemDate;
		 String mTitle = adapter.getItem(row).title;
		 String mImage = adapter.getItem(row).imageName;
		 String mLink = adapter.getItem(row).webLink;
		 String mChapo = adapter.getItem(row).description;
		 String mText = adapter.getItem(row).text;
		 

		 String stringForWebView =  baseHtmlData.replace("__DATE__", mDate)
		 								.replace("__TITLE__", mTitle)
		 								.replace("__IMAGE__", mImage);
		 				stringForWebView = stringForWebView
						 								.replace("__WEBLINK__",  "<A HREF=" + mLink + ">Lien Web : "  + mLink + "</A>")
						 								.replace("__CHAPO__", mChapo)
						 								.replace("__DETAIL__", mText);

		 mWebView.loadDataWithBaseURL("http://www.local-news.example/fr/json/", stringForWebView, "text/html", "utf-8", null);	
	} 
	
/**
 * Toggles between the two screens and keeps whichView in step with the flipper.
 */
public void switchViews(){
	vf.getDisplayedChild();
		switch(whichView){
		case 0 :
			vf.showNext();
			whichView=1;
			break;
		case 1 : 
			vf.showPrevious();
			whichView=0;
			break;
		}
	}
	
	   /**
	    * Rounds half up to howmuch decimals for non-negative values; for example round(139.6, 0)
	    * computes (int)(140.1) / 1 = 140.
	    */
	   private static double round(double what, int howmuch) {
	       return ( (int)( what * Math.pow(10,howmuch) + 0.5 ) ) / Math.pow(10,howmuch); 
	    }

		/*
		 * Load asynchronously all the needed pictures
		 */
		private static class ResultsAdapter extends ArrayAdapter<ResultItem> {
		   private final LayoutInflater mLayoutInflater;
		
		   /**
		    * Resource id 0 is passed because getView inflates its own layout. Each construction
		    * replaces the singleton's placeholder bitmap, which every view the manager fills then
		    * shares.
		    */
		   ResultsAdapter(Actu_Activity activity) { 
		      super(activity, 0);
		      mLayoutInflater = LayoutInflater.from(activity);
		      final Resources res = getContext().getResources();
		      BitmapManager.INSTANCE.setPlaceholder(BitmapFactory.decodeResource(res, R.drawable.preload_actu));		
		   }
		
		   @Override
		   public View getView(int position, View convertView, ViewGroup parent) {
		      final ViewHolder holder;
		      if (convertView == null) {
		         convertView = mLayoutInflater.inflate(R.layout.actu_activity_item, parent, false);
		         holder = new ViewHolder();
		         holder.cover = (ImageView) convertView.findViewById(R.id.imageView1);
		         holder.title = (TextView) convertView.findViewById(R.id.news_titre);
		         holder.description = (TextView) convertView.findViewById(R.id.news_desc);
		         convertView.setTag(holder); 
		      } 
		      else {
		         holder = (ViewHolder) convertView.getTag();
		      }
		      final ResultItem rItem = getItem(position);
		      holder.item = rItem.item;
	          holder.title.setText(rItem.title); 
	          holder.description.setText(rItem.description);
		      if (rItem.coverName==null || rItem.coverName=="") {
	          	  holder.cover.setTag("Null"+String.valueOf(position));
		          BitmapManager.INSTANCE.loadBitmap("Null", holder.cover, 0, 0) ;
		      }
		      	else {
		      		holder.cover.setTag(rItem.coverName);
		      		BitmapManager.INSTANCE.loadBitmap(rItem.coverName, holder.cover,0,0);
		      	}
		       return convertView;
		   }
		}

	/**
	 * Holds a row's child views so findViewById runs only when the row is first inflated.
	 */
	private static class ViewHolder {
		        String coverName;
		        ImageView cover;
		        TextView title;
		        TextView description;
		        JSONObject item;
	}
	


	/**
	 * Loads the first page of the feed.
	 */
	private class DownloadTask extends AsyncTask< Void, Void, Void>{
        protected void onPreExecute(){
        
        }

        /**
         * The adapter is still empty here, so the offset is 0. addResults only queues its list
         * update on the UI thread, and that update is queued before onPostExecute, so it runs
         * first and refreshNews finds no adapter yet.
         */
        protected Void doInBackground (Void ...urls){
        	//Get the results
    		int offset = adapter.getCount();
        	String thePath="http://www.local-news.example/fr/json/json.php?idflux=1&limit="+String.valueOf(pageSizeConst)+"&offset="+String.valueOf(offset);
    		
        	addResults(thePath);

    		return null;
    	}

    	protected void onPostExecute(Void result){	
    		if (pd.isShowing()) {
    	          pd.dismiss();
    	    }
    		// Attaches the footer and adapter after the first page's items have been added.
    		firstRefreshNews();  		
    	  }
        }
	
	 /**
	  * Parses one feed entry. The fields are read in order inside one try, so a missing key leaves
	  * that field and every later one null, while coverName keeps its value or "".
	  */
	 private static class ResultItem {
	        final JSONObject item;
	        String description = null;
	        String text = null;
	        String title = null;
	        String itemDate = null;
	        String imageName = null;
	        String webLink = null;
	        String coverName="";
	     
	        ResultItem(JSONObject item) {
	           this.item = item;
	           try {
	        	    // Takes the first src='...' attribute from the thumbnail HTML and makes it
	        	    // absolute; for example "<img src='img/a.jpg'>" gives img/a.jpg appended to
	        	    // the feed's base path.
	        	    Pattern link = Pattern.compile("src='[^']*'");
	        	    Matcher matcher = link.matcher(item.getString("vignette"));

	        	   if (matcher.find()){
	        		   String linkstr = matcher.group().replaceFirst("src='", "").replaceFirst("'", "");
	        		   this.coverName = "http://www.local-news.example/fr/json/"+linkstr;
	        	   }
	        	   else
	        		   this.coverName="";
	        	   
	        	   this.title = item.getString("titre");
	        	   this.description = item.getString("description");
	        	   this.text = item.getString("detail");

	        	   this.itemDate = TextUtilities.jolieDate(item.getString("date"));
	        	   
	        	   this.webLink = item.getString("lien");
	        	   this.imageName=item.getString("visuel");
	        	   
	        	   } catch (JSONException e) {
			e.printStackTrace();
		}
	           
	        }
		        
	        /**
	         * Returns the full text, which ArrayAdapter would show if it rendered the rows itself;
	         * getView here sets the views directly.
	         */
	        @Override
	        public String toString() {
	           return text;
	        }
	     }

	/**
	 * Enum singleton shared by all list rows. imageViews records the URL each ImageView last asked
	 * for, with weak keys so views that are gone do not stay in memory. The cache holds soft
	 * references keyed by URL, so bitmaps may be dropped under memory pressure and then downloaded
	 * again.
	 */
	public enum BitmapManager {
		   INSTANCE;
		
		   Bitmap placeholder; 
		   Map<ImageView, String> imageViews =
		       Collections.synchronizedMap(new WeakHashMap<ImageView, String>());  
		   private final Map<String, SoftReference<Bitmap>> cache =
		         Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
		   /**
		    * At most six downloads run at once; further jobs wait in the pool's queue.
		    */
		   private final ExecutorService pool=Executors.newFixedThreadPool(6);
		
		
		   public void setPlaceholder(Bitmap bmp) {
		      placeholder = bmp;
		   }
		
		   /**
		    * Returns null when the URL was never cached or its bitmap has been collected.
		    */
		   public Bitmap getBitmapFromCache(String url) {
		      if (cache.containsKey(url)) {
		         return cache.get(url).get(); 
		      }
		
		      return null;
		   }
		
		   /**
		    * Must be called on the UI thread, because the Handler binds to the calling thread's
		    * looper and applies the result there. Before setting the bitmap it checks that the
		    * view still maps to this URL, so a download for a row since recycled to another item
		    * is dropped. A failed download shows the placeholder.
		    */
		   public void queueJob(final String url, final ImageView imageView, final int maxWidth, final int maxHeight) {
		      /* Create handler in UI thread. */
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
		         public void run() {
		            final Bitmap bmp = downloadBitmap(url,maxWidth,maxHeight);
		            Message message = Message.obtain();
		            message.obj = bmp;
		            handler.sendMessage(message);
		         }
		      });     
		   }
		
		   /**
		    * Shows a cached bitmap at once, or else the placeholder while a download is queued.
		    * Recording the URL before queueing is what lets queueJob's handler drop stale results.
		    */
		   public void loadBitmap(String url, ImageView imageView, int maxWidth, int maxHeight) {
		      if(url!="Null"){
			      imageViews.put(imageView, url);
			      Bitmap bitmap = getBitmapFromCache(url);
			
			      // check in UI thread, so no concurrency issues
			      if (bitmap != null) {
			          imageView.setImageBitmap(bitmap);   	
			  } else {
			          imageView.setImageBitmap(placeholder);
			          queueJob(url, imageView, maxWidth, maxHeight) ;
			      }
		      }
		      else{
		    	  // The "Null" sentinel means no image, so the mapping is removed and any pending
		    	  // download for this view is ignored.
		    	  imageViews.remove(imageView);
		    	  imageView.setImageBitmap(placeholder);
		      }
		   }
		
		   /**
		    * Runs on a pool thread and returns null on a decode failure or I/O error, caching only
		    * successful results. A zero bound is derived from the other to keep the aspect ratio;
		    * both zero, as the adapter passes, keeps the original size. Example: maxWidth 0,
		    * maxHeight 70 and a 200x100 image give a width of round(70*200/100) = 140.
		    */
		   final Bitmap downloadBitmap(String url, int maxWidth, int maxHeight) {
		      InputStream in = null;
		      try {
		         in = (InputStream) new URL(url).getContent();
		         Bitmap bmp=BitmapFactory.decodeStream(new 
		                    BufferedInputStream(in, 16));
		         if(bmp==null)
		        	 return null;	            	 
		            	 
		         // a zero dimension is computed from the other one, keeping the ratio
		         if(maxWidth==0 && maxHeight==0)
		        	 bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth(), bmp.getHeight(), true);		            	 
		         else if	(maxWidth==0){
		        	 float thewidth=bmp.getWidth();
		        	 float theheight=bmp.getHeight();
		            	 
		        	 Double scaleDouble=new Double(round(maxHeight*thewidth/theheight,0));
		        	 int scale=scaleDouble.intValue();
		        	 bmp = Bitmap.createScaledBitmap(bmp, scale, maxHeight, true);
		         }
		         else if(maxHeight==0){
		        	 float thewidth=bmp.getWidth();
		        	 float theheight=bmp.getHeight();
			            	 
		        	 Double scaleDouble=new Double(round(maxWidth*theheight/thewidth,0));
		        	 int scale=scaleDouble.intValue();
		        	 bmp = Bitmap.createScaledBitmap(bmp, maxWidth, scale, true);
		         }
		         else {
		        	 bmp = Bitmap.createScaledBitmap(bmp, maxWidth, maxHeight, true);
		         }
		         // Stored only after scaling, so the cache holds each URL's bitmap at the size
		         // first requested; later requests with other bounds get that same bitmap.
		         cache.put(url, new SoftReference<Bitmap>(bmp));
		         return bmp;
		      }  catch (MalformedURLException e) {
		    	  Log.d(null, "downloadBitmap MalformedURLException: " +url);
		    	  e.printStackTrace();
		         } catch (IOException e) {
		            e.printStackTrace(); 
		         } finally {
		            // The stream is closed whether or not decoding succeeded, and close errors are
		            // ignored.
		            if (in != null) try { in.close(); } catch (IOException e) { }
		         }

		      return null;
		    }
		}

}
