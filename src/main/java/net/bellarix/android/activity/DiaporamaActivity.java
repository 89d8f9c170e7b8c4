/*
 * Shows a paged list of photo albums read from a JSON feed and, in a second screen of the same
 * ViewFlipper, one album's pictures as a large image with its caption above a Gallery strip. The
 * first page is fetched by DownloadTask and later pages from a footer row. addResults parses each
 * page on a background thread and posts every row, then a footer refresh, to the UI thread. Clicks
 * play a short drawable transition, then post animation_Runnable, which acts on the static
 * runnable_Anim_Ident and updates whichView and currentIndex. List covers go through the
 * BitmapManager singleton; album pictures go through the shared ImageDownloader.
 */
package net.bellarix.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import eu.dalsano.ImageDownloader;
import eu.dalsano.Utils;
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

/**
 * One instance is the listener for list and gallery item clicks, both image buttons, touches on
 * the large image and caption, and layout passes of the picture area.
 */
public class DiaporamaActivity extends Activity implements OnItemClickListener,OnClickListener,OnGlobalLayoutListener,OnTouchListener {
	/**
	 * Static but replaced by each new instance's constructor, so all code here uses the downloader
	 * of the newest activity.
	 */
	private static ImageDownloader imageDownloader;
	private ListView itemlist;
	private View diaporama;
	protected ImageButton back,backReturn;
	private ViewFlipper vf;
	private ViewFlipper hideShowText;
	private Gallery gallery;

	private ImageView diaporamaLargeImage;
	private TextView diaporamaLargeText;
	private ResultsAdapter adapter;
	private ProgressDialog pd;

	/**
	 * The list row tapped last; animation_Runnable resets its background transition before
	 * flipping to the detail screen.
	 */
	public static View selectedView;
	/**
	 * 0 while the list is shown, 1 while the album detail is shown. It only changes inside
	 * animation_Runnable, after the click transition has played.
	 */
	public static int whichView=0;
	private ImageAdapter diaporamaAdapter;
	/**
	 * Adapter index of the album shown in detail; readItemGalleryPictures and ImageAdapter both
	 * read it.
	 */
	public static int currentIndex=0;
	/**
	 * Tracks which of hideShowText's two children is shown: 0 for the first, 1 for the second.
	 */
	private int visibility=0;
	public static final int pageSizeConst = 20;
	/**
	 * Names the action the next animation_Runnable run performs. It is set just before each
	 * postDelayed and cleared at the end of every run.
	 */
	public static String runnable_Anim_Ident=null;
	private TextView footerTextView;
	/**
	 * Target height passed when album pictures are downloaded; onGlobalLayout replaces the 310
	 * default with the measured height of the picture area.
	 */
	public static int diaporamaBaseHeight = 310;
	/**
	 * Row count the feed reports in "nb"; compared with the adapter count to size the footer text.
	 */
	private int nbTotalElements = 0;
	/**
	 * True when the last page read returned a full pageSizeConst rows, so another page may exist.
	 */
	private boolean ilYAUneSuite = false;
	/**
	 * Set while a next-page fetch thread runs, so a second footer tap does not start a parallel
	 * fetch.
	 */
	private boolean pageEnCours = false;


	/**
	 * Each activity instance replaces the static downloader.
	 */
	public DiaporamaActivity() {
		imageDownloader = new ImageDownloader();
	}


	/**
	 * The footer is only inflated here; firstRefreshNews decides whether to attach it.
	 */
	private void createListAndFooter() {
		this.itemlist = (ListView)findViewById(R.id.newsListView);
		this.itemlist.setOnItemClickListener(this);
		this.itemlist.setDivider(null);

		footerTextView = (TextView)(LayoutInflater.from(DiaporamaActivity.this).inflate(R.layout.footer_listview, null)).findViewById(R.id.footerListView);
		nbTotalElements = 0;
	}


