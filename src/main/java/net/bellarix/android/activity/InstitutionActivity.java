/*
 * Downloads a list of institution entries as JSON and shows them in a list, then shows a chosen
 * entry as a detail page in a WebView built from an HTML template, with a ViewFlipper switching
 * between the two screens. DownloadTask fetches the JSON off the UI thread, and addResults turns
 * each array entry into a ResultItem in the ResultsAdapter. When the task finishes, refreshNews
 * binds the list. Each tap starts a 300 ms TransitionDrawable animation, stores an action name in
 * runnable_Anim_Ident and posts animation_Runnable, which resets the drawable, carries out the
 * deferred action and sets the name back to null. The static fields whichView (0 for the list, 1
 * for the detail) and currentIndex are shared state read by the key, click and item handlers.
 */
package net.bellarix.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.LevelListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import eu.dalsano.drawable.FastBitmapDrawable;
import eu.dalsano.share.ShareDialog;
import eu.dalsano.util.ImageUtilities;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.bellarix.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstitutionActivity extends Activity implements android.widget.AdapterView.OnItemClickListener, android.view.View.OnClickListener{

	public static final String TAG = "NewsListActivity";

	/**
	 * Map keys used only by createItem.
	 */
	public static final String ITEM_TITLE =    "title";
	public static final String ITEM_CAPTION =  "description";
	public static final String ITEM_IMG =   "img";

	private final ImageDownloader imageDownloader = new ImageDownloader();

	private ListView itemlist;

	private ResultsAdapter adapter;
	private ProgressDialog pd;


	/**
	 * Builds a row map holding the given title and caption, with the image entry always set to an
	 * empty string.
	 */
	public Map<String, ?> createItem(String title, String caption) {
		Map<String, String> item = new HashMap<String, String>();

		item.put(ITEM_IMG, "");
		item.put(ITEM_TITLE, title);
		item.put(ITEM_CAPTION, caption);

		return item;
	}



	//Les actions pour cette activity	
	private String baseHtmlData;
	private WebView mWebView;

	/**
	 * Set to 1 only by the runnable's "detail" branch, after the flipper has moved to the detail
	 * screen, and back to 0 by the "back" branch or onCreate.
	 */
	public static int whichView = 0;
	/**
	 * The list row whose background transition is running, held until the runnable resets it, then
	 * cleared to null.
	 */
	public static View selectedView;
	/**
	 * Adapter position of the entry in the detail screen; the up and down buttons keep it within 0
	 * to getCount()-1.
	 */
	public static int currentIndex = 0;

	protected ImageButton aPLusButton, aMoinsButton, backReturn, back, sharebutton, upButton, downButton;

	/**
	 * Names the action waiting for its animation to end; null means none is pending, which is what
	 * lets onClick accept the next tap.
	 */
	public static String runnable_Anim_Ident = null;
	/**
	 * Runs 300 ms after a tap, once the transition has played. Each branch resets the transition
	 * it matches and then performs the deferred action: finish, flip back, flip forward or share.
	 * The up and down branches check the bounds again because displayDetail may already have
	 * switched the arrow to level 0 and reset it. For example, moving from index 1 to 0 leaves
	 * currentIndex at 0, so the "upButton" branch skips the reset.
	 */
	private Runnable animation_Runnable = new Runnable() {
		@Override public void run() {
			if(runnable_Anim_Ident == "backReturn"){
				TransitionDrawable drawable = (TransitionDrawable) backReturn.getDrawable();
				drawable.resetTransition();
				finish();
			}
			if(runnable_Anim_Ident == "back"){
				TransitionDrawable drawable = (TransitionDrawable) back.getDrawable();
				drawable.resetTransition();
				whichView = 0;
				vf.showPrevious();
			}
			if(runnable_Anim_Ident == "detail"){
				if(selectedView != null){
					TransitionDrawable drawable = (TransitionDrawable) selectedView.getBackground();
					drawable.resetTransition();
					vf.showNext();
					whichView = 1;
					selectedView = null;
				}
			}
			if(runnable_Anim_Ident == "upButton"){
				if(currentIndex > 0){
					LevelListDrawable leveldraw = ((LevelListDrawable)upButton.getDrawable());
					TransitionDrawable drawable = (TransitionDrawable) leveldraw.getCurrent();
					drawable.resetTransition();
				}
			}
			if(runnable_Anim_Ident == "downButton"){
				if(currentIndex < adapter.getCount()-1){
					LevelListDrawable leveldraw = ((LevelListDrawable)downButton.getDrawable());
					TransitionDrawable drawable = (TransitionDrawable) leveldraw.getCurrent();
					drawable.resetTransition();
				}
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
    	// Clearing the name re-enables onClick for every button.
    	runnable_Anim_Ident = null;
		}
	};

	/**
	 * The list is shown first; showNext moves to the detail screen and showPrevious returns to the
	 * list.
	 */
	private ViewFlipper vf;


	//Fonction qui s'execute lors de la creation de l'Activity
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Runs before super.onCreate, so the image cache is trimmed before any ResultItem loads a
		// cover.
		ImageUtilities.cleanupCache();

		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.institution_flipper_activity);
		this.vf = (ViewFlipper)findViewById(R.id.viewFlipper);
		//Le nouveau flipper commence sur la liste
		whichView = 0;

		// Get the webview to display html in it
		mWebView = (WebView) findViewById(R.id.webview);
		// JavaScript is needed for the fontPlus and fontMoins calls made by the size buttons.
		mWebView.getSettings().setJavaScriptEnabled(true);

		// Fallback page, used when loadResToString returns null for the template.
		this.baseHtmlData = "<html><body>boo</body></html>";
		String data = ResourceUtils.loadResToString(R.raw.template_autres_institution, this);
		if (data != null) {
			this.baseHtmlData = data;
		}
		
		
		final TextView MonHeadTitre = (TextView)findViewById(R.id.view_titre);
		MonHeadTitre.setText("Institution");
		
		final TextView MonTitreText = (TextView)findViewById(R.id.sub_titre);
		MonTitreText.setText("Institution");
		
		// The adapter is created empty here and filled later by DownloadTask.
		adapter = new ResultsAdapter(this);

		//On afficher une progressDialog pour faire patienter l'utilisateur 
		pd = ProgressDialog.show(this, "Working..", "Chargement en cours...", true,
				true);
		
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
		
		// Started last, so that the adapter, the dialog and every listener already exist when
		// onPostExecute runs.
		new DownloadTask().execute();

	}

	//La progressDialog ne doit pas survivre a sa fenetre
	@Override
	protected void onDestroy() {
		// Dismisses the progress dialog if the activity is destroyed before the download finishes.
		if (pd.isShowing()) {
			pd.dismiss();
		}
		super.onDestroy();
	}


	//On partage l'element courant
	private void shareMethod() {

		// Shares the entry at currentIndex; this runs only from the "sharebutton" branch, which
		// onClick reaches only in the detail screen.
		ResultItem cur = this.adapter.getItem(currentIndex);

		ShareDialog myDialog = new ShareDialog(InstitutionActivity.this, "76 Pocket : "+cur.title,
				"Bonjour, \n\rVoici une information int\u00e9ressante, \n\rConnectez-vous vite" +
				" \n\r http://www.portal.example/",
				"http://www.portal.example/", "");
		myDialog.show();

	}

	//Executer le back handware
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In the detail screen, the back key behaves like the back button and returns true to
		// consume the event. In the list screen, it goes to super, which closes the activity.
		// Unlike onClick, it does not check runnable_Anim_Ident.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(this.getClass().getName(), "back button pressed");
			if(whichView == 1)
			{
				Log.v("onClick ---->", "back : "+String.valueOf(currentIndex));
				// Scrolls the list so the entry just viewed is near the top when the list comes
				// back. Index 0 or 1 selects row 0, and index 5 selects row 4, leaving one row
				// above it. An out-of-range index leaves the list where it is.
				if(currentIndex < 0 || currentIndex >= this.adapter.getCount())
				{
				}else if(currentIndex < 2)
				{
					this.itemlist.setSelection(0);
				}else{
					this.itemlist.setSelection(currentIndex-1);
				}

				TransitionDrawable drawable = (TransitionDrawable) back.getDrawable();
				drawable.startTransition(300);
				Handler myHandler = new Handler();
				runnable_Anim_Ident = "back";
				myHandler.postDelayed(animation_Runnable, 300L);
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	//Les actions pour les evenements click
	@Override
	public void onClick(View v) {
		// In the list screen, only backReturn is handled. The null check on runnable_Anim_Ident
		// stops a second tap from starting an overlapping animation.
		if(whichView == 0) 
		{
			if (v == backReturn && runnable_Anim_Ident == null) {
				TransitionDrawable drawable = (TransitionDrawable) backReturn.getDrawable();
		    	drawable.startTransition(300);
		    	Handler myHandler = new Handler();
				runnable_Anim_Ident = "backReturn";
				myHandler.postDelayed(animation_Runnable, 300L);
			}
		}

		//Les boutons de la vue detail
		if(whichView == 1)
		{
			if (v == back && runnable_Anim_Ident == null) {
				Log.v("onClick ---->", "back : "+String.valueOf(currentIndex));
				// Same row selection as in onKeyDown.
				if(currentIndex < 0 || currentIndex >= this.adapter.getCount())
				{
				}else if(currentIndex < 2)
				{
					this.itemlist.setSelection(0);
				}else{
					this.itemlist.setSelection(currentIndex-1);
				}
				
				TransitionDrawable drawable = (TransitionDrawable) back.getDrawable();
		    	drawable.startTransition(300);
		    	Handler myHandler = new Handler();
				runnable_Anim_Ident = "back";
				myHandler.postDelayed(animation_Runnable, 300L);
			}

			//Le bouton de partage
			if (v == sharebutton && runnable_Anim_Ident == null) {
				Log.v("onClick ---->", "sharebutton");
				TransitionDrawable drawable = (TransitionDrawable) sharebutton.getDrawable();
		    	drawable.startTransition(300);
		    	Handler myHandler = new Handler();
				runnable_Anim_Ident = "sharebutton";
				myHandler.postDelayed(animation_Runnable, 300L);
			}

			if (v == upButton  && runnable_Anim_Ident == null) {
				Log.v("onClick ---->", "upButton");
				// The index is lowered and the detail redrawn at once; the posted runnable only
				// resets the arrow animation.
				if(currentIndex > 0)
				{
					currentIndex--;
					LevelListDrawable leveldraw = ((LevelListDrawable)upButton.getDrawable());
					TransitionDrawable drawable = (TransitionDrawable) leveldraw.getCurrent();
			    	drawable.startTransition(300);
			    	displayDetail(currentIndex);
			    	Handler myHandler = new Handler();
					runnable_Anim_Ident = "upButton";
					myHandler.postDelayed(animation_Runnable, 300L);
				}
			}

			if (v == downButton && runnable_Anim_Ident == null) {
				Log.v("onClick ---->", "downButton :"+String.valueOf(currentIndex)+" NomBre Total :"+String.valueOf(this.adapter.getCount()));
				// With 5 entries, index 4 is the last one, so the condition is false and nothing
				// happens.
				if(currentIndex < this.adapter.getCount()-1)
				{
					currentIndex++;

					LevelListDrawable leveldraw = ((LevelListDrawable)downButton.getDrawable());
					TransitionDrawable drawable = (TransitionDrawable) leveldraw.getCurrent();
			    	drawable.startTransition(300);

					displayDetail(currentIndex);
					Handler myHandler = new Handler();
					runnable_Anim_Ident = "downButton";
					myHandler.postDelayed(animation_Runnable, 300L);
				}
			}

			//Le bouton plus
			if (v == aPLusButton  && runnable_Anim_Ident == null) {
				Log.v("onClick ---->", "aPLusButton");
				TransitionDrawable drawable = (TransitionDrawable) aPLusButton.getDrawable();
		    	drawable.startTransition(300);
				// Runs fontPlus in the loaded page once for each of three names, the same ones
				// fontMoins gets below.
				mWebView.loadUrl("javascript:fontPlus('info')");
				mWebView.loadUrl("javascript:fontPlus('titre')");
				mWebView.loadUrl("javascript:fontPlus('paragraphe')");
			    Handler myHandler = new Handler();
				runnable_Anim_Ident = "aPLusButton";
				myHandler.postDelayed(animation_Runnable, 300L);
			}

			//Le bouton moins
			if (v == aMoinsButton && runnable_Anim_Ident == null) {
				Log.v("onClick ---->", "aMoinsButton");
				TransitionDrawable drawable = (TransitionDrawable) aMoinsButton.getDrawable();
		    	drawable.startTransition(300);
				mWebView.loadUrl("javascript:fontMoins('info')");
				mWebView.loadUrl("javascript:fontMoins('titre')");
				mWebView.loadUrl("javascript:fontMoins('paragraphe')");
				Handler myHandler = new Handler();
				runnable_Anim_Ident = "aMoinsButton";
				myHandler.postDelayed(animation_Runnable, 300L);
			}

		}
	}

	//Une fonction qui s'occupe du chargement de la listes des items
	private void refreshNews() {
		// Called only after the download, so the list is bound once the adapter already holds its
		// items.
		itemlist = (ListView) findViewById(R.id.sublistView);
		itemlist.setAdapter(adapter);
		itemlist.setOnItemClickListener(this);
	}

	//La fonction permettent de charger les informations du Json
	private void addResults(String url) {

		// Runs on the DownloadTask background thread, since getJSONfromURL and ResultItem both do
		// network work.
		JSONObject json = Utils.getJSONfromURL(url);

		if (json != null) {
			// Reading "nb" sits in its own try, so a missing "nb" is only logged and parsing
			// continues.
			try {
				Log.v("--", json.getString("nb"));
				Log.v("--", json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {

				JSONArray json_objets = json.getJSONArray("data");
				// A JSONException from a missing "data" or from a non-object entry ends the loop;
				// items added before the error stay in the adapter.
				for (int i = 0; i < json_objets.length(); i++) {

					JSONObject e = json_objets.getJSONObject(i);

					Log.v("pat:", e.toString());

					ResultItem theItem = new ResultItem(e);
					this.adapter.add(theItem);

				}

			} catch (JSONException e) {
				Log.e("log_tag", "Error parsing data " + e.toString());
			}
		}
	}

	/**
	 * Acts only in the list screen. The detail page is rendered before the flip, and the runnable
	 * shows it 300 ms later once the row's background transition ends.
	 */
	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.v("-->", "onItemClick : "+String.valueOf(position));
		if(whichView == 0)
		{
			((TransitionDrawable)view.getBackground()).startTransition(300);
			currentIndex = position;
			selectedView = view; 
			displayDetail(position);
			Handler myHandler = new Handler();
			runnable_Anim_Ident = "detail";
			myHandler.postDelayed(animation_Runnable, 300L);
		}
	}

	/**
	 * Sets each arrow to level 0 at its end of the list and to level 1 otherwise. With 3 entries,
	 * row 2 gives up at level 1 and down at level 0, and a single entry puts both at level 0.
	 * Before dropping to level 0, it resets the transition, because the runnable will skip that
	 * arrow.
	 */
	private void displayDetail(int row) {

		LevelListDrawable leveldraw = ((LevelListDrawable)upButton.getDrawable());
		if(row == 0)
		{
			//La fleche s'eteint : on remet sa transition a zero ici, le runnable ne l'atteint plus
			if(leveldraw.getCurrent() instanceof TransitionDrawable){
				((TransitionDrawable)leveldraw.getCurrent()).resetTransition();
			}
			leveldraw.setLevel(0);
		}else{
			leveldraw.setLevel(1);
		}

		leveldraw = ((LevelListDrawable)downButton.getDrawable());
		if(row == this.adapter.getCount()-1)
		{
			if(leveldraw.getCurrent() instanceof TransitionDrawable){
				((TransitionDrawable)leveldraw.getCurrent()).resetTransition();
			}
			leveldraw.setLevel(0);
		}else{
			leveldraw.setLevel(1);
		}

		// Get the webview to display html in it
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);


		String mTitle = this.adapter.getItem(row).title;
		String mImage = this.adapter.getItem(row).imageName;
		String mText = this.adapter.getItem(row).text;

		// Fills the __TITLE__, __IMAGE__ and __DETAIL__ placeholders in a copy of the template;
		// String.replace substitutes every occurrence, and a null field removes its placeholder.
		String stringForWebView = this.baseHtmlData;

		if (mTitle != null && mTitle != ""){
			stringForWebView = stringForWebView.replace("__TITLE__", mTitle);
		}else{
			stringForWebView = stringForWebView.replace("__TITLE__", "");
		}
		// imageName holds the raw "visuel" value, not the extracted link.
		if (mImage != null && mImage != ""){
			stringForWebView = stringForWebView.replace("__IMAGE__", mImage);
		}else{
			stringForWebView = stringForWebView.replace("__IMAGE__", "");
		}

		if (mText != null && mText != ""){
			stringForWebView = stringForWebView.replace("__DETAIL__", mText);
		}else{
			stringForWebView = stringForWebView.replace("__DETAIL__", "");
		}

		//On charge le detail dans la webview
		mWebView.loadDataWithBaseURL("http://www.portal.example/fr/json/", stringForWebView, "text/html", "utf-8", null);

	}

	/**
	 * Passes resource id 0 because getView inflates its own row layout.
	 */
	private static class ResultsAdapter extends ArrayAdapter<ResultItem> {

		private final LayoutInflater mLayoutInflater;

		ResultsAdapter(InstitutionActivity activity) {
			super(activity, 0);
			this.mLayoutInflater = LayoutInflater.from(activity);
		}

		@Override public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Inflates and looks up views only for a new row; a recycled row reuses the holder
			// stored in its tag.
			if (convertView == null) {
				convertView = this.mLayoutInflater.inflate(R.layout.institution_activity_item, parent, false);

				holder = new ViewHolder();
				holder.cover = (ImageView) convertView.findViewById(R.id.imageView1);
				holder.title = (TextView) convertView.findViewById(R.id.titre);
				holder.text = (TextView) convertView.findViewById(R.id.text);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final ResultItem rItem = getItem(position);
			holder.item = rItem.item;
			holder.title.setText(rItem.title);
			holder.text.setText(rItem.text);

			// Sets the image only when a cover was downloaded.
			if (rItem.cover != null) {
				holder.cover.setImageDrawable(rItem.cover);
			}

			return convertView;
		}
	}

	/**
	 * Parsed from one JSON entry. The constructor downloads the cover synchronously, so it has to
	 * run off the UI thread, as it does in addResults.
	 */
	private static class ResultItem {
		final JSONObject item;
		FastBitmapDrawable cover;
		String text = null;
		String title = null;
		String imageName = null;

		ResultItem(JSONObject item) {
			super();
			this.item = item;

			try {

				// Takes the first src='...' in "visuel". For example, "<img src='a/b.jpg'>" yields
				// "a/b.jpg", which is loaded from the JSON base URL.
				Pattern link = Pattern.compile("src='[^']*'");
				Log.v("-->",item.optString("visuel"));
				Matcher matcher  = link.matcher(item.optString("visuel"));

				if (matcher.find()) {
					String linkstr = matcher.group().replaceFirst("src='", "").replaceFirst("'", "");
					ImageUtilities.ExpiringBitmap expiring = ImageUtilities.load("http://www.portal.example/fr/json/"+linkstr);

					// cover stays null when loading fails or returns no bitmap.
					if (expiring == null || expiring.bitmap == null) {
						this.cover = null;
					}else {
						this.cover = new FastBitmapDrawable(expiring.bitmap);
					}
				}else{
					this.cover = null;
				}
				// getString throws when a key is missing. A missing "titre" leaves title, text and
				// imageName null, and a missing "texte" leaves text and imageName null, while the
				// cover is already set in both cases.
				this.title = item.getString("titre");
				this.text = item.getString("texte");
				this.imageName = item.optString("visuel");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Returns the title.
		 */
		@Override public String toString() {
			return this.title;
		}
	}

	/**
	 * Caches a row's views in its tag so getView skips findViewById on reuse.
	 */
	private static class ViewHolder {
		JSONObject item;
		ImageView cover;
		TextView title;
		TextView text;
	}

	private class DownloadTask extends AsyncTask<Void, Void, Void> {
		protected void onPreExecute() {
		}


		@Override protected Void doInBackground(Void... urls) {
			addResults("http://www.portal.example/fr/json/json.php?idflux=5&iditem=3");
			return null;
		}

		protected void onPostExecute(Void result) {
			// Skips the UI work when the activity is already finishing.
			if (isFinishing()) {
				return;
			}
			if (pd.isShowing()) {
				pd.dismiss();
			}
			// The list is bound only here, after the dialog is dismissed.
			refreshNews();
		}
	}


	public static final int CASE_INSENSITIVE = Pattern.CASE_INSENSITIVE;

}
