/*
 * Requests position updates from whichever of the GPS and network providers are enabled, and posts
 * a timer on the main looper at the same time. Whichever comes first, a fix from the listener or
 * the timer's run, calls stop() to cancel the other and then hands one result to the stored
 * LocationResult. The timer path picks the newer of the two providers' last known positions by fix
 * time, or passes null when neither has one. Each getLocation first stops any earlier request, so
 * only the latest callback is served.
 */
package eu.dalsano;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Asks GPS and network for the position and calls back once: with the first fix, or after a
 * time-out with the newest last known position, or null.
 */
public class MyLocation {

	private static final long TIMEOUT = 20000;

	private LocationManager lm;
	private LocationResult locationResult;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public void getLocation(Context context, LocationResult result) {
		stop();
		locationResult = result;
		if (lm == null)
			lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			// A provider whose check or request throws is skipped; the timer below is still
			// posted.
			try {
				if (lm.isProviderEnabled(provider)) {
					lm.requestLocationUpdates(provider, 0, 0, listener);
				}
			} catch (Exception e) {
			}
		}
		handler.postDelayed(getLastLocation, TIMEOUT);
	}

	private void stop() {
		handler.removeCallbacks(getLastLocation);
		if (lm != null)
			lm.removeUpdates(listener);
	}

	private final LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			stop();
			locationResult.gotLocation(location);
		}

		public void onProviderDisabled(String provider) {}

		public void onProviderEnabled(String provider) {}

		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	private final Runnable getLastLocation = new Runnable() {
		public void run() {
			stop();
			Location best = null;
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				try {
					Location l = lm.getLastKnownLocation(provider);
					// Only a strictly newer time replaces the choice, so on equal times the GPS
					// position, read first, is kept.
					if (l != null && (best == null || l.getTime() > best.getTime()))
						best = l;
				} catch (Exception e) {
				}
			}
			locationResult.gotLocation(best);
		}
	};

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}
}