	/**
	 * Runs once, after the first page is in the adapter. The footer is attached before setAdapter,
	 * the order older ListView versions require. Example: nb=45 with 20 rows loaded leaves 25 >
	 * 20, giving "Afficher les 20 suivants..."; at 40 rows, 5 remain, giving "Afficher les 5
	 * derniers."
	 */
	private void firstRefreshNews() {
		Log.v("--firstRefreshNews--","Passe dans firstRefreshNews");
		if (((nbTotalElements - adapter.getCount())>0)&&(ilYAUneSuite)){
			if ((nbTotalElements - adapter.getCount())>pageSizeConst)
				footerTextView.setText("Afficher les "+String.valueOf(pageSizeConst)+" suivants...");
			else
				footerTextView.setText("Afficher les "+String.valueOf(nbTotalElements - adapter.getCount())+" derniers.");
			this.itemlist.addFooterView(footerTextView);
		}
		itemlist.setAdapter(adapter);
	}

	/**
	 * Runs after each later page. It does nothing until setAdapter has run, which makes the
	 * refresh posted by the first page's addResults a no-op. The footer text is updated the same
	 * way as in firstRefreshNews, or the footer is removed once no page remains; nothing here
	 * re-attaches it.
	 */
	private void refreshNews() {
		if (itemlist.getAdapter()!=null) {
			Log.v("--refreshNews--","Passe dans refreshNews");
			if (((nbTotalElements - adapter.getCount())>0)&&(ilYAUneSuite)){
				if ((nbTotalElements - adapter.getCount())>pageSizeConst)
					footerTextView.setText("Afficher les "+String.valueOf(pageSizeConst)+" suivants...");
				else
					footerTextView.setText("Afficher les "+String.valueOf(nbTotalElements - adapter.getCount())+" derniers.");
			} else
				this.itemlist.removeFooterView(footerTextView);
			// Lets the list redraw with the rows added on the UI thread by addResults.
			adapter.notifyDataSetChanged();
		}
	}


	/**
	 * Builds a list row map with an empty image, a title and a description.
	 * @param title
	 * @param caption
	 * @return
	 */
	public Map<String, ?> createItem(String title, String caption) {
		Map<String, String> item = new HashMap<String, String>();
		item.put("img", "");
		item.put("title", title);
		item.put("description", caption);
		return item;
	}


	/**
	 * Each touch on the large image or its caption switches hideShowText to its other child,
	 * toggling visibility between 0 and 1.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if ((v==diaporamaLargeImage)||(v==diaporamaLargeText)) {
			if (visibility==0) { 
				visibility=1;
				hideShowText.showNext(); 
			}
			else { 
				visibility=0;
				hideShowText.showPrevious(); 
			}
		}
		// Returning false leaves the event unconsumed, so the views' own handling still runs.
		return false;
	}



	/**
	 * Order matters: requestWindowFeature must come before setContentView, views are looked up
	 * only after setContentView, and the list and footer exist before the background task that
	 * fills them starts.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ImageUtilities.cleanupCache();
		super.onCreate(savedInstanceState);
		// The new flipper starts on the list, whatever a previous screen left in the static.
		whichView=0;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.diaporama_activity);
		vf=(ViewFlipper) findViewById(R.id.viewFlipper);
		hideShowText=(ViewFlipper) findViewById(R.id.hideShowText);
		// The ResultsAdapter constructor also sets BitmapManager's placeholder, so it must run
		// before any list row is drawn.
		adapter=new ResultsAdapter(this);
		// Indeterminate and cancelable. It is dismissed when the first page finishes, or in
		// onDestroy.
		pd=ProgressDialog.show(DiaporamaActivity.this, "Working..", "Chargement en cours...", true,true);
		back=(ImageButton) findViewById(R.id.back); 
		back.setOnClickListener(this);
		backReturn=(ImageButton)findViewById(R.id.backReturn); 
		backReturn.setOnClickListener(this);
		gallery=(Gallery) findViewById(R.id.gallery);
		gallery.setOnItemClickListener(this);

		diaporamaLargeImage = (ImageView)findViewById(R.id.diaporamaLargeImage);
		diaporamaLargeText=(TextView)findViewById(R.id.diaporamaLargeTexte);
		// ARGB colour: black with alpha 0x64, so the caption stays readable over the picture.
		diaporamaLargeText.setBackgroundColor(0x64000000);
		diaporamaLargeText.setGravity(Gravity.CENTER_HORIZONTAL);
		diaporama=findViewById(R.id.ImageViewL);
		// Each layout pass of the picture area goes to onGlobalLayout, which records its height.
		diaporama.getViewTreeObserver().addOnGlobalLayoutListener(this);
		// The same sizer drawable is shown for an album without pictures.
		diaporamaLargeImage.setImageResource(R.drawable.diaporama_sizer);
		diaporamaLargeImage.setOnTouchListener(this);
		diaporamaLargeText.setOnTouchListener(this);

		createListAndFooter();

		// Fetches the first page off the UI thread; onPostExecute then attaches the adapter.
		new DownloadTask().execute();

	}

	@Override
	protected void onDestroy() {
		// The loading dialog goes with the screen, even while the first page is still loading.
		if (pd.isShowing()) pd.dismiss();
		super.onDestroy();
	}



	/**
	 * Method for recovering ImageURL for current index picture gallery ...
	 */
	private void readItemGalleryPictures() {
		imageDownloader.clearCache();
		ImageUtilities.cleanupCache();
		// The first picture is shown large; an album without pictures shows none and no caption.
		if (adapter.getItem(currentIndex).picts.length>0) {
			imageDownloader.patrickDownload("http://"+adapter.getItem(currentIndex).picts[0],diaporamaLargeImage,diaporamaBaseHeight);
			diaporamaLargeText.setText(adapter.getItem(currentIndex).texts[0]);
		} else {
			diaporamaLargeImage.setImageResource(R.drawable.diaporama_sizer);
			diaporamaLargeText.setText("");
		}

		diaporamaAdapter = new ImageAdapter(this);
		gallery.setAdapter(diaporamaAdapter);

	}


