package eu.dalsano;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Fetches pictures off the UI thread and shows them in an ImageView, scaled to a given height.
 */
public class ImageDownloader {

	/**
	 * Synchronized because the background task writes the cache while the UI thread reads it.
	 * Values are soft references, so the system may reclaim a cached bitmap.
	 */
	private final Map<String, SoftReference<Bitmap>> cache =
			Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	/**
	 * Weak keys, so a view that is gone is not kept alive by this map.
	 */
	private final Map<ImageView, String> imageViews =
			Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	/** Shows the picture at url in imageView, scaled to height pixels keeping its ratio. */
	public void patrickDownload(final String url, final ImageView imageView, final int height) {
		// Recorded before the cache check, so a slower earlier download for this view sees another
		// url and is not shown.
		imageViews.put(imageView, url);
		// The key includes the height, so the same picture asked for at 60 and 120 px is cached
		// twice.
		SoftReference<Bitmap> cached = cache.get(url + "@" + height);
		if (cached != null && cached.get() != null) {
			imageView.setImageBitmap(cached.get());
			return;
		}
		new AsyncTask<Void, Void, Bitmap>() {
			protected Bitmap doInBackground(Void... params) {
				try {
					InputStream is = new BufferedInputStream((InputStream) new URL(url).getContent());
					Bitmap bmp = BitmapFactory.decodeStream(is);
					is.close();
					if (bmp == null)
						return null;
					// The width keeps the ratio and is at least 1. For example, a 400x300 picture
					// at height 60 gives 80.
					int width = Math.max(1, Math.round((float) bmp.getWidth() * height / bmp.getHeight()));
					bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
					cache.put(url + "@" + height, new SoftReference<Bitmap>(bmp));
					return bmp;
				} catch (Exception e) {
					return null;
				}
			}

			protected void onPostExecute(Bitmap bmp) {
				// a later call for the same view wins over this one
				if (bmp != null && url.equals(imageViews.get(imageView)))
					imageView.setImageBitmap(bmp);
			}
		}.execute();
	}

	public void clearCache() {
		cache.clear();
	}
}
