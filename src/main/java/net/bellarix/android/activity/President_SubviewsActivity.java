/*
 * Shows one article from a remote JSON feed in a WebView, using a raw HTML template with
 * placeholders. onCreate reads activityTitle and activityId from the nested EXTRA_INTENT bundle,
 * loads the template, shows a progress dialog and starts DownloadTask. The background step fetches
 * the feed for that id and stores the first entry's fields. onPostExecute then fills the template
 * and loads it into the WebView. Back and share run their action after a 300 ms button transition.
 * Plus and minus call font functions in the page at once, and runnable_Anim_Ident blocks new taps
 * until the pending transition is reset.
 */
package net.bellarix.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.developerlife.android.ResourceUtils;

import eu.dalsano.Utils;
import eu.dalsano.drawable.FastBitmapDrawable;
import eu.dalsano.share.ShareDialog;
import eu.dalsano.util.ImageUtilities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.bellarix.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class President_SubviewsActivity extends Activity implements View.OnClickListener {

	protected ImageButton back;
    protected ImageButton sharebutton;
    protected ImageButton aPLusButton;
    protected ImageButton aMoinsButton;
    protected ImageButton upButton;
    protected ImageButton downButton;
    
    /**
     * Both stay "" without a starting bundle. activityId picks the template branch in
     * displayDetail and is appended to the request as iditem2.
     */
    String activityTitle  ="";
    String activityId  ="";
    
    /**
     * Written by addResults on the background thread and read by displayDetail after the task
     * ends. They stay "" if the download or parse fails, or become null if ResultItem hit a
     * missing key.
     */
    String mTitle  ="";
    FastBitmapDrawable mCover;
    String mImage  ="";
    String mText  ="";
	private WebView mWebView;
	private ProgressDialog pd;  
	
	/**
	 * Null means idle. It is static and shared, and onClick ignores taps while it is set.
	 */
	public static String runnable_Anim_Ident = null;  
	
	/**
	 * Plus and minus only reset their drawable here, because their font change already ran in
	 * onClick. Share opens its dialog only after the transition.
	 */
	private Runnable animation_Runnable = new Runnable () {	
	    	public void run() {
	    		if(runnable_Anim_Ident == "back"){
		       	   	 TransitionDrawable drawable = (TransitionDrawable) back.getDrawable();
		       	 	 drawable.resetTransition();
		       	 	finish();
	    		}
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    
     ImageUtilities.cleanupCache();
    
	 super.onCreate( savedInstanceState );
	    
	 requestWindowFeature(Window.FEATURE_NO_TITLE);
	 setContentView( R.layout.president_subviews_activity );
	 
	 mWebView = (WebView) findViewById(R.id.webview);
	 WebSettings mWebSettings = mWebView.getSettings();
	 // JavaScript must be on for the javascript: calls to fontPlus and fontMoins made by the size
	 // buttons.
	 mWebSettings.setJavaScriptEnabled(true);
	 
	 // Fallback page, used only when loadResToString returns null for the raw template.
	 baseHtmlData = "<html><body>boo</body></html>";
     String data = ResourceUtils.loadResToString(R.raw.template_president, this);
     if (data != null) {
         baseHtmlData = data;
     }

	 Intent startingIntent = getIntent();
		
	 // Without the bundle, the title view is left unchanged and activityId stays "", so the
	 // request carries an empty iditem2 and displayDetail takes the non-"2" branch.
	 if(startingIntent != null){
		 Bundle b = startingIntent.getBundleExtra(android.content.Intent.EXTRA_INTENT);
			
		 if(b!= null){
			activityTitle = b.getString("activityTitle");
			activityId = b.getString("activityId");
			
			TextView titleView = (TextView) findViewById(R.id.view_titre);
	        titleView.setText(activityTitle);
		 }
	}
	// Indeterminate and cancelable; it is dismissed in onPostExecute or onDestroy.
	pd = ProgressDialog.show(this, "Working..", "Chargement en cours...", true,
			true);
	back = (ImageButton) findViewById( R.id.back );
	back.setOnClickListener( this );
	
	sharebutton = (ImageButton) findViewById( R.id.share );
	sharebutton.setOnClickListener( this );
    
	aPLusButton = (ImageButton) findViewById( R.id.plus );
    aPLusButton.setOnClickListener( this );
    
	aMoinsButton = (ImageButton) findViewById( R.id.moins );
    aMoinsButton.setOnClickListener( this );
	
	// Started last so the dialog and buttons exist before onPostExecute runs.
	new DownloadTask().execute();
}

	@Override
	protected void onDestroy() {
		// the dialog must not outlive its window
		if (pd.isShowing()){
			pd.dismiss();
		}
		super.onDestroy();
	}

	
	/**
	 * Builds a ShareDialog whose subject includes the downloaded mTitle (empty if the download
	 * failed); the body text and link are fixed.
	 */
	private void shareMethod(){
		 
		ShareDialog myDialog = new ShareDialog(this, "76 Pocket : " + mTitle,
					"Bonjour, \n\r" + "Voici une information intéressante, \n\r"
						+ "Connectez-vous vite \n\r http://www.departement-portal.example/",
					"http://www.departement-portal.example/", "");
			myDialog.show();
	}

    /**
     * Uses only the first element of "data". An empty array makes getJSONObject(0) throw, which is
     * caught and leaves the fields at their defaults.
     */
    private void addResults(String url) {

        JSONObject json = null;
        json = Utils.getJSONfromURL (url);
        
     if(json != null){                        

         try{
        	 Log.v("--", json.getString("nb"));
        	 Log.v("--", json.toString());
        		 
         }catch(JSONException e1){
        	 e1.printStackTrace();
         }
         
         try{
        	 JSONArray json_objets = json.getJSONArray("data");
	        	ResultItem theItem = new ResultItem(json_objets.getJSONObject(0));
		    	
		    	mTitle = theItem.title;
		        mImage = theItem.imageName;
		        mText = theItem.text;
		        mCover = theItem.cover;	         
         }catch(JSONException e){
             Log.e("log_tag", "Error parsing data "+e.toString());
         }
     }
    }
    
	@Override
	public void onClick(View v) {

	    if( v == back && runnable_Anim_Ident == null) {
	   	 TransitionDrawable drawable = (TransitionDrawable) back.getDrawable();
	   	 drawable.startTransition(300);
		 

	   	 Handler myHandler = new Handler();
		 runnable_Anim_Ident = "back";
	   	 myHandler.postDelayed(animation_Runnable, 300);
	    }
	    if( v == sharebutton && runnable_Anim_Ident == null) {
			Log.v("onClick ---->", "sharebutton");

				   	 TransitionDrawable drawable = (TransitionDrawable) sharebutton.getDrawable();
				   	 drawable.startTransition(300);
					 
					 Handler myHandler = new Handler();
					 runnable_Anim_Ident = "sharebutton";
				   	 myHandler.postDelayed(animation_Runnable, 300);
	    }
	    
	    if( v == aPLusButton && runnable_Anim_Ident == null) {
			Log.v("onClick ---->", "aPLusButton");
				   	 TransitionDrawable drawable = (TransitionDrawable) aPLusButton.getDrawable();
				   	 drawable.startTransition(300);
					 
					 // Calls the template's font function once for each text class. This runs
					 // immediately, not after the 300 ms delay.
					 mWebView.loadUrl("javascript:fontPlus('info')");
				     mWebView.loadUrl("javascript:fontPlus('titre')");
				     mWebView.loadUrl("javascript:fontPlus('paragraphe')");
				     mWebView.loadUrl("javascript:fontPlus('chapo')");
					 
					 Handler myHandler = new Handler();
					 runnable_Anim_Ident = "aPLusButton";
				   	 myHandler.postDelayed(animation_Runnable, 300);
	    }

	    if( v == aMoinsButton && runnable_Anim_Ident == null) {
			Log.v("onClick ---->", "aMoinsButton");

				   	 TransitionDrawable drawable = (TransitionDrawable) aMoinsButton.getDrawable();
				   	 drawable.startTransition(300);
					 
					 mWebView.loadUrl("javascript:fontMoins('info')");
				     mWebView.loadUrl("javascript:fontMoins('titre')");
				     mWebView.loadUrl("javascript:fontMoins('paragraphe')");
				     mWebView.loadUrl("javascript:fontMoins('chapo')");
					 
					 Handler myHandler = new Handler();
					 runnable_Anim_Ident = "aMoinsButton";
				   	 myHandler.postDelayed(animation_Runnable, 300);
	    }
	}

	/**
	 * Parses one feed entry on the background thread, including a network load of its cover. The
	 * first src='...' in the "visuel" markup is stripped to its path. For example, src='img/a.jpg'
	 * becomes img/a.jpg, which is appended to the feed's json directory and loaded.
	 */
	private static class ResultItem {
    	String title = null;
    	String text = null;
    	String imageName = null;
    	final JSONObject item;
        FastBitmapDrawable cover;
        ResultItem(JSONObject item) {
        	
            this.item = item;

            try {
                 Pattern link = Pattern.compile("src='[^']*'");

                 Matcher matcher = link.matcher(item.optString("visuel"));

                 if (matcher.find()) {
                	    String linkstr = matcher.group();
                	    // Remove the src='
                	    linkstr = linkstr.replaceFirst("src='", "");
                	    // Remove the closing quotes
                	    linkstr = linkstr.replaceFirst("'", "");
                	    ImageUtilities.ExpiringBitmap expiring = ImageUtilities.load("http://www.departement-portal.example/fr/json/"+linkstr);
                        // The image load may fail; cover then stays null.
                        if (expiring != null && expiring.bitmap != null) {
                           cover = new FastBitmapDrawable(expiring.bitmap);
                        }
                        
                 }else{cover= null;}
                 // getString throws on a missing key, so a missing "titre" leaves title, text and
                 // imageName all null.
                 title = item.getString("titre");
                 text = item.getString("texte");
                 // Holds the whole "visuel" markup, not the extracted path. It fills __IMAGE__,
                 // and its relative src resolves against the base URL given in displayDetail.
                 imageName = item.optString("visuel");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public String toString() {
            return text;
        }

    }
	
	/**
	 * Template text with the placeholders __TITLE__, __IMAGE__ and __DETAIL__. onCreate always
	 * sets it, either from the raw resource or from the fallback page.
	 */
	private String baseHtmlData;
	
	/**
	 * The Back key first steps back through the WebView's history, and only leaves the screen once
	 * there is none.
	 */
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		
	      if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
	    	  mWebView.goBack();
	        return true;
	      }
	    return super.onKeyDown(keyCode, event);
	 }
	
	/**
	 * For activityId "2" only __DETAIL__ is replaced, so the other placeholders stay in the page
	 * as written. Every other id replaces all three placeholders, and a null field is replaced
	 * with an empty string.
	 */
	private void displayDetail(){
		
		mWebView = (WebView) findViewById(R.id.webview);
		WebSettings mWebSettings = mWebView.getSettings();
		mWebSettings.setJavaScriptEnabled(true);
		Log.v("mText ------>", "" + mText);
		String stringForWebView = baseHtmlData;
		
		if("2".equals(activityId)){
			if (mText != null && mText != "") {
				stringForWebView = stringForWebView.replace("__DETAIL__", mText);
			}else{stringForWebView = stringForWebView.replace("__DETAIL__", "");}
		}else{

			if (mTitle != null && mTitle != "") {
				stringForWebView = stringForWebView.replace("__TITLE__", mTitle);
			}else{stringForWebView = stringForWebView.replace("__TITLE__", "");}
			if (mImage != null && mImage != "") {
				stringForWebView = stringForWebView.replace("__IMAGE__", mImage);
			}else{stringForWebView = stringForWebView.replace("__IMAGE__", "");}
			if (mText != null && mText != "") {
				stringForWebView = stringForWebView.replace("__DETAIL__", mText);
			}else{stringForWebView = stringForWebView.replace("__DETAIL__", "");}
		}
        
		// The base URL lets relative image paths in the markup resolve against the feed's json
		// directory.
		mWebView.loadDataWithBaseURL("http://www.departement-portal.example/fr/json/", stringForWebView , "text/html","utf-8", null);
	}
	
	private class DownloadTask extends AsyncTask<Void, Void, Void> {
   	 
    	@Override
        protected void onPreExecute() {
            
        }

        @Override
        protected Void doInBackground(Void... urls) {
        	
        	// Always requests iditem 1, with activityId as iditem2; for example, the Agenda entry
        	// sends iditem2=2.
        	addResults("http://www.departement-portal.example/fr/json/json.php?idflux=5&iditem=1" + "&iditem2="+activityId);
        	
        	return null;
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(Void result) {
        	// This check has no isFinishing guard, so the page is built even if the user has
        	// already left.
        	if (pd.isShowing()){
				pd.dismiss();
			}
        	
        	displayDetail();
        	// Forces a redraw after the new page has been loaded.
        	mWebView.invalidate();
        }
    }
}