	/**
	 * Each button acts only on its own screen. backReturn on the list closes the activity, and
	 * back on the detail screen returns to the list. Both play a 300 ms transition and leave the
	 * real action to animation_Runnable.
	 */
	@Override
	public void onClick(View v) {
		if (whichView==0){
			if (v==backReturn) {

				TransitionDrawable drawable = (TransitionDrawable) backReturn.getDrawable();
				drawable.startTransition(300);
				Handler myHandler = new Handler();
				runnable_Anim_Ident = "backReturn";
				myHandler.postDelayed(animation_Runnable, 300);
			}
		}
		if (whichView==1){
			if (v==back) {
				Log.v("onClick ---->","back : "+String.valueOf(currentIndex));
				// Scrolls the list so the album left sits second from the top. Example: leaving
				// album 7 selects row 6; albums 0 and 1 select row 0.
				if ((currentIndex>=0)&&(currentIndex<adapter.getCount())){
					// in case it is an item of end list (and no footer) we need to check
					if (currentIndex<2) itemlist.setSelection(0); // 0 --> top for view in activity in case of list has one row (last item from modal view before back)
					else itemlist.setSelection((currentIndex-1));	
				}
				TransitionDrawable drawable = (TransitionDrawable) back.getDrawable();
				drawable.startTransition(300);
				Handler myHandler = new Handler();
				runnable_Anim_Ident = "back";
				myHandler.postDelayed(animation_Runnable, 300);
			}
			if (v==diaporamaLargeImage) Log.v("diaporamaLargeImage","diaporamaLargeImage, ouia ouias !!!");
		}
	}


