/*
 * Stand-in for com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay of the map balloons
 * library (not served by any registry): a tap on an item opens a BalloonOverlayView (layout
 * balloon_overlay) above it on the MapView; a tap on the balloon calls onBalloonTap, its
 * balloon_close view hides it.
 */
package com.readystatesoftware.mapviewballoons;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {
    private final MapView mapView;
    private final int markerHeight;
    private BalloonOverlayView<Item> balloonView;
    private int currentFocusedIndex = -1;
    private Item currentFocusedItem;

    public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        super(defaultMarker);
        this.mapView = mapView;
        this.markerHeight = defaultMarker.getBounds().height();
    }

    /** Called for a tap on the open balloon; true if handled. */
    protected boolean onBalloonTap(int index, Item item) {
        return false;
    }

    /** The item whose balloon is open, or null. */
    public Item getCurrentFocusedItem() {
        return currentFocusedItem;
    }

    public void hideBalloon() {
        if (balloonView != null) {
            balloonView.setVisibility(View.GONE);
        }
        currentFocusedIndex = -1;
        currentFocusedItem = null;
    }

    @Override
    protected boolean onTap(final int index) {
        // The map stays where it is in this stub, unlike the balloons library, whose onTap also
        // animates the map to the tapped item.
        currentFocusedIndex = index;
        Item item = getItem(index);
        currentFocusedItem = item;
        if (balloonView == null) {
            int layout = mapView.getResources().getIdentifier("balloon_overlay", "layout",
                    mapView.getContext().getPackageName());
            balloonView = new BalloonOverlayView<Item>(mapView.getContext(), markerHeight, layout);
            balloonView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (currentFocusedItem != null) {
                        onBalloonTap(currentFocusedIndex, currentFocusedItem);
                    }
                }
            });
            View close = balloonView.findViewById(mapView.getResources().getIdentifier("balloon_close", "id",
                    mapView.getContext().getPackageName()));
            if (close != null) {
                close.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        hideBalloon();
                    }
                });
            }
            mapView.addView(balloonView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
                    MapView.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER));
        }
        balloonView.setData(item);
        balloonView.setLayoutParams(new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
                MapView.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER));
        balloonView.setVisibility(View.VISIBLE);
        return true;
    }
}
