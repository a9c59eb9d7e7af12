/*
 * Stand-in for com.google.android.maps.MapActivity of the Google Maps v1 add-on (not served by
 * any registry): the plain Activity that hosts a MapView.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    /** Whether the map shows route information. */
    protected abstract boolean isRouteDisplayed();
}
