/*
 * Stand-in for com.readystatesoftware.mapviewballoons.BalloonOverlayView of the map balloons
 * library (not served by any registry; the project used its own copy that also shows a sub text):
 * a view inflated from the given layout that shows an item's title, snippet and sub text in the
 * TextViews with the ids balloon_item_title, balloon_item_snippet and balloon_item_sub_text.
 */
package com.readystatesoftware.mapviewballoons;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cc.catalysts.eeuro.android.util.ar.EeuroOverlayItem;

import com.google.android.maps.OverlayItem;

public class BalloonOverlayView<Item extends OverlayItem> extends FrameLayout {
    private final TextView title;
    private final TextView snippet;
    private final TextView subText;
    private Item item;

    public BalloonOverlayView(Context context, int balloonBottomOffset, int layoutResId) {
        super(context);
        setPadding(0, 0, 0, balloonBottomOffset);
        LayoutInflater.from(context).inflate(layoutResId, this, true);
        title = (TextView) findViewByName("balloon_item_title");
        snippet = (TextView) findViewByName("balloon_item_snippet");
        subText = (TextView) findViewByName("balloon_item_sub_text");
    }

    private View findViewByName(String name) {
        return findViewById(getResources().getIdentifier(name, "id", getContext().getPackageName()));
    }

    private static void show(TextView view, String text) {
        if (view != null) {
            view.setText(text);
            view.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
        }
    }

    /** Shows the item's texts. */
    public void setData(Item item) {
        this.item = item;
        show(title, item.getTitle());
        show(snippet, item.getSnippet());
        setSubText(item instanceof EeuroOverlayItem ? ((EeuroOverlayItem) item).getSubText() : null);
    }

    /** The item last shown. */
    public Item getItem() {
        return item;
    }

    public void setSubText(String text) {
        show(subText, text);
    }
}
