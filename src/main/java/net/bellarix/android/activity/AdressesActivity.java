/*
 * Shows a screen with three choices and a detail page for each, switched by a ViewFlipper. On
 * creation it loads an HTML template from a raw resource and starts a background download of a
 * JSON document; the first three entries of its "data" array become the three items. Every click
 * starts a 300 ms transition on the pressed control and posts animation_Runnable, which then
 * resets the transition and performs the action. The static runnable_Anim_Ident names the pending
 * click and blocks other clicks until it is cleared. Picking a choice sets activityId and
 * activityTitle, fills the template and flips to the detail page; the back button or Back key
 * flips back to the choices.
 */
package net.bellarix.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.developerlife.android.ResourceUtils;

import eu.dalsano.Utils;
import eu.dalsano.drawable.FastBitmapDrawable;
import eu.dalsano.share.ShareDialog;
import eu.dalsano.util.ImageUtilities;

import net.bellarix.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdressesActivity extends Activity implements View.OnClickListener{
	
    /**
     * activityTitle goes into the sub_titre header; activityId 1, 2 or 3 selects the item that
     * displayDetail and shareMethod read, and with 0 both fall through to an empty title.
     */
    String activityTitle = "";
    int activityId = 0;

	
	/**
	 * Filled by addResults from entries 0, 1 and 2 of the "data" array; each stays null until the
	 * download succeeds, and a null item gives an empty title and text on the detail page.
	 */
	private ResultItem maisonsItem;
	private ResultItem contactezItem;
	private ResultItem servicesItem;
	
	/**
	 * Template text whose __TITLE__ and __DETAIL__ placeholders displayDetail replaces with the
	 * chosen item's fields.
	 */
	private String baseHtmlData;
	
    private ProgressDialog pd;
    /**
     * Static page index: 0 while the flipper shows the choice buttons, 1 on the detail page;
     * onKeyDown uses it to decide whether Back flips the page or falls through to the default
     * handling.
     */
    public static int whichView = 0;

    private ViewFlipper vf;
    /**
     * Static identifier of the click waiting for its delayed action; it is set in onClick or
     * onKeyDown and cleared at the end of animation_Runnable, and while it is non-null onClick
     * ignores every tap.
     */
    public static String runnable_Anim_Ident = null;
    private WebView mWebView;

	
    
	/**
	 * The plus and minus buttons call fontPlus and fontMoins in the loaded page to resize its
	 * title and paragraph text.
	 */
	protected ImageButton aMoinsButton;
	protected ImageButton aPLusButton;
	protected ImageButton backReturn;
	protected ImageButton back;
	protected ImageButton sharebutton;
	
	/* contours boutons */
	protected View btn_maisons;
	protected View btn_contactez;
	protected View btn_services;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ImageUtilities.cleanupCache();

        
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.adresses_activity);
        
        /* Animation boutton */
        vf = (ViewFlipper)findViewById(R.id.viewFlipper);
        // le nouveau flipper commence sur les boutons
        whichView = 0;
        mWebView = (WebView) findViewById(R.id.webview);

        backReturn = (ImageButton)findViewById(R.id.backReturn);
		backReturn.setOnClickListener(this);
		
    	btn_maisons = (View)findViewById(R.id.maisons);
    	btn_maisons.setOnClickListener(this);
    	
    	btn_contactez = (View)findViewById(R.id.contactez);
    	btn_contactez.setOnClickListener(this);
    	
    	btn_services = (View)findViewById(R.id.services);
    	btn_services.setOnClickListener(this);
        
		back = (ImageButton)findViewById(R.id.back);
		back.setOnClickListener(this);
		
		sharebutton = (ImageButton)findViewById(R.id.share);
		sharebutton.setOnClickListener(this);
		
		aPLusButton = (ImageButton)findViewById(R.id.plus);
		aPLusButton.setOnClickListener(this);
		
		aMoinsButton = (ImageButton)findViewById(R.id.moins);
		aMoinsButton.setOnClickListener(this);
		

        
				
        // Fallback page used if the raw template cannot be read; it has no placeholders, so the
        // item text would not appear in it.
        baseHtmlData = "<html><body>boo</body></html>";
        
        
        // Lecture du template html
        String data = ResourceUtils.loadResToString(R.raw.template_adresses_subviews, this);
        
        if(data!=null){
        	baseHtmlData = data;
        }
        
        

        
        // Indeterminate dialog that the user can cancel (last argument true); onPostExecute
        // dismisses it when the download ends, and onDestroy dismisses it if it is still open.
        pd = ProgressDialog.show(this, "Working..", "Chargement en cours...", true,true);
        // The download runs off the UI thread, so the three items may still be null when the user
        // first picks a choice.
        new DownloadTask().execute();


    }

    // la progressDialog ne doit pas survivre a sa fenetre
    @Override
    protected void onDestroy() {
        if(pd.isShowing()){
        	pd.dismiss();
        }
        super.onDestroy();
    }
    
	/**
	 * Runs on the UI thread 300 ms after a click, the same length as the transition started in
	 * onClick, so the highlight completes before it is reset. Each branch resets the drawable of
	 * the control named by runnable_Anim_Ident and then performs its action. The identifier is
	 * cleared only at the end, so launch can still read it and no new click can start while the
	 * action runs.
	 */
	private Runnable animation_Runnable = new Runnable() {

		public void run() {
			
			// Closing the screen: the transition is reset before finish so the button is not left
			// highlighted.
			if(runnable_Anim_Ident == "backReturn"){
				TransitionDrawable drawable = (TransitionDrawable) backReturn.getDrawable();
			      drawable.resetTransition();
			      
			      finish();
			}
			
			if(runnable_Anim_Ident == "btn_maisons"){
			      TransitionDrawable drawable = (TransitionDrawable) btn_maisons.getBackground();
			      drawable.resetTransition();
			      launch();
			}
			
			if(runnable_Anim_Ident == "btn_contactez"){
				TransitionDrawable drawable = (TransitionDrawable) btn_contactez.getBackground();
				drawable.resetTransition();
				launch();
			}
			
			if(runnable_Anim_Ident == "btn_services"){
				TransitionDrawable drawable = (TransitionDrawable) btn_services.getBackground();
				drawable.resetTransition();
				launch();
			}
			
			// Returning to the choice buttons: whichView is reset first so a later Back key press
			// takes the default path.
			if(runnable_Anim_Ident == "back"){
				TransitionDrawable drawable = (TransitionDrawable) back.getDrawable();
			      drawable.resetTransition();
			    
			      whichView = 0;
			      vf.showPrevious();
			    }
			
			
			// The font size change was already sent to the page in onClick; only the highlight is
			// reset here.
			if(runnable_Anim_Ident == "aPLusButton"){
				TransitionDrawable drawable = (TransitionDrawable) aPLusButton.getDrawable();
				drawable.resetTransition();
			}
			
			if(runnable_Anim_Ident == "aMoinsButton"){
				TransitionDrawable drawable = (TransitionDrawable) aMoinsButton.getDrawable();
				drawable.resetTransition();
			}
			
			if(runnable_Anim_Ident == "sharebutton"){
				TransitionDrawable drawable = (TransitionDrawable) sharebutton.getDrawable();
			    drawable.resetTransition();
			    shareMethod();
			}
			runnable_Anim_Ident = null;
		}
	};
	

	/**
	 * Picks the title of the item currently shown, using the same activityId rules as
	 * displayDetail, and puts it into the subject passed to ShareDialog; if no item is loaded the
	 * title part is empty.
	 */
	private void shareMethod() {
		String mTitle = "";
		

		  
		if(activityId == 1 && maisonsItem != null){
			 mTitle = maisonsItem.title;
		}else if(activityId == 2 && contactezItem != null){
			mTitle = contactezItem.title;
		}else if(activityId == 3 && servicesItem != null){
			mTitle = servicesItem.title;
		}
	    
	    ShareDialog myDialog = new ShareDialog(this, "76 Pocket : "+mTitle, "Bonjour, \n\rVoici une information intéressante, \n\rConnectez-vous vite \n\r http://www.portal.example/", "http://www.portal.example/", "");
	    myDialog.show();


		
	}

	/**
	 * Called from animation_Runnable before runnable_Anim_Ident is cleared, so the identifier
	 * still names the pressed button. displayDetail runs before showNext, so the detail page is
	 * already filled when it slides in. For example btn_maisons sets activityId 1 and shows entry
	 * 0 of the downloaded array.
	 */
	private void launch(){
		if(runnable_Anim_Ident == "btn_maisons"){
	      activityTitle = "Les Maisons du Département";
	      activityId = 1;
	      displayDetail();
	      vf.showNext();
	      whichView =  1;
	    }
		
		if(runnable_Anim_Ident == "btn_contactez"){
		      activityTitle = "Contactez-nous";
		      activityId = 2;
		      displayDetail();
		      vf.showNext();
		      whichView =  1;
		    }
		
		if(runnable_Anim_Ident == "btn_services"){
		      activityTitle = "Les services";
		      activityId = 3;
		      displayDetail();
		      vf.showNext();
		      whichView =  1;
		    }
	}


	/**
	 * Every branch follows the same pattern: start a 300 ms transition, store the identifier, and
	 * post animation_Runnable with the same delay. Each check requires runnable_Anim_Ident to be
	 * null, so a second tap within those 300 ms is dropped. A new Handler created here belongs to
	 * the UI thread, where the runnable will run.
	 */
	public void onClick(View v) {
		if (v == backReturn && runnable_Anim_Ident == null) {
		      TransitionDrawable drawable = (TransitionDrawable) backReturn.getDrawable();
		      drawable.startTransition(300);
		      Handler myHandler = new Handler();
		      runnable_Anim_Ident = "backReturn";
		      myHandler.postDelayed(animation_Runnable, 300);
		}
		if (v == btn_maisons && runnable_Anim_Ident == null) {
		      TransitionDrawable drawable = (TransitionDrawable) btn_maisons.getBackground();
		      drawable.startTransition(300);
		      Handler myHandler = new Handler();
		      runnable_Anim_Ident = "btn_maisons";
		      myHandler.postDelayed(animation_Runnable, 300);
		}
		if (v == btn_contactez && runnable_Anim_Ident == null) {
		      TransitionDrawable drawable = (TransitionDrawable) btn_contactez.getBackground();
		      drawable.startTransition(300);
		      Handler myHandler = new Handler();
		      runnable_Anim_Ident = "btn_contactez";
		      myHandler.postDelayed(animation_Runnable, 300);
		}
		if (v == btn_services && runnable_Anim_Ident == null) {
		      TransitionDrawable drawable = (TransitionDrawable) btn_services.getBackground();
		      drawable.startTransition(300);
		      Handler myHandler = new Handler();
		      runnable_Anim_Ident = "btn_services";
		      myHandler.postDelayed(animation_Runnable, 300);
		}
		if (v == back && runnable_Anim_Ident == null) {
		      TransitionDrawable drawable = (TransitionDrawable) back.getDrawable();
		      drawable.startTransition(300);
		      Handler myHandler = new Handler();
		      runnable_Anim_Ident = "back";
		      myHandler.postDelayed(animation_Runnable, 300);
		}
		
		if (v == sharebutton && runnable_Anim_Ident == null) {
			Log.v("onClick ---->","sharebutton");
		      TransitionDrawable drawable = (TransitionDrawable) sharebutton.getDrawable();
		      drawable.startTransition(300);
		      Handler myHandler = new Handler();
		      runnable_Anim_Ident = "sharebutton";
		      myHandler.postDelayed(animation_Runnable, 300);
		}
		
		if (v == aPLusButton && runnable_Anim_Ident == null) {
			Log.v("onClick ---->","aPLusButton");
			
		      TransitionDrawable drawable = (TransitionDrawable) aPLusButton.getDrawable();
		      drawable.startTransition(300);
			  // The JavaScript calls run at once, not after the delay, and rely on fontPlus and
			  // fontMoins being defined in the loaded template; JavaScript was enabled in
			  // displayDetail.
			  mWebView.loadUrl("javascript:fontPlus('titre')");
			  mWebView.loadUrl("javascript:fontPlus('paragraphe')");
		      
		      Handler myHandler = new Handler();
		      runnable_Anim_Ident = "aPLusButton";
		      myHandler.postDelayed(animation_Runnable, 300);

		}
		
		if (v == aMoinsButton && runnable_Anim_Ident == null) {
			Log.v("onClick ---->","aMoinsButton");
			
		      TransitionDrawable drawable = (TransitionDrawable) aMoinsButton.getDrawable();
		      drawable.startTransition(300);
		      mWebView.loadUrl("javascript:fontMoins('titre')");
		      mWebView.loadUrl("javascript:fontMoins('paragraphe')");
		      Handler myHandler = new Handler();
		      runnable_Anim_Ident = "aMoinsButton";
		      myHandler.postDelayed(animation_Runnable, 300);

		}

	}
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		boolean flag = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && whichView == 1){
			TransitionDrawable drawable = (TransitionDrawable) back.getDrawable();
		      drawable.startTransition(300);
		      Handler myHandler = new Handler();
		      runnable_Anim_Ident = "back";
		      myHandler.postDelayed(animation_Runnable, 300);
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
	    return flag;
	}

	

	/**
	 * Runs on the DownloadTask worker thread. A null result from Utils.getJSONfromURL leaves all
	 * three items null. The first try block only logs the "nb" field and the whole document; a
	 * missing "nb" is printed and parsing continues. In the second block, an array with fewer than
	 * three entries throws part way through: with two entries, maisonsItem and contactezItem are
	 * set and servicesItem stays null.
	 */
	private void addResults(String url) {

		JSONObject json = Utils.getJSONfromURL(url);
		if(json != null){
			try {
				Log.v("--",json.getString("nb"));
				Log.v("--",json.toString());
			
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try{


				
		        // Tableau des entrees
		        JSONArray json_objets = json.getJSONArray("data");
	
		        // Creation d'un ResultItem par entree
		        JSONObject e = json_objets.getJSONObject(0);
		        maisonsItem = new ResultItem(e);
	
		        e = json_objets.getJSONObject(1);
		        contactezItem = new ResultItem(e);
		        
		        e = json_objets.getJSONObject(2);
		        servicesItem = new ResultItem(e);
			}
			catch(JSONException e)
			{
			        Log.e("log_tag", "Error parsing data "+e.toString());
			}
		
		}
	   
	}
	/**
	 * Looks the WebView up again, enables JavaScript for the font buttons, and sets the header to
	 * activityTitle. It copies the chosen item's title and text into the template. Null or empty
	 * fields are replaced with "", so the placeholders never show through.
	 */
	private void displayDetail() {

		mWebView = (WebView)findViewById(R.id.webview);
    	mWebView.getSettings().setJavaScriptEnabled(true);
        TextView tv_Title = (TextView)findViewById(R.id.sub_titre);
	    tv_Title.setText(activityTitle);
		String stringForWebView = baseHtmlData;
		String mTitle ="";
		String mText = "";
		
		  
	if(activityId == 1 && maisonsItem != null){
			 mTitle = maisonsItem.title;
			 mText = maisonsItem.text;
		}else if(activityId == 2 && contactezItem != null){
			mTitle = contactezItem.title;
			 mText = contactezItem.text;
		}else if(activityId == 3 && servicesItem != null){
			mTitle = servicesItem.title;
			 mText = servicesItem.text;
		}
	   
		if( mTitle != null && mTitle != ""){
			// String.replace substitutes every occurrence, so the template may use each
			// placeholder more than once.
			stringForWebView = stringForWebView.replace("__TITLE__", mTitle);
		}else{
			stringForWebView = stringForWebView.replace("__TITLE__", "");
		}

		if( mText != null && mText != ""){
			stringForWebView = stringForWebView.replace("__DETAIL__", mText);
		}else{
			stringForWebView = stringForWebView.replace("__DETAIL__", "");
		}

		// The base URL lets relative links and images in the item text resolve against the feed's
		// site instead of failing as local data.
		mWebView.loadDataWithBaseURL("http://www.portal.example/fr/json/", stringForWebView, "text/html", "utf-8", null);
		

	}
	   /**
	    * doInBackground runs addResults on a worker thread, and onPostExecute runs on the UI
	    * thread, where it closes the progress dialog. The items are written on the worker thread
	    * and read later on the UI thread.
	    */
	   private class DownloadTask extends AsyncTask<Void, Void, Void> {
		    @Override
		    protected void onPreExecute() {
		    	
		    }

		    @Override
		    protected Void doInBackground(Void... urls) {
			       addResults("http://www.portal.example/fr/json/json.php?idflux=5&iditem=4");

			        return null;
		    }

		    @Override
		    protected void onPostExecute(Void result) {
		        if(pd.isShowing()){
		        	pd.dismiss();
		        }
		    }
		}
	    
	    
	   /**
	    * Wraps one JSON entry, reading "titre" and then "texte". If a key is missing, the
	    * exception is printed and that field stays null; a missing "texte" still keeps the title
	    * already read. toString returns the text.
	    */
	   private static class ResultItem {

	        String title = null;
	        String text = null;
	        String imageName =  null;
	       
	        final JSONObject item;
	        FastBitmapDrawable cover;

	        ResultItem(JSONObject item) {
		
	            this.item = item;
	            try {
					this.title = item.getString("titre");
					this.text = item.getString("texte");
				} catch (JSONException e) {
					e.printStackTrace();
				};
	                  
	        }


			@Override
			public String toString() {
				return this.text;
			}
	    	
	    }
}