	/**
	 * Runs on a background thread, from DownloadTask or a next-page thread. A null result from
	 * Utils.getJSONfromURL adds nothing and posts no refresh. Each parsed row is posted to the UI
	 * thread on its own, and the refresh is posted last, so the UI queue runs it after every add.
	 */
	private void addResults(String httpInput) {
		JSONObject json = Utils.getJSONfromURL(httpInput);
		if (json!=null){
			try{
				Log.v("--",json.getString("nb"));
				// If "nb" is absent, the JSONException is logged and nbTotalElements keeps its
				// previous value.
				nbTotalElements = Integer.parseInt(json.getString("nb"));
				Log.v("--",json.toString());
			}catch(JSONException e){        
				e.printStackTrace();
			} 
			try {
				JSONArray json_objets  = json.getJSONArray("data");
				// A full page suggests more rows: 20 rows read sets the flag, 13 clears it.
				if (json_objets.length() < pageSizeConst) {
					Log.v("--ilYAUneSuite--","ilYAUneSuite FAUX : "+String.valueOf(json_objets.length())+" éléments lus");
					ilYAUneSuite = false;
				} else {
					Log.v("--ilYAUneSuite--","ilYAUneSuite VRAI : "+String.valueOf(json_objets.length())+" éléments lus");
					ilYAUneSuite = true;
				}

				for(int i=0;i<json_objets.length();i++){
					Log.v("In addResults : ",String.valueOf(i));

					try {
						// A row that fails to parse is skipped, and parsing continues with the
						// next index.
						final ResultItem theItem = new ResultItem(json_objets.getJSONObject(i));
						// The page is read off the UI thread; the adapter changes on it.
						runOnUiThread(new Runnable() { public void run() { adapter.add(theItem); } });
					} catch (JSONException e) {
						ilYAUneSuite = false; // a bad row means no further page is offered
						Log.e("log_tag", "Error parsing item at row : "+ String.valueOf(i) +" : "+ e.toString());
						Log.e("log_tag", "Continue parsing from row : "+ String.valueOf(i+1) );   
					}
				}
			} catch (JSONException e) {
				Log.e("log_tag", "Error parsing data "+ e.toString());
			}
			// Queued after all the add runnables, so refreshNews sees the whole page in the
			// adapter.
			runOnUiThread(new Runnable() { public void run() { refreshNews(); } });
		}
	}


	/**
	 * Serves both the list and the gallery. The list has no header, so a row's position equals its
	 * adapter index, and the footer is recognised by its view.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		Log.v("-->", "onItemClick : " + String.valueOf(position) + " / whichView : " + String.valueOf(whichView));
		// A footer tap shows the loading text and posts the next-page fetch after the 200 ms
		// transition.
		if (view==footerTextView){
			((TransitionDrawable)view.getBackground()).startTransition(200);
			footerTextView.setText("Chargement en cours...");
			Handler myHandler = new Handler();
			runnable_Anim_Ident = "next20Elements";
			myHandler.postDelayed(animation_Runnable, 200);
		}
		else {
			// Stores the index and row, fills the detail screen at once, then flips after 300 ms.
			if (whichView==0){
				((TransitionDrawable)view.getBackground()).startTransition(300);
				currentIndex=position;
				selectedView=view;
				readItemGalleryPictures();
				Handler myHandler = new Handler();
				runnable_Anim_Ident = "detail";
				myHandler.postDelayed(animation_Runnable, 300);
			}
		}
		// whichView becomes 1 only after the delayed flip, so this branch handles gallery taps
		// while the detail screen is shown. The position indexes the current album's picts and
		// texts.
		if (whichView==1){
			imageDownloader.patrickDownload("http://"+adapter.getItem(currentIndex).picts[position],diaporamaLargeImage,diaporamaBaseHeight);
			diaporamaLargeText.setText(adapter.getItem(currentIndex).texts[position]);
		}

	}


	/**
	 * Row subviews are found once and kept in the row's tag, so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		ImageView cover;
		TextView title;
		TextView date;
	}


	/**
	 * One diaporama entry read from the JSON feed
	 *
	 */
	private static class ResultItem {

		String title = null;
		String itemDate = null;
		String imageName = null;
		int nombre = 0;
		String coverName = "";
		final JSONObject item;
		String[] picts;
		String[] texts;


