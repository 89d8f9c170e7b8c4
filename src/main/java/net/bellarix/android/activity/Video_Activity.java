/*
 * Downloads one RSS video feed on a background task, lists its items with a title and a cover
 * image, and opens an item's video link in another app when a row is tapped. DownloadTask fills
 * the ResultsAdapter off the main thread, then dismisses the progress dialog and attaches the
 * adapter to the list. Cover images go through the BitmapManager singleton, which keeps them in a
 * memory cache and downloads misses on a pool of worker threads. A tap highlights the row, saves
 * its position in static fields and posts a delayed runnable that resets the highlight and starts
 * the video intent.
 */
package net.bellarix.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import eu.dalsano.rssreader.RSSFeed;
import eu.dalsano.rssreader.RSSHandler;
import eu.dalsano.rssreader.RSSItem;
import eu.dalsano.util.ImageUtilities;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.bellarix.android.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Video_Activity extends Activity implements AdapterView.OnItemClickListener {
	
	/**
	 * Non-null from a tap until its delayed runnable fires; onItemClick returns early while it is
	 * set, and the runnable clears it before launching the video.
	 */
	public static String runnable_Anim_Ident = null;
	/**
	 * Row view whose background transition was started by the last tap; the runnable resets that
	 * transition and then drops this reference.
	 */
	public static View selectedView;
	/**
	 * Adapter position of the last tapped row, read by launchVideo after the delay; being static,
	 * it is shared by every instance of this activity.
	 */
	public static int currentIndex = 0;
	
	
	public Map<String, ?> createItem(String title, String caption) {
	    Map<String, String> item = new HashMap<String, String>();
	    item.put(ITEM_IMG, "");
	    item.put(ITEM_TITLE, title);
	    return item;
	}
	
	public static final String TAG = "NewsListActivity";
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_IMG = "img";
	private ResultsAdapter adapter;
	/**
	 * Shown from onCreate until the download task finishes; the user may cancel it earlier, which
	 * is why onPostExecute checks isShowing before dismissing.
	 */
	private ProgressDialog pd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {        
		ImageUtilities.cleanupCache();
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_activity);
		// The adapter constructor also installs the shared placeholder bitmap on BitmapManager, so
		// it has to exist before any row is drawn.
		adapter = new ResultsAdapter(this);
		
		// Indeterminate and cancelable; cancelling only hides the dialog, since no cancel listener
		// stops the download task.
		pd = ProgressDialog.show(this, "Working..", "Chargement en cours...", true, true);
		
		// Feed download and parsing run off the main thread; the list has no adapter until they
		// complete.
		new DownloadTask().execute();
	}
	
	
	/**
	 * Posted by onItemClick with a 300 ms delay, the same length as the row's highlight
	 * transition.
	 */
	private Runnable animation_Runnable = new Runnable() {
		public void run() {
		    
			// Resets the tapped row's background so it no longer looks highlighted when the user
			// comes back from the video.
			if(Video_Activity.runnable_Anim_Ident == "detail"){
				if(selectedView != null) {
					// Requires the row background to be a TransitionDrawable, as onItemClick also
					// assumes.
					TransitionDrawable drawable = (TransitionDrawable) selectedView.getBackground();
			    	drawable.resetTransition();			    
					selectedView = null;
				}
			}
			
			Video_Activity.runnable_Anim_Ident = null;
			// Runs on the main thread 300 ms after the click, so the highlight finishes before the
			// video intent starts; a second click in between is ignored.
			launchVideo();
		}
	};
	
	
	private void launchVideo() {
		// Uses the position saved at tap time; the item's guid is taken as the video URI and
		// handed to whichever app handles ACTION_VIEW for it.
		ResultItem rItem = adapter.getItem(currentIndex);
		
		Intent intentVideo = new Intent(Intent.ACTION_VIEW,
                Uri.parse(rItem.video));
        startActivity(intentVideo);
	}
		
	/**
	 * Called from onPostExecute on the main thread, after every feed item is already in the
	 * adapter.
	 */
	private void refreshNews() {
		// load our array list view, set the adapter,
        // open the video on item click
        final ListView itemlist = (ListView) findViewById(R.id.newsListView);
        itemlist.setAdapter(adapter);
        itemlist.setOnItemClickListener(this);
	}
	
	private void addResults(String feedURL) {
		// getFeed returns null on any network or parse failure, in which case nothing is added and
		// the list stays empty.
		RSSFeed feed = getFeed(feedURL);
		if (feed != null) {
			// Runs on the background thread, before the adapter is attached to the ListView, so no
			// view is observing these additions yet.
			for (RSSItem item : feed.getAllItems()) {	
				ResultItem theItem = new ResultItem(item);
				adapter.add(theItem);			
			}
		}
	}
	
	private static String calculateYouTubeUrl(String pYouTubeFmtQuality, String pYouTubeVideoId) throws IOException, ClientProtocolException, UnsupportedEncodingException {
		
		HttpClient lClient = new DefaultHttpClient();
		HttpGet lGetMethod = new HttpGet("http://www.youtube.com/get_video_info?&video_id=" + pYouTubeVideoId);
		
		String lInfoStr = null;
		
		Log.v("-->", "calculateYouTubeUrl: 1");
		
		HttpResponse lResp = lClient.execute(lGetMethod);
		ByteArrayOutputStream lBOS = new ByteArrayOutputStream();
		lResp.getEntity().writeTo(lBOS);
		lInfoStr = lBOS.toString("UTF-8");
		
		Log.v("-->", "calculateYouTubeUrl: 2 : " + lInfoStr);
		
		String[] lArgs = lInfoStr.split("&");
		
		Map<String, String> lArgMap = new HashMap<String, String>(); 
		  
		for(int i = 0; i < lArgs.length; i++) {
			String[] lArgValStrArr = lArgs[i].split("=");
		    if(lArgValStrArr != null) {
		        if(lArgValStrArr.length >= 2)
		            lArgMap.put(lArgValStrArr[0], URLDecoder.decode(lArgValStrArr[1]));
		    }
		}
		
		Log.v("-->", "calculateYouTubeUrl: 3");
		String lTokenStr = URLDecoder.decode(lArgMap.get("token"));
		Log.v("-->", "calculateYouTubeUrl: 4");
		String lUriStr = "http://www.youtube.com/get_video?video_id=" + pYouTubeVideoId + "&t=" + URLEncoder.encode(lTokenStr) + "&fmt=" + pYouTubeFmtQuality;     
		
		Log.v("-->", "calculateYouTubeUrl: 5");
		 
		return lUriStr; 
	}
	
	private static String getYouTubeURL(String lYouTubeVideoId) {
		
		String lUriStr = null;
		try {
			lUriStr = calculateYouTubeUrl("17", lYouTubeVideoId);
		} catch(Exception e) {
		}
		return lUriStr;
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// a second tap before the video opens is ignored, so the video opens once
		if (runnable_Anim_Ident != null)
			return;
		
        // Starts a 300 ms highlight on the row background; the delayed runnable waits the same 300
        // ms before resetting it and opening the video.
        TransitionDrawable transition = (TransitionDrawable) view
				.getBackground();
        transition.startTransition(300);
        
        currentIndex = position;
		selectedView = view;
		
		
		
		// Created on the main thread during the click, so the posted runnable also runs on the
		// main thread and may touch views.
		Handler myHandler = new Handler(); // Android specific class handler
		runnable_Anim_Ident = "detail" ;
		myHandler.postDelayed(animation_Runnable, 300); //set a delay to launch
	}
	
	/**
	 * Blocks the calling thread until the whole document is fetched and parsed; here it is reached
	 * only from doInBackground.
	 */
	private RSSFeed getFeed(String urlToRssFeed) {
		InputStream in = null;
		try {
			// setup the url
			URL url = new URL(urlToRssFeed);

			// create the factory
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// create a parser
			SAXParser parser = factory.newSAXParser();

			// create the reader (scanner)
			XMLReader xmlreader = parser.getXMLReader();
			// refuse external entities where the parser supports it
			try {
				// setFeature throws for a feature the parser does not recognise; the empty catch
				// lets parsing go on with the parser's defaults.
				xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
			}
			// instantiate our handler
			RSSHandler theRssHandler = new RSSHandler();
			// assign our handler
			xmlreader.setContentHandler(theRssHandler);
			// get our data via the url class
			in = url.openStream();
			InputSource is = new InputSource(in);
			// perform the synchronous parse
			xmlreader.parse(is);
			// get the results - should be a fully populated RSSFeed instance
			return theRssHandler.getFeed();
		} catch (Exception ee) {
			// if we have a problem, simply return null
			return null;
		} finally {
			// Runs on success and failure alike; a close error is ignored because the result is
			// already decided.
			if (in != null) try { in.close(); } catch (IOException e) { }
		}
	}
	
	
	
	
	
	
	/**
	 * Stored in a row's tag so getView looks up the row's child views only when the row is first
	 * inflated.
	 */
	private static class ViewHolder {
        RSSItem item;
        TextView title;
        TextView description;
        ImageView cover;
    }
	
	/**
	 * Enum singleton holding state shared by all rows: the URL last requested for each ImageView,
	 * a soft-reference bitmap cache written by worker threads and read on the main thread, and a
	 * fixed pool of download threads.
	 */
	public enum BitmapManager {

	    INSTANCE;

	    /**
	     * Weak keys let discarded ImageViews drop out of the map; the value is the URL most
	     * recently requested for that view, checked before a finished download is shown.
	     */
	    private Map<ImageView, String> imageViews = Collections
	            .synchronizedMap(new WeakHashMap<ImageView, String>());
		
	    /**
	     * Soft references let the runtime reclaim bitmaps under memory pressure; a cleared entry
	     * keeps its key, so a lookup must also check the referenced bitmap.
	     */
	    private final Map<String, SoftReference<Bitmap>> cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	    /**
	     * At most 6 downloads run at once; further jobs wait in the pool's queue.
	     */
	    private final ExecutorService pool= Executors.newFixedThreadPool(6);
	    /**
	     * Set by the ResultsAdapter constructor and shown while a cover loads, for rows without a
	     * cover and after a failed download.
	     */
	    private Bitmap placeholder;
	    
	    public void setPlaceholder(Bitmap thePlaceholder) {
			placeholder = thePlaceholder;
			}

	    /**
	     * Returns null both when the URL was never cached and when its soft reference has been
	     * cleared, so in either case loadBitmap downloads again.
	     */
	    public Bitmap getBitmapFromCache(String url) {
	        if (cache.containsKey(url)) {
	            return cache.get(url).get();
	        }

	        return null;
	    }
	    
	    /**
	     * Must be called on the main thread: the Handler binds to the caller's looper, and that is
	     * where handleMessage later sets the ImageView.
	     */
	    public void queueJob(final String url, final ImageView imageView, final int maxWidth, final int maxHeight) {
	            /* Create handler in UI thread. */
	            final Handler handler = new Handler() {
	                @Override
	                public void handleMessage(Message msg) {
	                    // Drops the result if the view has since been bound to another URL or to
	                    // the "Null" marker, so a recycled row does not show a stale cover.
	                    String tag = imageViews.get(imageView);
	                    if (tag != null && tag.equals(url)) {
	                        if (msg.obj != null) {
	                            imageView.setImageBitmap((Bitmap) msg.obj);
	                        } else {
	                            // A null bitmap means the download or decode failed.
	                            imageView.setImageBitmap(placeholder);
	                        }
	                    }
	                }
	            };
	 
	 
	            pool.submit(new Runnable() {
	                @Override
	                public void run() {
	                    // Runs on a pool thread; the bitmap goes back through the Handler rather
	                    // than being set here, since views may only be changed on the main thread.
	                    final Bitmap bmp = downloadBitmap(url, maxWidth, maxHeight);
	                    Message message = Message.obtain();
	                    message.obj = bmp;
	                    handler.sendMessage(message);
	                }
	            });
	    }
	    
	    /**
	     * Records the URL for the view first, so a download still in flight for the view's
	     * previous URL is ignored when it returns.
	     */
	    public void loadBitmap(final String url, final ImageView imageView, final int maxWidth, final int maxHeight) {

	    	if (url != "Null") {
		    	imageViews.put(imageView, url);
		        Bitmap bitmap = getBitmapFromCache(url);
		    
		            // check in UI thread, so no concurrency issues
		            if (bitmap != null) {
		                imageView.setImageBitmap(bitmap);
		            } else {
		                // The placeholder replaces any cover left from the row's previous use
		                // until the worker delivers this URL's bitmap.
		                imageView.setImageBitmap(placeholder);
		                queueJob(url, imageView, maxWidth, maxHeight);
		            }
	    	} else {
	    		// The "Null" marker from getView marks a row without a cover; removing the entry
	    		// makes any pending download for this view be discarded.
	    		imageViews.remove(imageView);
	    		imageView.setImageBitmap(placeholder);
	    	}
	    }
	    
	    
	    
	    /**
	     * Fetches and decodes the image, scales it against the limits, caches it under its URL and
	     * returns it; a decode failure or an I/O error returns null without caching, so the next
	     * request tries again.
	     */
	    final Bitmap downloadBitmap(String url, int maxWidth, int maxHeight) {
	        

	        InputStream in = null;
	        try {
	        	
	        	Bitmap bitmap;
	        	
				URL bitmapURL = new URL(url);
				
				in = (InputStream)bitmapURL.getContent();
		        // decodeStream returns null when the data is not a decodable image.
		        bitmap = BitmapFactory.decodeStream(new BufferedInputStream(in, 16));
		        


		        if (bitmap == null) {
		        	return null;
		        } else {
		        	
		        	// A limit of 0 means unbounded: with both 0 the bitmap is rescaled to its own
		        	// size, with one 0 that side follows the aspect ratio, and with neither 0 the
		        	// image is stretched to exactly maxWidth by maxHeight.
		        	if ((maxWidth == 0) && (maxHeight == 0))    {
		        		

		        		int thewidth = bitmap.getWidth();
		                int theheight= bitmap.getHeight();
		        		bitmap = Bitmap.createScaledBitmap(bitmap, thewidth, theheight, true);
		        		
		        	} else if (maxWidth == 0) {
		        		
		        		float thewidth = bitmap.getWidth();
		                float theheight= bitmap.getHeight();
		                // For example, a 640x480 image with maxHeight 120 gets width 120*640/480 =
		                // 160.0, rounded to 160.
		                Double scaleDouble = new Double(round((maxHeight * thewidth) / theheight, 0));
		                int scale = scaleDouble.intValue();
		                
		        		bitmap = Bitmap.createScaledBitmap(bitmap, scale, maxHeight, true);
		        		
		        	} else if (maxHeight == 0) {
		        		
		        		float thewidth = bitmap.getWidth();
		                float theheight= bitmap.getHeight();
		                // For example, a 640x480 image with maxWidth 200 gets height 200*480/640 =
		                // 150.0, rounded to 150.
		                Double scaleDouble = new Double(round((maxWidth * theheight) / thewidth, 0));
		                int scale = scaleDouble.intValue();
		               
		        		bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, scale, true);
		        		
		        	} else {
		        		bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, true);
		        	}

		            // Only bitmaps that decoded and scaled are cached, keyed by the requested URL.
		            cache.put(url, new SoftReference<Bitmap>(bitmap));
		        	return bitmap;
		        }

				
			} catch (MalformedURLException e) {
				Log.d(null, "downloadBitmap MalformedURLException: " + url);
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (in != null) try { in.close(); } catch (IOException e) { }
			}
	        return null;
	        
	       
	       
	        
	    }
	}
	
	/**
	 * Rounds half up to howmuch decimals by shifting, truncating to int and shifting back; for the
	 * non-negative sizes passed here, round(159.6, 0) = (int)160.1 = 160 and round(1.234, 2) =
	 * 123/100.0 = 1.23.
	 */
	private static double round(double what, int howmuch){
	    return ( (int)(what * Math.pow(10,howmuch) + 0.5) ) / Math.pow(10,howmuch);
	}
	
	/**
	 * Keeps the feed fields a row needs: the enclosure as cover URL, the title, and the guid,
	 * which launchVideo uses as the video URI.
	 */
	private static class ResultItem {
        final RSSItem item;
        String title;
        String coverName = "";
        String video;


        ResultItem(RSSItem item) {
            this.item = item;
            coverName = item.get_enclosure();
            title = item.getTitle();
            video = item.get_guid();
            
        }

        @Override
        public String toString() {
            return title;
        }
    }
	
	
	

    private static class ResultsAdapter extends ArrayAdapter<ResultItem> {
        private final LayoutInflater mLayoutInflater;

        ResultsAdapter(Video_Activity activity) {
            // Resource id 0 is never inflated because getView supplies its own row layout.
            super(activity, 0);
            mLayoutInflater = LayoutInflater.from(activity);
            
            final Resources res = getContext().getResources();
            
            Bitmap placeholder = BitmapFactory.decodeResource(res, R.drawable.preload_diaporama);
            // Each new adapter replaces the placeholder on the shared singleton, so the most
            // recently created one decides it for all rows.
            BitmapManager.INSTANCE.setPlaceholder(placeholder);
            
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            // A recycled row reuses the holder stored in its tag; only new rows are inflated and
            // searched for child views.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.video_activity_item, parent, false);

                holder = new ViewHolder();
                holder.cover = (ImageView) convertView.findViewById(R.id.imageView1);
                holder.title = (TextView) convertView.findViewById(R.id.news_titre);
                

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ResultItem rItem = getItem(position);
            holder.item = rItem.item;

            holder.title.setText(rItem.title);
            
            // Rows with a cover name load it with limits 0, 0 so the image keeps its decoded size;
            // other rows pass the "Null" marker so the recycled ImageView drops any pending cover
            // and shows the placeholder.
            if (rItem.coverName != null) {
            	if (rItem.coverName != "") {
                    holder.cover.setTag(rItem.coverName);
                    BitmapManager.INSTANCE.loadBitmap(rItem.coverName, holder.cover, 0, 0);
                } else {
                	holder.cover.setTag("Null" + String.valueOf(position));
                    BitmapManager.INSTANCE.loadBitmap("Null", holder.cover, 0, 0);
                }
	        } else {
	        	holder.cover.setTag("Null" + String.valueOf(position));
	            BitmapManager.INSTANCE.loadBitmap("Null", holder.cover, 0, 0);
        	}

            return convertView;
        }
    }
	
	/**
	 * Inner class so it can reach the activity's adapter and dialog; it fetches on a worker thread
	 * and updates the UI in onPostExecute.
	 */
	private class DownloadTask extends AsyncTask<Void, Void, Void> {

		
		@Override
		protected void onPreExecute() {
			
			
			
		}

		@Override
		protected Void doInBackground(Void... voids) {

			// Blocks this worker thread for the whole download and parse.
			addResults("http://www.video-feed.example/feed/");
			return null;
		}	

		@Override
		protected void onPostExecute(Void result) {
			// The dialog may already be gone if the user cancelled it.
			if (pd.isShowing()) {
				pd.dismiss();
			}
			
			
			
			refreshNews();	
		}
	}

}
