/*
 * Holds a point of interest for the augmented-reality view: its coordinates, title, snippet,
 * marker drawable and an arbitrary tag. getOverlayItem turns it into a map overlay item carrying
 * the same data plus the formatted distance, and caches that item for later calls.
 */
package cc.catalysts.eeuro.android.util.ar;

import cc.catalysts.eeuro.android.EeuroApplication;
import cc.catalysts.eeuro.android.util.StringFormat;
import cc.catalysts.eeuro.android.view.ar.ARLocation;

import com.google.android.maps.GeoPoint;

public class BalloonARLocation extends ARLocation {
    private int drawableID;
    private String text;
    private String snippet;
    private double latitude;
    private double longitude;
    /**
     * Carried over to the overlay item, where selection handling reads it.
     */
    private Object tag;
    private EeuroOverlayItem item;

    public BalloonARLocation(double latitude, double longitude, int drawableID, String text, String snippet) {
        this.drawableID = drawableID;
        this.text = text;
        this.snippet = snippet;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public BalloonARLocation setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public int getDrawableID() {
        return drawableID;
    }

    public void setDrawableID(int drawableID) {
        this.drawableID = drawableID;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDistanceText() {
        // The inherited distance is divided by 1000 because formatDistance takes kilometres.
        return StringFormat.formatDistance(super.getDistance() / 1000.0);
    }

    public String toString() {
        return getText();
    }

    public EeuroOverlayItem getOverlayItem(EeuroApplication app) {
        // Built on the first call only; text, snippet, distance and tag are copied then, so later
        // changes to this object do not reach the cached item.
        if (item == null) {
            // GeoPoint takes coordinates as integers in microdegrees, scaled here by 1E6.
            item = new EeuroOverlayItem(new GeoPoint((int) (getLatitude() * 1E6), (int) (getLongitude() * 1E6)), getText(), getSnippet());
            item.setSubText(getDistanceText());
            item.setTag(getTag());
            // Non-positive ids, such as the -1 the adapter passes, leave the marker unset.
            if (getDrawableID() > 0) {
                item.setMarker(app.getResources().getDrawable(getDrawableID()));
            }
        }
        return item;
    }
}