		/**
		 * Parses one feed object. If any lookup throws, the rest is skipped and the remaining
		 * fields keep their initial values.
		 */
		ResultItem(JSONObject item) {

			this.item = item;
			
			try {
				//extract the file name from the "vignette" value, which holds an src='...' attribute
				Pattern link = Pattern.compile("src='[^']*'");
				Matcher matcher = link.matcher(item.getString("vignette"));
				if (matcher.find()) {
					String linkstr = matcher.group().replaceFirst("src='","").replaceFirst("'", "");
					this.coverName = "http://www.bellarix.net/fr/json/"+linkstr;
				} else {
					this.coverName = "";
					Log.v("---->Cover Name Vide","Cover Name Vide");
				}
				this.title = item.getString("nom");
				this.itemDate = TextUtilities.jolieDate(item.getString("date"));

				this.imageName = item.getString("vignette");

				// There are several pictures for each item, counted by "nombre"
				try{this.nombre=Integer.parseInt(item.getString("nombre"));}
				catch(NumberFormatException e){this.nombre=0;}
				// A non-numeric "nombre" gives 0 and empty arrays. With "3", keys 1 to 3 are read,
				// so picts[i] and texts[i] stay paired for the gallery.
				this.picts = new String[nombre];
				this.texts = new String[nombre];
				for(int i=0; i<nombre; i++){
					this.picts[i]=item.getString("lien"+String.valueOf(i+1)); // lien1, lien2, lien3
					this.texts[i]=item.getString("legende"+String.valueOf(i+1));
				}
				Log.v("In ResultItem : ",this.title + " " +this.imageName);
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
	 * An enum singleton, so its cache, pool and view map outlive any one activity.
	 */
	public static enum BitmapManager {

		INSTANCE;

		/**
		 * Shown while a cover loads, when a download fails, and for rows without a cover.
		 */
		Bitmap placeholder;

		/**
		 * Maps each view to the URL it last asked for. Weak keys let views be collected, and a
		 * finished download is applied only if its URL is still the view's latest request.
		 */
		Map<ImageView,String> imageViews = Collections.synchronizedMap(
				new WeakHashMap<ImageView, String>());

		public void setPlaceholder(Bitmap bmp) {
			placeholder = bmp;
		}

		/**
		 * Soft references let the VM reclaim bitmaps under memory pressure, so a present key can
		 * still yield null.
		 */
		private final Map<String, SoftReference<Bitmap>> cache = Collections.synchronizedMap(
				new HashMap<String, SoftReference<Bitmap>>());

		/**
		 * At most six downloads run at once; extra jobs wait in the pool's queue.
		 */
		private final ExecutorService pool = Executors.newFixedThreadPool(6);

		/**
		 * Returns null both when the URL was never cached and when its bitmap has been reclaimed.
		 */
		public Bitmap getBitmapFromCache(String url) {

			if (cache.containsKey(url)) {
				return cache.get(url).get();
			}

			return null;
		}

		/**
		 * The Handler is built on the calling thread, the UI thread from getView, so handleMessage
		 * updates the view there. The worker only downloads and sends the result.
		 */
		public void queueJob(final String url, final ImageView imageView,
				final int maxWidth, final int maxHeight) {

			/* Create handler in UI thread. */
			final Handler handler = new Handler() {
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
					final Bitmap bmp = downloadBitmap(url, maxWidth, maxHeight);

					Message message = Message.obtain();
					message.obj = bmp;
					handler.sendMessage(message);
				}
			});
		}

		/**
		 * Records the view's request before anything else, so an older pending job for a recycled
		 * view is ignored. A cache hit is shown at once; otherwise the placeholder is shown and a
		 * download is queued. The "Null" passed for rows without a cover only shows the
		 * placeholder.
		 */
		public void loadBitmap(final String url, final ImageView imageView, 
				final int maxWidth, final int maxHeight) {

			if (url != "Null") {

				imageViews.put(imageView, url);

				Bitmap bitmap = getBitmapFromCache(url);

				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else {
					imageView.setImageBitmap(placeholder);
					queueJob(url, imageView, maxWidth, maxHeight);
				}
			} else {
				imageView.setImageBitmap(placeholder);
			}
		}


		/**
		 * Decodes the stream, then sizes the bitmap. With both limits 0 the size is kept; with one
		 * limit 0 the aspect ratio is kept; with both set the exact size is used. Only successful
		 * results are cached.
		 */
		final Bitmap downloadBitmap(String url, int maxWidth, int maxHeight) {
			Log.i("downloadBitmap--->","downloadBitmap"+url);

			InputStream is = null;
			try {

				is = (InputStream) new URL(url).getContent();
				BufferedInputStream bis = new BufferedInputStream(is, 16);
				Bitmap bitmap = BitmapFactory.decodeStream(bis);
				
				if (bitmap==null) {
					Log.i("après downloadBitmap--->BitmapFactory","Bitmap nulle !!!!!!"); //without null, case of bad link...
					return null;
				}
				else
				{
				if ((maxWidth==0)&&(maxHeight==0)) {
					int thewidth=bitmap.getWidth();
					int theheight=bitmap.getHeight();
					bitmap = Bitmap.createScaledBitmap(bitmap, thewidth, theheight, true);
				}
				else
					if (maxWidth==0){
						// Example: a 400x300 image with maxHeight 150 gets width
						// round(150*400/300) = 200, giving 200x150.
						float thewidth=bitmap.getWidth();
						float theheight=bitmap.getHeight();
						Double scaleDouble = new Double(round(maxHeight*thewidth/theheight, 0));
						int scale = scaleDouble.intValue();
						bitmap = Bitmap.createScaledBitmap(bitmap, scale, maxHeight, true);
					}
					else
						if (maxHeight==0){
							float thewidth=bitmap.getWidth();
							float theheight=bitmap.getHeight();
							Double scaleDouble = new Double(round(maxWidth*theheight/thewidth, 0));
							int scale = scaleDouble.intValue();
							bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, scale, true);
						}
						else
							bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, true);

				cache.put(url, new SoftReference<Bitmap>(bitmap));

				return bitmap;
				}
				

			} catch (MalformedURLException e) {
				Log.d(null, "downloadBitmap MalformedURLException: " + url);
				e.printStackTrace();
			} catch (IOException e) {
				Log.d(null, "IOException: " + url);
				e.printStackTrace();
			} finally {
				// The stream is closed on every path, including decode failures and exceptions.
				if (is != null) try { is.close(); } catch (IOException e) { }
			}

