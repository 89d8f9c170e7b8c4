package eu.dalsano.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

/**
 * Loads pictures from the web and keeps them for a while.
 */
public final class ImageUtilities {

	/** How long a loaded picture is reused, in milliseconds. */
	private static final long EXPIRY = 10 * 60 * 1000;
	private static final HashMap<String, ExpiringBitmap> cache = new HashMap<String, ExpiringBitmap>();

	private ImageUtilities() {
	}

	/** The picture at url, or null when it can't be fetched; an ExpiringBitmap whose bitmap is null when it can't be decoded. */
	public static ExpiringBitmap load(String url) {
		synchronized (cache) {
			ExpiringBitmap cached = cache.get(url);
			// An expired entry is fetched again and replaced, but it is only removed by
			// cleanupCache.
			if (cached != null && cached.expires > System.currentTimeMillis())
				return cached;
		}
		// Fetched outside the lock, so two threads may fetch the same url; the last put wins.
		try {
			InputStream is = new BufferedInputStream((InputStream) new URL(url).getContent());
			ExpiringBitmap expiring = new ExpiringBitmap();
			// An unreadable picture gives a null bitmap, which is cached until it expires like any
			// other.
			expiring.bitmap = BitmapFactory.decodeStream(is);
			expiring.expires = System.currentTimeMillis() + EXPIRY;
			is.close();
			synchronized (cache) {
				cache.put(url, expiring);
			}
			return expiring;
		} catch (Exception e) {
			return null;
		}
	}

	/** Forgets the pictures whose time is over. */
	public static void cleanupCache() {
		long now = System.currentTimeMillis();
		synchronized (cache) {
			// An entry expiring exactly now is dropped, matching load, which reuses an entry only
			// while expires > now.
			cache.values().removeIf(expiring -> expiring.expires <= now);
		}
	}

	public static class ExpiringBitmap {
		public Bitmap bitmap;
		long expires;
	}
}
