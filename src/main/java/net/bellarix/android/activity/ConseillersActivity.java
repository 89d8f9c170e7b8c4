/*
 * Shows a list of people fetched as JSON from a remote feed and, for a chosen entry, a detail page
 * built from an HTML template and shown in a WebView; both sit in a ViewFlipper, with child 0 the
 * list and child 1 the detail page. onCreate wires the buttons and starts DownloadTask, which
 * fills ResultsAdapter in the background and then attaches it to the ListView. A click starts a
 * 300 ms TransitionDrawable animation, stores the pending action in runnable_Anim_Ident and posts
 * animation_Runnable, which resets the drawable and performs the action. onClick ignores buttons
 * while an action is pending. BitmapManager is a single shared image loader: it keeps decoded
 * bitmaps behind soft references and downloads missing ones on a thread pool, handing results back
 * to the UI thread.
 */
package net.bellarix.android.activity;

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
import eu.dalsano.share.ShareDialog;
import eu.dalsano.util.ImageUtilities;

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

public class ConseillersActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * An {@link android.widget.ArrayAdapter} holding the {@link ResultItem}s shown in the list.
	 */
	private static class ResultsAdapter extends ArrayAdapter<ResultItem> {
		/**
		 * Obtained once from the activity and reused for every row that has to be inflated.
		 */
		private final LayoutInflater mLayoutInflater;

		/**
		 * Creates a new ResultsAdapter.
		 * 
		 * @param activity
		 *            the activity used as context and for obtaining a LayoutInflater.
		 */
		ResultsAdapter(final ConseillersActivity activity) {
			// Resource id 0 is passed because getView inflates its own row layout instead of
			// letting ArrayAdapter do it.
			super(activity, 0);
			mLayoutInflater = LayoutInflater.from(activity);
			Resources res = getContext().getResources();
			// The placeholder lives on the shared BitmapManager, so each new adapter replaces the
			// bitmap shown while a cover loads or when an item has none.
			BitmapManager.INSTANCE.setPlaceholder(BitmapFactory.decodeResource(res, R.drawable.icon));
		}

		/**
		 * Reuses convertView when the list offers one; the ViewHolder kept in its tag spares a
		 * findViewById call on every bind.
		 */
		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			final ViewHolder holder;
			final View view;

			if (convertView == null) {
				view = mLayoutInflater.inflate(R.layout.conseillers_activity_item, parent, false);
				holder = new ViewHolder();
				holder.cover = (ImageView) view.findViewById(R.id.imageView1);
				holder.fullname = (TextView) view.findViewById(R.id.fullname);
				holder.canton = (TextView) view.findViewById(R.id.canton);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			final ResultItem rItem = getItem(position);

			holder.fullname.setText(rItem.prenom + " " + rItem.nom);
			holder.canton.setText(rItem.canton);

			// When there is no cover, loading "Null" removes the view from BitmapManager's map, so
			// a download still running for the cover this recycled view showed before cannot
			// overwrite the placeholder.
			if (rItem.coverName != null && rItem.coverName != "") {
				holder.cover.setTag(rItem.coverName);
				BitmapManager.INSTANCE.loadBitmap(rItem.coverName, holder.cover, 0, 0);
			}
			else {
				holder.cover.setTag("Null"+String.valueOf(position));
				BitmapManager.INSTANCE.loadBitmap("Null", holder.cover, 0, 0);
			}

			return view;
		}
	}

	public static final int						CASE_INSENSITIVE	= Pattern.CASE_INSENSITIVE;
	public static final String					TAG				= "NewsListActivity";

	// 0 is list, 1 is viewer
	public static int							whichView		= 0;
	/**
	 * Row clicked in the list, kept so animation_Runnable can reset its background before
	 * flipping; cleared once the flip is done.
	 */
	public static View							selectedView	= null;
	/**
	 * Position of the item in the detail page; the up and down buttons keep it within 0 to count
	 * minus 1.
	 */
	public static int							currentIndex	= 0;
	private ResultsAdapter						adapter;
	private ListView							itemlist;

	/**
	 * Names the action animation_Runnable must perform; null means nothing is pending, and onClick
	 * accepts a button only in that state.
	 */
	public static String						runnable_Anim_Ident = null;
	String										mTitle			= "";
	String										mIdent			= "";
	protected ImageButton						back;
	protected ImageButton						backReturn;
	protected ImageButton						sharebutton;
	protected ImageButton						upButton;
	protected ImageButton						aPLusButton;
	protected ImageButton						aMoinsButton;
	protected ImageButton						downButton;

	private ViewFlipper							vf;
	private WebView								mWebView;

	private ProgressDialog						pd;
	/**
	 * Template whose __NAME__-style markers displayDetail replaces for each item.
	 */
	private String								baseHtmlData;

	private final ImageDownloader				imageDownloader	= new ImageDownloader();

	/**
	 * Posted 300 ms after a click, matching the transition length, so the pressed look finishes
	 * before the action runs; it resets the drawable and then acts on the stored identifier.
	 */
	private Runnable							animation_Runnable			= new Runnable() {
																	public void run() {
																		// Leaves the activity from the list page.
																		if( runnable_Anim_Ident == "backReturn" ){
																			TransitionDrawable drawable = (TransitionDrawable) backReturn.getDrawable();
																			drawable.resetTransition();
																			finish();
																		}
																		// Returns from the detail page to the list.
																		if( runnable_Anim_Ident == "back" ){
																			TransitionDrawable drawable = (TransitionDrawable) back.getDrawable();
																			drawable.resetTransition();
																			whichView = 0;
																			vf.showPrevious();
																		}
																		// The page was already filled by onItemClick, so
																		// only the flip remains.
																		if( runnable_Anim_Ident == "detail" ){
																			if( selectedView != null ){
																				TransitionDrawable drawable = (TransitionDrawable) selectedView.getBackground();
																				drawable.resetTransition();
																				vf.showNext();
																				whichView = 1;
																				selectedView = null;
																			}
																		}
																		if( runnable_Anim_Ident == "upButton" ){
																			// currentIndex was already decremented by the click;
																			// at 0 the arrow switched to level 0 in
																			// displayDetail, which reset its transition there,
																			// so it is skipped here. Example: from 1, up leads
																			// to 0 and this branch does nothing.
																			if (currentIndex > 0) {
																				LevelListDrawable leveldraw = (LevelListDrawable) upButton.getDrawable();
																				TransitionDrawable drawable = (TransitionDrawable) leveldraw.getCurrent();
																				drawable.resetTransition();
																			}
																		}
																		if( runnable_Anim_Ident == "downButton" ){
																			// Same as the up case: on the last item
																			// displayDetail has already disabled and reset the
																			// arrow.
																			if (currentIndex < adapter.getCount() - 1) {
																				LevelListDrawable leveldraw = (LevelListDrawable) downButton.getDrawable();
																				TransitionDrawable drawable = (TransitionDrawable) leveldraw.getCurrent();
																				drawable.resetTransition();
																			}
																		}
																		if( runnable_Anim_Ident == "aPLusButton" ){
																			TransitionDrawable drawable = (TransitionDrawable) aPLusButton.getDrawable();
																			drawable.resetTransition();
																		}
																		if( runnable_Anim_Ident == "aMoinsButton" ){
																			TransitionDrawable drawable = (TransitionDrawable) aMoinsButton.getDrawable();
																			drawable.resetTransition();
																		}
																		if( runnable_Anim_Ident == "sharebutton" ){
																			TransitionDrawable drawable = (TransitionDrawable) sharebutton.getDrawable();
																			drawable.resetTransition();
																			// The share dialog opens only after the button
																			// animation.
																			shareMethod();
																		}
																		// Clearing the identifier lets onClick accept the
																		// next button.
																		runnable_Anim_Ident = null;
																	}
																};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// clear ImageView cache
		ImageUtilities.cleanupCache();

		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.institution_flipper_activity);

		vf = (ViewFlipper) findViewById(R.id.viewFlipper);
		// the new flipper starts on the list
		whichView = 0;
		mWebView = (WebView) findViewById(R.id.webview);
		// JavaScript is needed for the fontPlus and fontMoins calls the size buttons send to the
		// template.
		mWebView.getSettings().setJavaScriptEnabled(true);


		// load the HTML template
		baseHtmlData = "<html><body>boo</body></html>";
		// If the raw resource cannot be loaded, the one-line fallback page stays in use.
		final String data = ResourceUtils.loadResToString(R.raw.template_elus, ConseillersActivity.this);
		if (data != null) {
			baseHtmlData = data;
		}

		// set text for the heading
		((TextView) findViewById(R.id.view_titre)).setText("Les conseillers généraux");
		((TextView) findViewById(R.id.sub_titre)).setText("Les conseillers généraux");

		// list and adapter definition
		adapter = new ResultsAdapter(this);

		// Indeterminate and cancelable; dismissed in onPostExecute, or in onDestroy if the
		// activity goes away first.
		pd = ProgressDialog.show(ConseillersActivity.this, "Working..", "Chargement en cours...", true, true);

		// Every button is routed to onClick, which tells them apart by reference.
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

		// The list gets its adapter only when this task finishes, in refreshNews.
		new DownloadTask().execute();

	}

	@Override
	protected void onDestroy() {
		// the dialog must not outlive its window
		if (pd.isShowing()) {
			pd.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Builds the share message from the title of the item at currentIndex; reached only from the
	 * detail page.
	 */
	private void shareMethod() {
		ResultItem cur = adapter.getItem(currentIndex);
		ShareDialog myDialog = new ShareDialog(ConseillersActivity.this, "76 Pocket : " + cur.titre, "Bonjour, \n\rVoici une information intéressante, \n\rConnectez-vous vite \n\r http://www.conseil-general.example/", "http://www.conseil-general.example/", "");
		myDialog.show();
	}

	/**
	 * Enum singleton, so its placeholder, view map, cache and pool are shared by every adapter and
	 * activity in the process.
	 */
	public enum BitmapManager {
		INSTANCE;

		Bitmap						placeholder;

		/**
		 * Maps each ImageView to the URL it should show now; the handler checks it to drop stale
		 * results, and weak keys let discarded views be collected.
		 */
		Map<ImageView, String>		imageViews	= Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
		/**
		 * Soft references let the garbage collector reclaim bitmaps under memory pressure; a
		 * cleared entry reads as a miss and triggers a new download.
		 */
		private final Map<String, SoftReference<Bitmap>>	cache		= Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

		/**
		 * At most six downloads run at once; further jobs wait in the pool queue.
		 */
		private final ExecutorService						pool		= Executors.newFixedThreadPool(6);

		public void setPlaceholder(final Bitmap bmp) {
			placeholder = bmp;
		}

		public Bitmap getBitmapFromCache(final String url) {
			// Returns null both for an unknown URL and for one whose bitmap has been reclaimed.
			return cache.containsKey(url) ? cache.get(url).get() : null;
		}

		public void queueJob(final String url, final ImageView imageView, final int maxWidth, final int maxHeight) {
			/* Create handler in UI thread. */
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(final Message msg) {
					final String tag = imageViews.get(imageView);
					// Drops the result if the view has since been rebound. Example: a view bound
					// to A is recycled for B before A finishes; the map now holds B, so A's
					// message is ignored.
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
					// Runs on a pool thread, so network and decoding stay off the UI thread.
					final Bitmap bmp = downloadBitmap(url, maxWidth, maxHeight);
					final Message message = Message.obtain();
					message.obj = bmp;
					handler.sendMessage(message);
				}
			});
		}

		public void loadBitmap(final String url, final ImageView imageView, final int maxWidth, final int maxHeight) {
			// "Null" and one fixed URL are treated as having no image: the view gets the
			// placeholder and no job is queued.
			if (url == "Null" || "http://www.conseil-general.example/fr/json/../medias/tpmusee/441-la-cote-du-roule-mobile.jpg".equals(url)) {
				imageViews.remove(imageView);
				imageView.setImageBitmap(placeholder);
			}
			else {
				// The view is registered before the cache lookup, so a job still pending for its
				// old URL fails the handler check.
				imageViews.put(imageView, url);
				final Bitmap bitmap = getBitmapFromCache(url);
				// check in UI thread, so no concurrency issues
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else {
					imageView.setImageBitmap(placeholder);
					queueJob(url, imageView, maxWidth, maxHeight);
				}
			}
		}

		/**
		 * Returns null if the URL is malformed, the stream fails or decoding fails; only a
		 * successfully scaled bitmap is cached.
		 */
		final Bitmap downloadBitmap(final String url, final int maxWidth, final int maxHeight) {
			InputStream is = null;
			try {
				is = (InputStream) new URL(url).getContent();
				Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(is, 16));
				if (bitmap == null) {
					return null;
				}
				// With no limits the bitmap is copied at its own size; the adapter always calls it
				// this way.
				if (maxWidth == 0 && maxHeight == 0) {
					int thewidth = bitmap.getWidth();
					int theheight = bitmap.getHeight();
					bitmap = Bitmap.createScaledBitmap(bitmap, thewidth, theheight, true);
				}
				else if (maxWidth == 0) {
					float thewidth = bitmap.getWidth();
					float theheight = bitmap.getHeight();
					Double scaleDouble = new Double(round(maxHeight * thewidth / theheight, 0));
					int scale = scaleDouble.intValue();
					bitmap = Bitmap.createScaledBitmap(bitmap, scale, maxHeight, true);
				}
				else if (maxHeight == 0) {
					float thewidth = bitmap.getWidth();
					float theheight = bitmap.getHeight();
					Double scaleDouble = new Double(round(maxWidth * theheight / thewidth, 0));
					int scale = scaleDouble.intValue();
					bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, scale, true);

				}
				else {
					// With both limits set, the image is stretched to exactly that size, ignoring
					// its aspect ratio.
					bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, true);
				}
				cache.put(url, new SoftReference<Bitmap>(bitmap));
				return bitmap;
			} catch (final MalformedURLException e) {
				e.printStackTrace();
			} catch (final IOException e) {
				e.printStackTrace();
			} finally {
				// Closing in finally releases the stream on success, on an early null return and
				// on exceptions.
				if (is != null) {
					try {
						is.close();
					} catch (final IOException e) {
						e.printStackTrace();
					}
				}
			}

			return null;
		}
	}

	private static class ViewHolder {
		ImageView	cover;
		TextView	fullname;
		TextView	canton;
	}

	/**
	 * One entry of the feed's data array. Fields are read in order with getString, which throws on
	 * a missing key, so a missing key leaves that field and every later one null while earlier
	 * ones keep their values.
	 */
	private static class ResultItem {
		final JSONObject	item;
		String				coverName	= "";
		String				prenom		= null;
		String				nom			= null;
		String				canton		= null;
		String				commune		= null;
		String				debutadresse= null;
		String				titre		= null;
		String				adresse		= null;
		String				mail		= null;
		String				imageName	= null;
		String				cantonImage	= null;

		ResultItem(final JSONObject item) {
			this.item = item;

			try {
				// Making Regex
				final Pattern link = Pattern.compile("src='[^']*'");
				Log.v("-->", item.optString("visuel"));
				final Matcher matcher = link.matcher(item.optString("visuel"));
				// only the first image source is used as cover
				while (matcher.find()) {
					// Strips the attribute prefix and the closing quote, so src='img/a.jpg'
					// becomes img/a.jpg, which is then appended to the feed directory.
					final String linkstr = matcher.group().replaceFirst("src='", "").replaceFirst("'", "");
					coverName = "http://www.conseil-general.example/fr/json/" + linkstr;
					break;
				}
				if (coverName == "") {
					coverName = "";
					Log.v("---->Cover Name Vide", "Cover Name Vide");
				}

				prenom = item.getString("prenom");
				nom = item.getString("nom");
				canton = item.getString("canton");
				commune = item.getString("commune");
				debutadresse = item.getString("texte");
				titre = item.getString("titre");
				adresse = item.getString("adresse");
				mail = item.getString("email");
				// Keeps the raw visuel markup, which displayDetail inserts as __IMAGE__.
				imageName = item.optString("visuel");
				cantonImage = item.getString("cantonimg");

			} catch (final JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public String toString() {
			// Gives the title; getView builds its own row text, so the list does not display this
			// value.
			return titre;
		}
	}

	private class DownloadTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(final Void... urls) {
			// A single request with fixed query parameters; there is no paging past this request.
			addResults("http://www.conseil-general.example/fr/json/json.php?idflux=5&iditem=2&limit=70&offset=0");
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			// Once the activity is finishing, its dialog and views are left alone.
			if (isFinishing()) {
				return;
			}
			if (pd.isShowing()) {
				pd.dismiss();
			}
			refreshNews();
		}
	}

	/**
	 * The adapter is attached only after loading, so the list appears already filled.
	 */
	private void refreshNews() {
		itemlist = (ListView) findViewById(R.id.sublistView);
		itemlist.setAdapter(adapter);
		// Calling ItemListener
		itemlist.setOnItemClickListener(this);
	}

	private void addResults(final String url) {
		// Runs on the DownloadTask thread; a null result adds nothing and leaves the list empty.
		final JSONObject json = Utils.getJSONfromURL(url);
		if (json != null) {
			// Kept in its own try, so a missing "nb" key is logged without stopping the parsing
			// below.
			try {
				Log.v("--", json.getString("nb"));
				Log.v("--", json.toString());
			} catch (final JSONException e) {
				e.printStackTrace();
			}
			try {
				final JSONArray json_objets = json.getJSONArray("data");
				// A JSONException stops the loop at the failing element; items added before it
				// remain.
				for (int i = 0; i < json_objets.length(); i++) {
					final JSONObject e = json_objets.getJSONObject(i);
					final ResultItem theItem = new ResultItem(e);
					adapter.add(theItem);
				}
			} catch (final JSONException e) {
				Log.e("log_tag", "Error parsing data " + e.toString());
			}
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(this.getClass().getName(), "back button pressed");
			if (whichView == 1) {
				Log.v("onClick ---->", "back : " + String.valueOf(currentIndex));
				if (currentIndex >= 0 && currentIndex < adapter.getCount()) {
					// Scrolls the list so the item being left is near the top. Example:
					// currentIndex 5 selects row 4; indices 0 and 1 select row 0.
					if (currentIndex < 2) {
						itemlist.setSelection(0);
					} else {
						itemlist.setSelection(currentIndex - 1);
					}
				}
				final TransitionDrawable drawable = (TransitionDrawable) back.getDrawable();
				drawable.startTransition(300);

				final Handler myHandler = new Handler();
				runnable_Anim_Ident = "back";
				myHandler.postDelayed(animation_Runnable, 300);
				// Consuming the event stops the default behaviour from finishing the activity.
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	};

	@Override
	public void onClick(final View v) {
		// The list page handles only backReturn; the detail page handles the remaining buttons.
		if( whichView == 0 ){
			if (v == backReturn && runnable_Anim_Ident == null) {
				final TransitionDrawable drawable = (TransitionDrawable) backReturn.getDrawable();
				drawable.startTransition(300);
				final Handler myHandler = new Handler();
				runnable_Anim_Ident = "backReturn";
				myHandler.postDelayed(animation_Runnable, 300);
			}
		}
		if (whichView == 1) {
			if (v == back && runnable_Anim_Ident == null) {
				Log.v("onClick ---->", "back : " + String.valueOf(currentIndex));
				if (currentIndex >= 0 && currentIndex < adapter.getCount()) {
					if (currentIndex < 2) {
						itemlist.setSelection(0);
					} else {
						itemlist.setSelection(currentIndex - 1);
					}
				}
				final TransitionDrawable drawable = (TransitionDrawable) back.getDrawable();
				drawable.startTransition(300);

				final Handler myHandler = new Handler();
				runnable_Anim_Ident = "back";
				myHandler.postDelayed(animation_Runnable, 300);
			}
			if (v == sharebutton && runnable_Anim_Ident == null) {
				Log.v("onClick ---->", "sharebutton");		
				final TransitionDrawable drawable = (TransitionDrawable) sharebutton.getDrawable();		
				drawable.startTransition(300);		
				final Handler myHandler = new Handler();		
				runnable_Anim_Ident = "sharebutton";
				myHandler.postDelayed(animation_Runnable, 300);
			}
			if (v == upButton && runnable_Anim_Ident == null) {
				Log.v("onClick ---->", "upButton");
				// displayDetail runs at once, so the page changes while the arrow animates; the
				// runnable only resets the arrow.
				if (currentIndex > 0) {
					currentIndex -= 1;
					final LevelListDrawable leveldraw = (LevelListDrawable) upButton.getDrawable();
					final TransitionDrawable drawable = (TransitionDrawable) leveldraw.getCurrent();
					drawable.startTransition(300);
					displayDetail(currentIndex);
					final Handler myHandler = new Handler();
					runnable_Anim_Ident = "upButton";
					myHandler.postDelayed(animation_Runnable, 300);
				}
			}
			if (v == downButton && runnable_Anim_Ident == null) {
				Log.v("onClick ---->", "downButton :"+String.valueOf(currentIndex)+" NomBre Total :"+String.valueOf(adapter.getCount()));
				// Down moves only while an item follows; with 10 items it stops at index 9.
				if (currentIndex < adapter.getCount() - 1) {
					currentIndex += 1;
					final LevelListDrawable leveldraw = (LevelListDrawable) downButton.getDrawable();
					final TransitionDrawable drawable = (TransitionDrawable) leveldraw.getCurrent();
					drawable.startTransition(300);
					displayDetail(currentIndex);
					final Handler myHandler = new Handler();
					runnable_Anim_Ident = "downButton";
					myHandler.postDelayed(animation_Runnable, 300);
				}
			}
			if (v == aPLusButton && runnable_Anim_Ident == null) {
				Log.v("onClick ---->", "aPLusButton");
				final TransitionDrawable drawable = (TransitionDrawable) aPLusButton.getDrawable();
				drawable.startTransition(300);
				// Calls script functions that the HTML template must define, once for each of the
				// three elements whose size changes.
				mWebView.loadUrl("javascript:fontPlus('info')");
				mWebView.loadUrl("javascript:fontPlus('titre')");
				mWebView.loadUrl("javascript:fontPlus('paragraphe')");
				
				final Handler myHandler = new Handler();
				runnable_Anim_Ident = "aPLusButton";
				myHandler.postDelayed(animation_Runnable, 300);
			}
			if (v == aMoinsButton && runnable_Anim_Ident == null) {
				Log.v("onClick ---->", "aMoinsButton");
				final TransitionDrawable drawable = (TransitionDrawable) aMoinsButton.getDrawable();
				drawable.startTransition(300);
				mWebView.loadUrl("javascript:fontMoins('info')");
				mWebView.loadUrl("javascript:fontMoins('titre')");
				mWebView.loadUrl("javascript:fontMoins('paragraphe')");
				
				final Handler myHandler = new Handler();
				runnable_Anim_Ident = "aMoinsButton";
				myHandler.postDelayed(animation_Runnable, 300);
			}
		}
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		Log.v("-->", "onItemClick : " + String.valueOf(position));
		if( whichView == 0 ){
			final TransitionDrawable drawable = (TransitionDrawable) view.getBackground();
			drawable.startTransition(300);
			currentIndex = position;
			selectedView = view;
			displayDetail(position);

			final Handler myHandler = new Handler();
			runnable_Anim_Ident = "detail";
			myHandler.postDelayed(animation_Runnable, 300);
		}
	}

	private void displayDetail(final int row) {
		// Level 0 shows an arrow as disabled at either end and level 1 as active. Example: with 10
		// items, row 9 sets down to 0 and up to 1.
		final LevelListDrawable leveldraw = (LevelListDrawable) upButton.getDrawable();
		if (row == 0) {
			// the arrow turns off: a transition started on it is reset now, the runnable no longer reaches it
			if (leveldraw.getCurrent() instanceof TransitionDrawable) {
				((TransitionDrawable) leveldraw.getCurrent()).resetTransition();
			}
			leveldraw.setLevel(0);
		} else {
			leveldraw.setLevel(1);
		}
		final LevelListDrawable leveldraw2 = (LevelListDrawable) downButton.getDrawable();
		if (row == adapter.getCount() - 1) {
			if (leveldraw2.getCurrent() instanceof TransitionDrawable) {
				((TransitionDrawable) leveldraw2.getCurrent()).resetTransition();
			}
			leveldraw2.setLevel(0);
		} else {
			leveldraw2.setLevel(1);
		}
		// The view is looked up again before each load, and JavaScript is re-enabled with it.
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);

		final String mFullName = adapter.getItem(row).prenom + " " + adapter.getItem(row).nom;
		final String mCanton = adapter.getItem(row).canton;
		final String mTitre = adapter.getItem(row).titre;
		final String mImage = adapter.getItem(row).imageName;
		final String mCommune = adapter.getItem(row).commune;
		final String mCantonImage = adapter.getItem(row).cantonImage;
		final String mDebutAdresse = adapter.getItem(row).debutadresse;
		final String mAdresse = adapter.getItem(row).adresse;
		final String mMail = adapter.getItem(row).mail;

		// Each marker is replaced by its value or by an empty string, so no marker text reaches
		// the page; String.replace changes every occurrence.
		String stringForWebView = baseHtmlData;
		if( mFullName != null && !mFullName.isEmpty() ){
			stringForWebView = stringForWebView.replace("__NOM__", mFullName);
		} else {
			stringForWebView = stringForWebView.replace("__NOM__", "");
		}
		
		if( mImage != null && !mImage.isEmpty() ){
			stringForWebView = stringForWebView.replace("__IMAGE__", mImage);
		} else {
			stringForWebView = stringForWebView.replace("__IMAGE__", "");
		}
		
		if( mTitre != null && !mTitre.isEmpty() ){
			stringForWebView = stringForWebView.replace("__TITLE__", mTitre);
		} else {
			stringForWebView = stringForWebView.replace("__TITLE__", "");
		}
		
		if( mCanton != null && !mCanton.isEmpty() ){
			stringForWebView = stringForWebView.replace("__CANTON__", "Canton : " + mCanton + "<br>");			
		} else {
			stringForWebView = stringForWebView.replace("__CANTON__", "");
		}
		
		if( mCommune != null && !mCommune.isEmpty() ){
			stringForWebView = stringForWebView.replace("__COMMUNE__", "Commune(s) : " + mCommune + "<br>");			
		} else {
			stringForWebView = stringForWebView.replace("__COMMUNE__", "");
		}
		
		if( mCantonImage != null && !mCantonImage.isEmpty() ){
			stringForWebView = stringForWebView.replace("__CANTONIMAGE__", mCantonImage + "<br>");
		} else {
			stringForWebView = stringForWebView.replace("__CANTONIMAGE__", "");
		}
		
		if( mDebutAdresse != null && !mDebutAdresse.isEmpty() ){
			stringForWebView = stringForWebView.replace("__DEBUTADRESSE__", mDebutAdresse + "<br>");
		} else {
			stringForWebView = stringForWebView.replace("__DEBUTADRESSE__", "");
		}
		
		if( mAdresse != null && !mAdresse.isEmpty() ){
			stringForWebView = stringForWebView.replace("__ADRESSE__", mAdresse + "<br>");
		} else {
			stringForWebView = stringForWebView.replace("__ADRESSE__", "");
		}
		
		if( mMail != null && !mMail.isEmpty() ){
			// The address becomes a mailto link, shown both as the target and as the link text.
			stringForWebView = stringForWebView.replace("__MAIL__", "Messagerie : <a href=mailto:" + mMail + ">" + mMail + "</A><br>");
		} else {
			stringForWebView = stringForWebView.replace("__MAIL__", "");
		}
		
		// The base URL lets relative paths in the item markup, such as image sources, resolve
		// against the feed directory.
		mWebView.loadDataWithBaseURL("http://www.conseil-general.example/fr/json/", stringForWebView, "text/html", "utf-8", null);

	}

	/**
	 * Returns a map keyed by the three constants below, with an empty image entry.
	 */
	public Map<String, ?> createItem(final String title, final String caption) {
		final Map<String, String> item = new HashMap<String, String>();
		item.put(ITEM_IMG, "");
		item.put(ITEM_TITLE, title);
		item.put(ITEM_CAPTION, caption);
		return item;
	}

	// Keys of the maps built by createItem
	public static final String	ITEM_IMG		= "img";
	public static final String	ITEM_TITLE		= "title";
	public static final String	ITEM_CAPTION	= "description";

	private static double round(final double what, final int howmuch) {
		// Scales by 10 to the power howmuch, adds 0.5 and truncates through the int cast, then
		// scales back. With howmuch 0, 133.3 gives 133 and 133.6 gives 134.
		return ( (int) (what * Math.pow(10, howmuch) + 0.5) ) / Math.pow(10, howmuch);
	}

}