			return null;
		}
	}

	/**
	 * Rounds half up to howmuch decimals: round(199.6, 0) gives (int)200.1 = 200, divided by 10^0,
	 * so 200.0.
	 */
	private static double round(double what, int howmuch)
	{
		return ( (int)(Math.pow(10, (double)howmuch) * what + 0.5) ) / Math.pow(10, (double)howmuch);
	}

	/**
	 * Loads the first page (offset 0). onPostExecute runs on the UI thread after the posted row
	 * adds, dismisses the dialog and attaches the adapter.
	 */
	private class DownloadTask extends AsyncTask<Void, Void, Void>{
		protected void onPreExecute() {
		}
		protected Void doInBackground(Void... urls) {
			addResults("http://www.bellarix.net/fr/json/json.php?idflux=4&limit="+String.valueOf(pageSizeConst)+"&offset=0");
			return null;
		}
		protected void onPostExecute(Void result) {

			if (pd.isShowing()) {
				pd.dismiss();
			}
			firstRefreshNews();
		}
	}


	/**
	 * Resource 0 is passed to ArrayAdapter because getView inflates its own row layout. Covers are
	 * loaded through BitmapManager at their decoded size (0, 0).
	 */
	private static class ResultsAdapter extends ArrayAdapter<ResultItem> {

		private final LayoutInflater mLayoutInflater;

		ResultsAdapter(DiaporamaActivity activity) {
			super(activity, 0);
			mLayoutInflater = LayoutInflater.from(activity);
			Resources res = getContext().getResources();
			BitmapManager.INSTANCE.setPlaceholder(BitmapFactory.decodeResource(res, R.drawable.preload_diaporama));

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.diaporama_activity_item, parent, false);
				holder = new ViewHolder();
				holder.cover = (ImageView) convertView.findViewById(R.id.imageView1);
				holder.title = (TextView) convertView.findViewById(R.id.titre);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final ResultItem rItem = getItem(position);
			holder.title.setText(rItem.title);
			holder.date.setText(rItem.itemDate);


			// Rows without a cover still go through loadBitmap, which replaces any cover a
			// recycled view was showing and drops its pending download.
			if ((rItem.coverName!=null)&&(rItem.coverName!="")) {
				holder.cover.setTag(rItem.coverName);

				BitmapManager.INSTANCE.loadBitmap(rItem.coverName, holder.cover, 0, 0);

			} else {
				holder.cover.setTag("Null"+String.valueOf(position));
				BitmapManager.INSTANCE.loadBitmap("Null", holder.cover,0, 0);
			}

			return convertView;
		}

	}


	/**
	 * private class for the gallery
	 *
	 */
	public class ImageAdapter extends BaseAdapter implements OnFocusChangeListener {
		/**
		 * Background resource read from the first HelloGallery attribute, or 0 if it is unset.
		 */
		int mGalleryItemBackground;
		private Context mContext;


		public ImageAdapter(Context c) {
			mContext = c;
			// TypedArray is read once and recycled at once, as the platform requires.
			TypedArray attr = mContext.obtainStyledAttributes(R.styleable.HelloGallery);
			mGalleryItemBackground = attr.getResourceId(0, 0);
			attr.recycle();
		}

		/**
		 * The gallery shows every picture of the album at currentIndex; an album without pictures
		 * gives an empty strip.
		 */
		public int getCount() {
			return DiaporamaActivity.this.adapter.getItem(currentIndex).picts.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public void onFocusChange(View v, boolean hasFocus) {
			Log.v("onFocusChange in whichView == 1 : row : ",String.valueOf( ((Integer)v.getTag()).intValue()));
		}

		/**
		 * A new ImageView is built for every call, with the position as its tag and a fixed
		 * 150x100 size that FIT_XY stretches the picture into.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = new ImageView(mContext);
			imageView.setTag(position);
			imageDownloader.patrickDownload("http://"+ DiaporamaActivity.this.adapter.getItem(currentIndex).picts[position],imageView,diaporamaBaseHeight);
			imageView.setLayoutParams(new Gallery.LayoutParams(150, 100));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setBackgroundResource(mGalleryItemBackground);
			return imageView;
		}

	}


	/**
	 * Runs 200 or 300 ms after a click so the button or row transition is visible first. Each
	 * branch resets its transition before acting, and whichView is set before the flipper moves.
	 */
	private Runnable animation_Runnable = new Runnable() {
		public void run() {
			if (runnable_Anim_Ident=="backReturn"){
				TransitionDrawable drawable = (TransitionDrawable) backReturn.getDrawable();
				drawable.resetTransition();
				imageDownloader.clearCache();
				DiaporamaActivity.this.finish();
			}
			if (runnable_Anim_Ident=="detail"){
				if (selectedView!=null) {
					TransitionDrawable drawable = (TransitionDrawable) selectedView.getBackground();
					drawable.resetTransition();
					whichView=1;
					vf.showNext();
				}
			}
			if (runnable_Anim_Ident=="back"){
				TransitionDrawable drawable = (TransitionDrawable) back.getDrawable();
				drawable.resetTransition();
				whichView=0;
				vf.showPrevious();
			}
			// Builds the next page's URL from the current row count, so each fetch starts after
			// the rows already loaded.
			if (runnable_Anim_Ident=="next20Elements"){
				TransitionDrawable drawable = (TransitionDrawable) footerTextView.getBackground();
				drawable.resetTransition();
				// The offset equals the rows already loaded, so each fetch continues after the
				// last row shown. The page is downloaded off the UI thread.
				final String url = "http://www.bellarix.net/fr/json/json.php?idflux=4&limit="+String.valueOf(pageSizeConst)+"&offset="+String.valueOf(adapter.getCount());
				if(!pageEnCours){ // une seule page suivante à la fois
					pageEnCours=true;
					// pageEnCours is cleared on the UI thread once addResults returns, whether or
					// not rows arrived.
					new Thread(new Runnable() { public void run() {
						addResults(url);
						runOnUiThread(new Runnable() { public void run() { pageEnCours=false; } });
					} }).start();
				}

			}
			// Cleared so a run without a new click does nothing.
			runnable_Anim_Ident=null;
		}
	};


	/**
	 * Called after every layout pass. Heights of 100 px or less are ignored, keeping the 310
	 * default or the last larger value.
	 */
	public void onGlobalLayout() {
		final long height = diaporama.getHeight();
		if (height>100) diaporamaBaseHeight = diaporama.getHeight();
		Log.v("onGlobalLayout int : ",String.valueOf(diaporama.getHeight()));


	}


}
