/*
 * An abstract point whose subclasses supply latitude and longitude. It caches an android Location,
 * its distance and bearing from the viewer's location, and the view built for it. AROverlay sets
 * the viewer location and sorts by distance, and ARBackgroundHelper builds and recycles the views.
 */
package cc.catalysts.eeuro.android.view.ar;

import android.location.Location;
import android.view.View;

public abstract class ARLocation implements Comparable<ARLocation> {

    private View view = null;

    private Location location = null;
    private Location fromLocation;

    /**
     * Float.MIN_VALUE marks a distance or bearing not yet computed; while fromLocation is null the
     * getters return this tiny positive value.
     */
    private float distance = Float.MIN_VALUE;
    private float bearing = Float.MIN_VALUE;

    Location getLocation() {
        if (location == null) {
            location = new Location("");
            location.setLatitude(getLatitude());
            location.setLongitude(getLongitude());
        }
        return location;
    }

    /**
     * Returns only the cached view, which stays null until doGetView has run.
     */
    View getView(ARViewAdapter adapter) {
        return view;
    }

    protected float getDistance() {
        if (distance == Float.MIN_VALUE) {
            if(fromLocation!=null) 
                distance = fromLocation.distanceTo(getLocation());
        }
        return distance;
    }

    float getBearing() {
        if (bearing == Float.MIN_VALUE) {
            if(fromLocation!=null) bearing = fromLocation.bearingTo(getLocation());
        }
        return bearing;
    }

    /**
     * Clears both caches. A present view is touched only when an earlier location existed and
     * differs: a distance display gets the new distance, and any other view is dropped to be
     * rebuilt.
     */
    void setFromLocation(Location loc) {
        Location oldLoc = fromLocation;
        this.fromLocation = loc;
        this.bearing = Float.MIN_VALUE;
        this.distance = Float.MIN_VALUE;
        if (view != null && (oldLoc != null || fromLocation !=null)) {
            if (oldLoc != null && !oldLoc.equals(fromLocation)) {
                if (view instanceof IDistanceDisplay) {
                    ((IDistanceDisplay) view).updateDistance(getDistance());
                } else {
                    this.view = null;
                }
            }
        }
    }

    public abstract double getLatitude();

    public abstract double getLongitude();

    /**
     * Ascending distance, so sorting puts the nearest location first.
     */
    @Override
    public int compareTo(ARLocation loc) {
        return Float.compare(this.getDistance(), loc.getDistance());
    }

    void doGetView(ARViewAdapter adapter, View convert) {
        if (this.view == null) {
            this.view = adapter.generateView(this, convert);
        }
    }
    
    /**
     * Returns the view so the helper can hand it to the adapter for reuse.
     */
    View disposeView() {
        View v = this.view;
        this.view = null;
        return v;
    }

    @Override
    public boolean equals(Object o) {
        // Each location is itself alone, whatever its distance, so locations at the same distance
        // stay apart in queues and as hash keys such as AROverlay.radarViews.
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
