// Stand-in for Google's Maps add-on for old Android (com.google.android.maps, not served on any
// registry), written for this project so its code can compile and run under Robolectric.
package com.google.android.maps;

import android.app.Activity;

/** Base activity of a screen that holds a MapView. */
public abstract class MapActivity extends Activity {

    /** Whether the activity currently shows a route (the map service's terms asked for it). */
    protected abstract boolean isRouteDisplayed();
}
