/*
 * Shows a list of outings downloaded as JSON pages of 20 items, and a detail page for one item
 * that is rendered into a WebView from an HTML template. onCreate starts DownloadTask, whose
 * background thread calls addResults; addResults parses the reply and posts the adapter update to
 * the UI thread, and onPostExecute then attaches the footer and adapter. Each button or row click
 * starts a short TransitionDrawable animation, stores a key in runnable_Anim_Ident and posts
 * animation_Runnable, which resets the drawable, performs the action for that key and clears the
 * key. The static fields whichView, currentIndex and runnable_Anim_Ident carry the current screen,
 * the shown item and the pending action, and thumbnails go through the BitmapManager singleton,
 * which has a soft-reference cache and a pool of six download threads.
 */
package net.bellarix.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import eu.dalsano.util.ImageUtilities;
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

import net.bellarix.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class subSortir_Activity extends Activity implements OnItemClickListener, OnClickListener
{
	/**
	 * Log tag used by this activity.
	 */
	public static final String TAG = "NewsListActivity";

	/**
	 * Alias of the regex flag, used in displayDetail to remove the cedex word whatever its case.
	 */
	public static final int CASE_INSENSITIVE = Pattern.CASE_INSENSITIVE;
	
	/**
	 * The buttons below are all handled by onClick; each one holds a TransitionDrawable (or a
	 * LevelListDrawable of them) that the click animates and animation_Runnable resets.
	 */
	protected ImageButton backReturn;
	protected ImageButton back;
	protected ImageButton sharebutton;
	protected ImageButton upButton;
	protected ImageButton downButton;
	protected ImageButton aPLusButton;
	protected ImageButton aMoinsButton;
	/**
	 * Footer row of the list; clicking it loads the next page, and it stays attached only while
	 * ilYAUneSuite is true.
	 */
	private TextView footerTextView; 

	// data source
	public static final String ITEM_IMG = "img";
	/**
	 * Map keys used only by createItem.
	 */
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_CAPTION = "description";
	
	// --------------------- SERT A LA GESTION DES ANIMATIONS ---------------------
	public static int whichView = 0; // LISTE=0, DETAIL=1
	
	/**
	 * Row that was clicked to open the detail; animation_Runnable resets its background transition
	 * before flipping, and skips the flip if it is null.
	 */
	public static  View selectedView;
	/**
	 * Child 0 holds the list and child 1 the detail; showNext and showPrevious switch between
	 * them, and whichView must be changed along with them.
	 */
	private ViewFlipper vf;
	/**
	 * Cancelable progress dialog opened in onCreate and dismissed by onPostExecute or by
	 * refreshNews.
	 */
	private ProgressDialog pd;
	private ListView itemlist;
	private WebView mWebView;
	/**
	 * HTML template whose __NAME__ placeholders displayDetail replaces; if the raw resource cannot
	 * be loaded it is a minimal fallback page.
	 */
	private String baseHtmlData;
	/**
	 * Position in the adapter of the item shown in the detail page; the up and down buttons move
	 * it by one within 0 to getCount()-1.
	 */
	public static int currentIndex = 0;
	/**
	 * Key of the action animation_Runnable will perform; it is null when no animation is pending,
	 * and the up, down, A+ and A- buttons ignore clicks until it is back to null.
	 */
	public static String runnable_Anim_Ident = null;
	/**
	 * True when the last page received held a full pageSizeConst items, so another page may exist
	 * and the footer is offered.
	 */
	private boolean ilYAUneSuite = false;
	private boolean pageEnCours = false;
	/**
	 * Number of items asked for per request (limit) and the threshold for ilYAUneSuite.
	 */
	public static final int pageSizeConst=20;
	private int nbTotalElements=0;
	/**
	 * List title and item identifier read from the starting intent; mIdent is sent as iditem in
	 * every request.
	 */
	String mTitle="";
	String mIdent="";
	
	/**
	 * Runs 200 or 300 ms after a click, once the transition started by that click has finished;
	 * each branch tests the key set by the click, resets the animated drawable so the next press
	 * animates again, then performs the delayed action.
	 */
	private Runnable animation_Runnable = new Runnable() {
		public void run() {
			// Leaving from the list view closes the activity.
			if (runnable_Anim_Ident == "backReturn")	{
				// ** ATTENTION ** fait un reset de l'image exceptionnellement
				TransitionDrawable drawable = (TransitionDrawable)backReturn.getDrawable();
				drawable.resetTransition();
				finish();
			}
			// whichView goes back to 0 together with the flip back to the list, so later clicks
			// are handled as list clicks.
			if (runnable_Anim_Ident == "back")	{
				// ** ATTENTION ** fait un reset de l'image exceptionnellement
				TransitionDrawable drawable = (TransitionDrawable)back.getDrawable();
				drawable.resetTransition();
				whichView = 0;
				vf.showPrevious();
			}
			// displayDetail has already filled the WebView during the animation, so only the flip
			// remains to be done here.
			if (runnable_Anim_Ident == "detail")	{
				if (selectedView != null)
				{
					//  ** ATTENTION ** fait un reset de l'image exceptionnellement
					TransitionDrawable drawable = (TransitionDrawable)selectedView.getBackground();
					drawable.resetTransition();
					vf.showNext();
					whichView = 1;
				}
			}
			// The reset is done only while a previous item still exists; at index 0 displayDetail
			// has already switched the button to level 0.
			if (runnable_Anim_Ident == "upButton")	{
				if (currentIndex>0)
				{
					LevelListDrawable leveldraw = (LevelListDrawable)upButton.getDrawable();
					TransitionDrawable drawable = (TransitionDrawable)leveldraw.getCurrent();
					drawable.resetTransition();;
				}
			}
			// Same rule at the other end: no reset once the last item is shown.
			if (runnable_Anim_Ident == "downButton")	{
				if (currentIndex<adapter.getCount()-1)
				{
					LevelListDrawable leveldraw = (LevelListDrawable)downButton.getDrawable();
					TransitionDrawable drawable = (TransitionDrawable)leveldraw.getCurrent();
					drawable.resetTransition();;
				}
			}
			if (runnable_Anim_Ident == "aPLusButton")	{
				TransitionDrawable drawable = (TransitionDrawable)aPLusButton.getDrawable();
				drawable.resetTransition();;
			}
			if (runnable_Anim_Ident == "aMoinsButton")	{
				TransitionDrawable drawable = (TransitionDrawable)aMoinsButton.getDrawable();
				drawable.resetTransition();;
			}
			if (runnable_Anim_Ident == "sharebutton")	{
				TransitionDrawable drawable = (TransitionDrawable)sharebutton.getDrawable();
				drawable.resetTransition();
				shareMethod();
			}
			// The offset is the number of items already loaded, e.g. after two pages getCount() is
			// 40, so the request asks for items 40 onward, limit 20.
			if (runnable_Anim_Ident == "next20Elements")	{
				TransitionDrawable drawable = (TransitionDrawable)footerTextView.getBackground();
				drawable.resetTransition();
				final String url = "http://www.portail-local.example/fr/json/json.php?idflux=3&iditem="+mIdent+"&limit="+String.valueOf(pageSizeConst)+"&offset=" + String.valueOf(adapter.getCount());
				// le téléchargement se fait hors du thread UI
				if(!pageEnCours){ // une seule page suivante à la fois
					// pageEnCours is set here and cleared on the UI thread only after addResults
					// returns, so extra footer clicks during a download start no second request;
					// the list update posted by addResults is queued before that clear.
					pageEnCours=true;
					new Thread(new Runnable() { public void run() {
						addResults(url);
						runOnUiThread(new Runnable() { public void run() { pageEnCours=false; } });
					} }).start();
				}
			}
			// --------------------- FIN DE GESTION PARTICULIERE ---------------------
			
			runnable_Anim_Ident = null;
		}
	};
	
	private final ImageDownloader imageDownloader = new ImageDownloader();
	
	/**
	 * Holds every ResultItem loaded so far, in order of arrival; each page is appended to the end.
	 */
	private ResultsAdapter adapter;
	
	
	/**
	 * Builds the share text from the item shown in the detail page, so currentIndex must be a
	 * valid position; the subject uses the title and the body uses the date, description and web
	 * link.
	 */
	private void shareMethod()
	{
		ResultItem cur   =  adapter.getItem(currentIndex);
		
		 ShareDialog myDialog = new ShareDialog(this, "76 Pocket : "+cur.title, 
				 "Bonjour, \n\r" +
				 "Voici une actu intéressante publiée le " + cur.itemDate +  
				 " \n\r" + cur.description + 
				 " \n\rConnectez-vous vite \n\r " + cur.webLink,
				 cur.webLink,
				 "");
			myDialog.show();
	}
	
	// -----------------------------------------------------------------------------------------	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // The back key in the detail view is handled like the on-screen back button and consumed;
	    // in the list view it goes to the default handling.
	    if(keyCode==KeyEvent.KEYCODE_BACK)
	    {
	         Log.d(this.getClass().getName(), "back button pressed");
	         if (whichView==1)
	         {
	     		// Permet de retourner sur le fichier en cours quand on on est en "détail"
	     		if (currentIndex>=0 && currentIndex<adapter.getCount()){
	     			// Selects the row before the current one so the item stays in view with one
	     			// row above it, e.g. currentIndex 5 selects row 4, while 0 and 1 both select
	     			// row 0.
	     			if (currentIndex < 2)
	     				itemlist.setSelection(0);
	     			else
	     				itemlist.setSelection(currentIndex-1);
	     		}
	     		
	     		TransitionDrawable drawable = (TransitionDrawable)back.getDrawable();
	    		drawable.startTransition(300);
	    		
	    		// The flip to the list happens when animation_Runnable runs 300 ms later, matching
	    		// the transition length.
	    		Handler myHandler = new Handler();
	    	    runnable_Anim_Ident = "back";
	    	    myHandler.postDelayed(animation_Runnable ,300);
	    	    return true;
	         }
	    }
	    return super.onKeyDown(keyCode, event);
	}

	// ---------------------------------------------------------------------------------------------------	
	@Override
	public void onClick(View v) {
		
	    // The close button acts only in the list view; in the detail view the back button is used
	    // instead.
	    if (whichView==0 && v == backReturn)
	    {
			// ** ATTENTION **
			// Fait une boucle avec le Runnable qui éxécute son code après un délai de 300ms;
			TransitionDrawable drawable = (TransitionDrawable)backReturn.getDrawable();
			drawable.startTransition(300);
			
			Handler myHandler = new Handler();
		    runnable_Anim_Ident = "backReturn";
		    myHandler.postDelayed(animation_Runnable ,300);
	    } 
		// The detail buttons are checked only while the detail page is shown.
		if (whichView==1)
		{
			if (v == back)
			{
	    		// Permet de retourner sur le fichier en cours quand on on est en "détail"
	    		if (currentIndex>=0 && currentIndex<adapter.getCount())
	    		{
	    			if (currentIndex < 2)
	    				itemlist.setSelection(0);
	    			else
	    				itemlist.setSelection(currentIndex-1);
	    		}
	    		
	    		// Fait une boucle avec le Runnable qui éxécute son code après un délai de 300ms;
	    		TransitionDrawable drawable = (TransitionDrawable)back.getDrawable();
	    		drawable.startTransition(300);
	    		
	    		Handler myHandler = new Handler();
	    	    runnable_Anim_Ident = "back";
	    	    myHandler.postDelayed(animation_Runnable ,300);
    		}
			if (v == sharebutton)
			{
				// Fait une boucle avec le Runnable qui éxécute son code après un délai de 300ms;
				TransitionDrawable drawable = (TransitionDrawable)sharebutton.getDrawable();
				drawable.startTransition(300);
								
				Handler myHandler = new Handler();
				runnable_Anim_Ident = "sharebutton";
				myHandler.postDelayed(animation_Runnable ,300);
			}
			// currentIndex changes and the new item is rendered right away, while the arrow
			// animates; the 300 ms delay only resets the arrow.
			if (v == upButton && runnable_Anim_Ident==null && currentIndex>0)
			{
				currentIndex --;
				LevelListDrawable leveldraw = (LevelListDrawable)upButton.getDrawable();
				TransitionDrawable drawable = (TransitionDrawable)leveldraw.getCurrent();
				drawable.startTransition(300);
				displayDetail(currentIndex);
				
				Handler myHandler = new Handler();
				runnable_Anim_Ident = "upButton";
				myHandler.postDelayed(animation_Runnable ,300);
			}
			// The upper bound keeps currentIndex at or below the last loaded item, e.g. with 20
			// items index 19 is the last one reachable.
			if (v == downButton && runnable_Anim_Ident==null && currentIndex<adapter.getCount()-1){
				currentIndex ++;

				LevelListDrawable leveldraw = (LevelListDrawable)downButton.getDrawable();
				TransitionDrawable drawable = (TransitionDrawable)leveldraw.getCurrent();
				drawable.startTransition(300);
				displayDetail(currentIndex);
				
				Handler myHandler = new Handler();
				runnable_Anim_Ident = "downButton";
				myHandler.postDelayed(animation_Runnable ,300);
			}
			if (v == aPLusButton && runnable_Anim_Ident==null){
				TransitionDrawable drawable = (TransitionDrawable)aPLusButton.getDrawable();
				drawable.startTransition(300);
				
				// Calls JavaScript functions fontPlus and fontMoins, which the loaded template
				// page must define, for three element names; JavaScript is enabled in
				// displayDetail and onCreate.
				mWebView.loadUrl("javascript:fontPlus('info')");
				mWebView.loadUrl("javascript:fontPlus('titre')");
				mWebView.loadUrl("javascript:fontPlus('paragraphe')");
				
				Handler myHandler = new Handler();
				runnable_Anim_Ident = "aPLusButton";
				myHandler.postDelayed(animation_Runnable ,300);
			}
			if (v == aMoinsButton && runnable_Anim_Ident==null){
				TransitionDrawable drawable = (TransitionDrawable)aMoinsButton.getDrawable();
				drawable.startTransition(300);
				mWebView.loadUrl("javascript:fontMoins('info')");
				mWebView.loadUrl("javascript:fontMoins('titre')");
				mWebView.loadUrl("javascript:fontMoins('paragraphe')");
				Handler myHandler = new Handler();
				runnable_Anim_Ident = "aMoinsButton";
				myHandler.postDelayed(animation_Runnable ,300);
			}
		} 
	}


	/**
	 * A click on the footer loads the next page; any other row opens its detail, but only while
	 * the list is shown.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// The footer uses a 200 ms transition and delay, shorter than the 300 ms used everywhere
		// else.
		if (view == footerTextView){
			// Animation sur le clic pour que ça paraisse comme un bouton
			TransitionDrawable drawable = (TransitionDrawable)view.getBackground();
			drawable.startTransition(200);
			footerTextView.setText("Chargement en cours...");
			
			Handler myHandler = new Handler();
		    runnable_Anim_Ident = "next20Elements";
		    myHandler.postDelayed(animation_Runnable ,200);
		}else if(whichView==0){
			// Animation sur le clic pour que ça paraisse comme un bouton
			TransitionDrawable drawable = (TransitionDrawable)view.getBackground();
			drawable.startTransition(300);
	
			// The index and clicked view are stored before the delayed flip, which needs
			// selectedView to reset its background.
			currentIndex = position;
			selectedView = view;
			// The detail page is built now, so it is loaded in the WebView while the row animation
			// plays.
			displayDetail(position);
			
			Handler myHandler = new Handler();
			runnable_Anim_Ident = "detail";
			myHandler.postDelayed(animation_Runnable ,300);		
		}
	}


	/**
	 * Renders the item at row into the WebView: sets the arrow levels for the first and last rows,
	 * builds the two address lines and a map link, then fills each template placeholder with its
	 * value or removes it.
	 */
	private void displayDetail(int row) {
		
		// Level 0 at the first row and level 1 otherwise; downButton below follows the same rule
		// for the last row.
		if (row == 0)
		{
			LevelListDrawable leveldraw = (LevelListDrawable)upButton.getDrawable();
			leveldraw.setLevel(0);
		}else{
			LevelListDrawable leveldraw = (LevelListDrawable)upButton.getDrawable();
			leveldraw.setLevel(1);
		}
		
		if (row == adapter.getCount()-1)
		{
			LevelListDrawable leveldraw = (LevelListDrawable)downButton.getDrawable();
			leveldraw.setLevel(0);
		}else{
			LevelListDrawable leveldraw = (LevelListDrawable)downButton.getDrawable();
			leveldraw.setLevel(1);
		}
				
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);

		String mDate			= adapter.getItem(row).itemDate;
		String mTitle		= adapter.getItem(row).title;
		String mImage		= adapter.getItem(row).imageName;
		String mText		= adapter.getItem(row).text;
		String mHeure		= adapter.getItem(row).heure;
		String mTarif		= adapter.getItem(row).tarif;
		// mLieu1 joins street number and street, each followed by ", ", e.g. numrue "3" and rue
		// "R" give "3, R, ".
		String mLieu1 = "";
		if (adapter.getItem(row).numrue!=null && adapter.getItem(row).numrue.length()>0)
			mLieu1		= adapter.getItem(row).numrue + ", ";
		if (adapter.getItem(row).rue!=null && adapter.getItem(row).rue.length()>0)
			mLieu1		= mLieu1 + adapter.getItem(row).rue + ", ";
		String mLieu2 = "";
		int value = 0;
		// A postal code that does not parse to a positive integer is left out, e.g. "100" gives
		// "100 " while "" or "0" gives nothing; a failed parse leaves value at 0.
		try {value = Integer.parseInt(adapter.getItem(row).cp);}
		catch (NumberFormatException e) { }
		if (adapter.getItem(row).cp!=null && adapter.getItem(row).cp.length()>0 && value>0)
			mLieu2		= adapter.getItem(row).cp + " ";
		if (adapter.getItem(row).ville!=null && adapter.getItem(row).ville.length()>0)
			mLieu2		= mLieu2 + adapter.getItem(row).ville;
		String mLink		= adapter.getItem(row).webLink;
		String mTel			= adapter.getItem(row).telephone;
		String mMail		= adapter.getItem(row).mail;
		// The map query is mLieu1 + mLieu2, e.g. "3, R, 100 V".
		String mClickableAdress 	= mLieu1 + mLieu2;
		
		// The pattern includes the space, so "V Cedex 2" becomes "V 2" rather than "V  2".
		final String removeWord = " cedex"; // Mot à supprimé de l'adresse, espace au début important
	    Pattern cedexPattern = Pattern.compile(removeWord, CASE_INSENSITIVE);
	    Matcher matcher = cedexPattern.matcher(mClickableAdress);
	    mClickableAdress = matcher.replaceAll("");
		
		
	    // String.replace replaces every occurrence of a placeholder, so the template may use each
	    // one several times; a null or empty field removes its placeholder.
	    String stringForWebView = baseHtmlData;
	    if (mTitle!=null && mTitle!=""){
	    	stringForWebView = stringForWebView.replace("__TITLE__",mTitle);
	    }else{
	    	stringForWebView = stringForWebView.replace("__TITLE__","");
	    }
	    // __IMAGE__ receives the raw vignette field, whereas the list uses only the src path
	    // pulled from it into coverName.
	    if (mImage!=null && mImage!=""){
	    	stringForWebView = stringForWebView.replace("__IMAGE__",mImage);
	    }else{
	    	stringForWebView = stringForWebView.replace("__IMAGE__","");
	    }
	    if (mText!=null && mText!=""){
	    	stringForWebView = stringForWebView.replace("__DETAIL__",mText + "");
	    }else{
	    	stringForWebView = stringForWebView.replace("__DETAIL__","");
	    }
	    
	    if (mDate!=null && mDate!=""){
	    	stringForWebView = stringForWebView.replace("__DATE__",mDate + 	"<br>" );
	    }else{
	    	stringForWebView = stringForWebView.replace("__DATE__","");
	    }
	    if (mHeure!=null && mHeure!=""){
	    	stringForWebView = stringForWebView.replace("__HEURE__",mHeure + 	"<br>" );
	    }else{
	    	stringForWebView = stringForWebView.replace("__HEURE__","");
	    }
	    if (mLieu1!=null && mLieu1!=""){
	    	stringForWebView = stringForWebView.replace("__LIEU1__",mLieu1 + "<br>" );
	    }else{
	    	stringForWebView = stringForWebView.replace("__LIEU1__","");
	    }
	    if (mLieu2!=null && mLieu2!=""){
	    	stringForWebView = stringForWebView.replace("__LIEU2__",mLieu2 + "<br>" );
	    }else{
	    	stringForWebView = stringForWebView.replace("__LIEU2__","");
	    }
	    if (mTarif!=null && mTarif!=""){
	    	stringForWebView = stringForWebView.replace("__TARIF__","Tarif (€): " + mTarif + "<br>" );
	    }else{
	    	stringForWebView = stringForWebView.replace("__TARIF__","");
	    }
	    if (mTel!=null && mTel!=""){
	    	// Phone and mail are wrapped in tel: and mailto: links so the WebView can open them.
	    	stringForWebView = stringForWebView.replace("__TEL__","Téléphone : " +"<a href=\"tel:" + mTel + "\">" + mTel + "</A>" + "<br>"  );
	    }else{
	    	stringForWebView = stringForWebView.replace("__TEL__","");
	    }
	    if (mMail!=null && mMail!=""){
	    	stringForWebView = stringForWebView.replace("__MAIL__","Messagerie : " +"<a href=mailto:" + mMail + ">" + mMail + "</A>" + "<br>"  );
	    }else{
	    	stringForWebView = stringForWebView.replace("__MAIL__","");
	    }
	    if (mLink!=null && mLink!=""){
	    	stringForWebView = stringForWebView.replace("__WEBLINK__","Lien Web : " + "<A HREF=" + mLink + ">" + mLink +  "</A>" + "<br>" );
	    }else{
	    	stringForWebView = stringForWebView.replace("__WEBLINK__","");
	    }
	    // The address becomes a map search link labelled "Plan"; the query is the cleaned address
	    // without encoding.
	    if (mClickableAdress!=null && mClickableAdress.length()>0){
	    	stringForWebView = stringForWebView.replace("__ADRESSECLIQUABLE__","Plan : "+"<a href=\"http://maps.google.com/maps?q=" + mClickableAdress +"\">"+ mClickableAdress + "</a>");
	    }else{
	    	stringForWebView = stringForWebView.replace("__ADRESSECLIQUABLE__","");
	    }	    
	    // The base URL is the JSON directory, so relative paths inside the vignette HTML resolve
	    // there, the same base ResultItem uses for coverName.
	    mWebView.loadDataWithBaseURL("http://www.portail-local.example/fr/json/", stringForWebView,"text/html", "utf-8", null);
	}

	
	
	public Map<String, ?> createItem(String title, String caption) {
		Map<String, String> item = new HashMap<String, String>();
		
		item.put(ITEM_IMG, "");
		item.put(ITEM_TITLE, title);
		item.put(ITEM_CAPTION, caption);
		
		return item;
	}
	
	/**
	 * Sets up the views, reads the list title and ident from the starting intent, creates the
	 * adapter and starts the first page download last, once the listeners and list exist.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ImageUtilities.cleanupCache();
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.institution_flipper_activity);
		// These fields are static and outlive earlier instances, so a new activity must reset them
		// to the list state.
		whichView = 0; // le nouveau flipper commence sur la liste
		runnable_Anim_Ident = null;
		
		vf = (ViewFlipper) findViewById(R.id.viewFlipper);
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		String data = ResourceUtils.loadResToString(R.raw.template_sortir, this);
		
		baseHtmlData = "<html><body>boo</body></html>";
		if (data != null)
		{
			baseHtmlData = data;
		}
		
		Intent startingIntent = getIntent();
		if (startingIntent != null)
		{
			// The title and ident travel in a Bundle stored under Intent.EXTRA_INTENT; without it,
			// mTitle and mIdent keep their empty defaults.
			Bundle b = startingIntent.getBundleExtra(Intent.EXTRA_INTENT);
			if (b != null)
			{
				mTitle = b.getString("title");
				mIdent = b.getString("ident");

				TextView titleView = (TextView) findViewById(R.id.view_titre);
				titleView.setText(mTitle);
				TextView subTitleView = (TextView) findViewById(R.id.sub_titre);
				subTitleView.setText(mTitle);
				subTitleView.setText(mTitle);
			}
		}
		// The adapter constructor also sets the shared BitmapManager placeholder.
		adapter = new ResultsAdapter(this);

	    // Indeterminate and cancelable; it stays open until the first page has been handled.
	    pd = ProgressDialog.show(this, "Working..", "Chargement en cours...", true, true);
		
	
		// Capture ImageBouton & Animation
	    backReturn = (ImageButton) findViewById(R.id.backReturn);
		backReturn.setOnClickListener(this);
		
		// Capture ImageBouton & Animation
	    back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		
		// Capture ImageBouton & Animation
	    sharebutton = (ImageButton) findViewById(R.id.share);
	    sharebutton.setOnClickListener(this);

	    // Capture ImageBouton & Animation
	    upButton = (ImageButton) findViewById(R.id.previous);
	    upButton.setOnClickListener(this);
	    
	    // Capture ImageBouton & Animation
	    downButton = (ImageButton) findViewById(R.id.next);
	    downButton.setOnClickListener(this);
	    
	    // Capture ImageBouton & Animation
	    aPLusButton = (ImageButton) findViewById(R.id.plus);
	    aPLusButton.setOnClickListener(this);
	    
	    // Capture ImageBouton & Animation
	    aMoinsButton = (ImageButton) findViewById(R.id.moins);
	    aMoinsButton.setOnClickListener(this);
	    
	    createListAndFooter();
		(new DownloadTask()).execute();
		
	}
	
	/**
	 * Prepares the list and the footer row but attaches neither; firstRefreshNews does that after
	 * the first page.
	 */
	private void createListAndFooter(){
		// On Capture la liste
		itemlist = (ListView) findViewById(R.id.sublistView);
	    // Permet  d'avoir une callback des items
		itemlist.setOnItemClickListener(this);
		
		// Permet d'enlever le divider des listes
		itemlist.setDivider(null);
		
		// On crée l'item du footer
		LayoutInflater inflater = LayoutInflater.from(this);
		View footerView = inflater.inflate(R.layout.footer_listview, null); 
		footerTextView = (TextView) footerView.findViewById(R.id.footerListView);
	}
	
	/**
	 * Called once, from onPostExecute; the footer is added before setAdapter, which older ListView
	 * versions require.
	 */
	private void firstRefreshNews()
	{
		if (ilYAUneSuite){
			// Ajoute le textview du bas
			footerTextView.setText("Afficher les éléments suivants...");
			itemlist.addFooterView(footerTextView);
		}
		// After this, itemlist.getAdapter() is no longer null, which is what lets refreshNews
		// apply later pages.
		itemlist.setAdapter(adapter);
	}
	
	/**
	 * Applies a page received by addResults; before firstRefreshNews has set the adapter it does
	 * nothing, so for the first page onPostExecute does the work.
	 */
	private void refreshNews()
	{
		// On ajoute les choses que si la liste ne contient pas déjà les éléments
		if (itemlist.getAdapter() != null){
			if (pd.isShowing()) {pd.dismiss();}
			
			// S'il y a une suite on affiche le texview du bas
			if (ilYAUneSuite){
				// Ajoute le textview du bas
				footerTextView.setText("Afficher les éléments suivants...");
			}
			else{
				// Once a page holds fewer than pageSizeConst items, the footer is removed, and
				// refreshNews never adds it back.
				itemlist.removeFooterView(footerTextView);
			}
			// The items are already in the adapter; this redraws the list with them.
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Downloads the first page off the UI thread; doInBackground posts the adapter update, and
	 * onPostExecute, queued after that post, dismisses the dialog and attaches the list.
	 */
	private class DownloadTask extends AsyncTask<Void, Void, Void>
	{
	    @Override
	    protected void onPreExecute() { }
	    @Override
	    protected Void doInBackground(Void... urls) {
	    	// First page: offset 0, limit pageSizeConst.
	    	addResults("http://www.portail-local.example/fr/json/json.php?idflux=3&iditem="+mIdent+"&limit="+String.valueOf(pageSizeConst)+"&offset=0");
	    	return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	    	// Download is complete, show the list
	    	if (pd.isShowing()) {pd.dismiss();}
	    	firstRefreshNews();
	    }

	}
	/**
	 * Must be called off the UI thread because it fetches the URL synchronously; all changes to
	 * the adapter, flags and list are posted to the UI thread.
	 */
	private void addResults(String url)
	{
		final JSONObject json = Utils.getJSONfromURL(url);
		// If the fetch returns null nothing is posted, so the adapter and ilYAUneSuite stay
		// unchanged.
		if(json != null)
		{
			// la liste et l'adapter ne changent que sur le thread UI
			runOnUiThread(new Runnable() { public void run() {
			// on récupère le nombre d'éléments total
			try {
				Log.v("--", json.getString("nb"));
				// The total count from "nb" is stored; a missing key is only logged and the items
				// are still parsed.
				nbTotalElements = Integer.parseInt(json.getString("nb"));
				Log.v("--", json.toString());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		
			// on rempli les données issu du json manuellement
			try{
				JSONArray json_objets = json.getJSONArray("data");
				// A page shorter than pageSizeConst is the last one, e.g. 20 items keep the
				// footer, while 7 items or an empty page clear it.
				if (json_objets.length()<pageSizeConst){
					ilYAUneSuite = false;
				}else{
					ilYAUneSuite = true;
				}
				// Items are appended in JSON order after those already loaded.
				for(int i = 0; i < json_objets.length(); i++){
					JSONObject e = json_objets.getJSONObject(i);
					ResultItem theItem = new ResultItem(e);
					adapter.add(theItem);
				}
			}catch(JSONException e){
				Log.e("log_tag", "Error parsing data "+e.toString());
				// A parse error is treated as the end of the data, so the footer is removed.
				ilYAUneSuite = false;
			}
			refreshNews();
			} });
		}
		
	}
	
	
	
	/** Élément de la liste construit à partir d'un objet JSON. */
	private static class ResultItem {
		/**
		 * Fields stay null when the JSON lacks their key, since getString throws at the first
		 * missing key and the rest are skipped; displayDetail checks for null before using them.
		 */
		String description = null;
		String text = null;
		String title = null;
		String imageName = null;
		String webLink = null;
		String lieu = null;
		String itemDate = null;
		String heure = null;
		String tarif = null;
		String telephone = null;
		String mail = null;
		String numrue = null;
		String rue = null;
		String cp = null;
		String ville = null;
		
		/**
		 * Full URL of the thumbnail, or empty when the vignette has no single-quoted src
		 * attribute.
		 */
		String coverName = ""; // Contient le nom de la vignette
		final JSONObject item;
		
		/**
		 * Takes the first src='...' in the vignette HTML, e.g. "<img src='i/a.jpg'>" matches
		 * "src='i/a.jpg'", the two replaceFirst calls leave "i/a.jpg", and that path is prefixed
		 * with the JSON directory; the other fields are then copied from their keys.
		 */
		ResultItem(JSONObject item){
			this.item = item;
			try {
				Pattern link = Pattern.compile("src='[^']*'");
				Log.v("-->", item.getString("vignette"));
			    Matcher matcher = link.matcher(item.getString("vignette"));
                if (matcher.find())
                {
                	String linkstr = matcher.group().replaceFirst("src='", "").replaceFirst("'", "");
                	coverName = "http://www.portail-local.example/fr/json/"+  linkstr;	
                } else
                {
                	coverName = "";
                	Log.v("---->Cover Name Vide", "Cover Name Vide");
                }

				this.title			= item.getString("titre");
				this.description 	= item.getString("texte");
				// description and text both come from "texte"; the share dialog uses description
				// and the detail page uses text.
				this.text			= item.getString("texte");
				this.imageName		= item.getString("vignette");
				// The raw date is reformatted for display by TextUtilities.jolieDate.
				this.itemDate		= TextUtilities.jolieDate(item.getString("date"));
				this.heure			= item.getString("horaire");
				this.tarif			= item.getString("tarif");
				this.telephone		= item.getString("tel");
				this.mail			= item.getString("mail");
				this.webLink		= item.getString("web");
				this.lieu			= item.getString("lieu");
				this.numrue 		= item.getString("numrue");
				this.rue 			= item.getString("rue");
				this.cp				= item.getString("cp");
				this.ville 		    = item.getString("ville");
				
			} catch (JSONException e) {					
				e.printStackTrace();
			}
		}
		
		/**
		 * ArrayAdapter uses toString for default rendering; getView here draws the rows itself.
		 */
		public String toString() {
			return title;
		}
	}
	
	/**
	 * Adaptateur de la liste des sorties.
	 */
	private static class ResultsAdapter extends ArrayAdapter<ResultItem> 
	{
		/**
		 * Inflater for the row layout, built once from the activity.
		 */
		private final LayoutInflater mLayoutInflater;
		
		ResultsAdapter(subSortir_Activity activity) {
			// Resource id 0 is passed because getView inflates its own row layout.
			super(activity, 0);
			mLayoutInflater = LayoutInflater.from(activity);
			
			// Initialise The BitmapManager image
			Resources			resources =			getContext().getResources();
			// Every adapter replaces the placeholder of the shared BitmapManager with the app
			// icon.
			BitmapManager.INSTANCE.setPlaceholder(BitmapFactory.decodeResource(resources,R.drawable.icon));
		}

		
		/**Renders an item in the list*/
		public View getView(int position, View convertView, ViewGroup parent) {
    
	        // Recycled rows reuse their ViewHolder from the view tag, so findViewById runs only
	        // when a row is first inflated.
	        ViewHolder holder;
	        if (convertView == null)
	        {
	            convertView = mLayoutInflater.inflate(R.layout.subsortir_activity_item, parent, false);
	            
	            holder = new ViewHolder();
	            holder.cover = (ImageView) convertView.findViewById(R.id.imageView1);
	            holder.title = (TextView) convertView.findViewById(R.id.subsortir_titre);
	            holder.date = (TextView) convertView.findViewById(R.id.subsortir_date);
	            holder.lieu = (TextView) convertView.findViewById(R.id.subsortir_lieu);
	            
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        //----------
	        ResultItem rItem = getItem(position);
	        holder.title.setText(rItem.title);
	        holder.date.setText(rItem.itemDate);
	        holder.lieu.setText(rItem.lieu);
	        
	        // Items with a cover are loaded by URL; items without one get a per-position tag and
	        // the "Null" key, which shows the placeholder and cancels any earlier request tied to
	        // this recycled ImageView.
	        if(rItem.coverName != null && rItem.coverName != ""){
		        holder.cover.setTag(rItem.coverName);
		        BitmapManager.INSTANCE.loadBitmap(rItem.coverName, holder.cover, 0, 0);
	        }else{
	        	holder.cover.setTag("Null"+String.valueOf(position));
		        BitmapManager.INSTANCE.loadBitmap("Null", holder.cover, 0, 0);
	        }
	        return convertView;
		}

	}
	
	
	/**
	 * Caches the four child views of a row, stored as the row view's tag.
	 */
	private static class ViewHolder {
		ImageView cover;
		TextView title;
		TextView date;
		TextView lieu;
	}
	

	
	// -----------------------------------------------------------------------------------------	
	public enum BitmapManager {
		/**
		 * Single shared instance, so the cache and thread pool are shared by every adapter.
		 */
		INSTANCE;

		/**
		 * Shown while a download is pending, when it fails, and for items without a cover.
		 */
		Bitmap placeholder;
		/**
		 * Latest URL asked for each ImageView; a finished download is applied only if it still
		 * matches, so a recycled row never shows an older image, and weak keys let released views
		 * drop out.
		 */
		Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
		/**
		 * Downloaded bitmaps by URL; soft references let the system reclaim them under memory
		 * pressure, after which they are downloaded again.
		 */
		private final Map<String, SoftReference<Bitmap>> cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
		/**
		 * At most six downloads run at once; further jobs wait in the pool's queue.
		 */
		private final ExecutorService pool = Executors.newFixedThreadPool(6 );

		public void setPlaceholder(Bitmap bmp) {
			placeholder = bmp;
		}


		/**
		 * Returns null both for a URL never cached and for one whose bitmap has been reclaimed.
		 */
		public Bitmap getBitmapFromCache(String url) {
			return cache.containsKey(url) ? cache.get(url).get() : null;
		}
		
		/**
		 * The Handler is created in the calling thread, which is the UI thread when called from
		 * getView, so handleMessage can set the image; the download itself runs on the pool.
		 */
		public void queueJob(final String url, final ImageView imageView, final int maxWidth, final int maxHeight) {
			/* Create handler in UI thread. */
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// A null bitmap means the download failed and the placeholder is shown.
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
					final Bitmap bmp = downloadBitmap(url, maxWidth, maxHeight);
					Message message = Message.obtain();
					message.obj = bmp;
					handler.sendMessage(message);
				}
			});
		}

		/**
		 * Marks the view as waiting for url, then shows the cached bitmap at once or shows the
		 * placeholder and queues a download; with both sizes 0, as getView uses, no resizing is
		 * done.
		 */
		public void loadBitmap(String url, ImageView imageView, final int maxWidth, final int maxHeight) {
			// The literal "Null" passed by getView selects the branch without a download.
			if(url !="Null"){
				
				imageViews.put(imageView, url);
				Bitmap bitmap = getBitmapFromCache(url);
	
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else {
					imageView.setImageBitmap(placeholder);
					queueJob(url, imageView, maxWidth, maxHeight);
				}
			}else{
				// Removing the mapping makes any download still running for this view skip it when
				// done.
				imageViews.remove(imageView);
				imageView.setImageBitmap(placeholder);
			}
		}

		/* download the image. */
		final Bitmap downloadBitmap(String url, final int maxWidth, final int maxHeight) {
			
			
			// Downloads and decodes the image, scales it, caches it under url and returns it;
			// network errors are logged and give null, which the handler shows as the placeholder.
			InputStream in = null;
			try {
				in = (InputStream) new URL(url).getContent();
				// The stream is read through a BufferedInputStream with a 16-byte buffer.
				Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(
							in, 16) );
				
				
				// Creates scaled version of the bitmap
				// If maxWidth and maxHeight are not defined we do nothing
				// Maintains the aspect ratio
				if (maxWidth==0 && maxHeight==0){
					// With no limits the bitmap is scaled to its own size.
					int thewidth = bitmap.getWidth();
					int theheight = bitmap.getHeight();
					bitmap = bitmap.createScaledBitmap(bitmap, thewidth, theheight, true);
				}else if(maxWidth==0){
					float thewidth = bitmap.getWidth();
					float theheight = bitmap.getHeight();
					// Only a height is given, so the width keeps the aspect ratio, e.g. a 200x100
					// image with maxHeight 50 gives width 50*200/100 = 100, so 100x50.
					Double scaleDouble = new Double(round(maxHeight*thewidth/theheight,0));
					int scale = scaleDouble.intValue();
					bitmap = bitmap.createScaledBitmap(bitmap, scale, maxHeight, true);
				}
				else if(maxHeight==0){
					float thewidth = bitmap.getWidth();
					float theheight = bitmap.getHeight();
					// Only a width is given, e.g. a 200x100 image with maxWidth 80 gives height
					// 80*100/200 = 40, so 80x40.
					Double scaleDouble = new Double(round(maxWidth*theheight/thewidth,0));
					int scale = scaleDouble.intValue();
					bitmap = bitmap.createScaledBitmap(bitmap, maxWidth, scale, true);
				}
				else{
					// With both limits the image is stretched to exactly maxWidth by maxHeight,
					// without keeping the ratio.
					bitmap = bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, true);	
				}
				// Only successful downloads are cached; failures are retried the next time the row
				// is drawn.
				cache.put(url, new SoftReference<Bitmap>(bitmap));
				return bitmap;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The stream is closed in every case, and an error while closing is ignored.
				if (in != null) try { in.close(); } catch (IOException e) { }
			}
			return null;
		}
	}
	
    /**
     * Calcule de l'arrondi
     */
    private static double round(double what, int howmuch)
    {
    	// Rounds half up at the given number of decimals by shifting, adding 0.5 and truncating to
    	// int, e.g. round(66.7, 0) is (int)67.2 = 67.
    	return (double)((int)(what * Math.pow(10, (double)howmuch) + .5))/ 
    	Math.pow(10, (double)howmuch);
    }

}
