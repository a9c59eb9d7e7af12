/*
 * Shows grouped partner branches as map markers with tap balloons, each marker keeping its branch
 * group as a tag and, once a current point is known, a distance sub-text.
 * setPartnerBranchesOverlay rebuilds the item list and calls populate, after which the base
 * overlay reads items back through size and createItem. setCurrentPoint refreshes the distance
 * texts of existing items, so it needs setPartnerBranchesOverlay to have run first to create the
 * list.
 */
package cc.catalysts.eeuro.android.activity.environment;

import android.graphics.drawable.Drawable;

import cc.catalysts.eeuro.android.EeuroApplication;
import cc.catalysts.eeuro.android.core.util.GeoUtils;
import cc.catalysts.eeuro.android.util.StringFormat;
import cc.catalysts.eeuro.android.util.ar.EeuroOverlayItem;
import cc.catalysts.eeuro.shared.entities.GroupedBranchExportDto;
import cc.catalysts.eeuro.shared.util.EeuroGeoUtils;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PartnerItemizedOverlay extends
		BalloonItemizedOverlay<OverlayItem> {

	private List<OverlayItem> overlays;
	private EeuroApplication app;
	private GeoPoint currentPoint;
	/**
	 * Upper bound on EeuroGeoUtils.distance between the old focused group and a new group; at or
	 * below it the open balloon stays visible.
	 */
	private static final double CHANGE_DISTANCE = 0.01;

	public PartnerItemizedOverlay(EeuroApplication app, Drawable defaultMarker, MapView mapView) {
		// boundCenterBottom anchors the marker image at its bottom centre, so the pin's tip sits
		// on the branch location.
		super(boundCenterBottom(defaultMarker), mapView);
		this.app = app;
	}

	public GeoPoint getCurrentPoint() {
		return currentPoint;
	}

	/**
	 * A null point is ignored and the previous point kept; a non-null one recomputes the sub-text
	 * of every item already in the list.
	 */
	public void setCurrentPoint(GeoPoint currentPoint) {
		if(currentPoint != null) {
			this.currentPoint = currentPoint;

			for(OverlayItem item : overlays) {
				if(item instanceof EeuroOverlayItem) {
					EeuroOverlayItem eItem = (EeuroOverlayItem)item;
					// The tag is always a GroupedBranchExportDto here because only
					// setPartnerBranchesOverlay creates these items.
					GroupedBranchExportDto group = (GroupedBranchExportDto)eItem.getTag();
					GeoPoint geoPoint = GeoUtils.getGeoPoint(EeuroGeoUtils.getLocation(group));
					eItem.setSubText(StringFormat.formatDistance(GeoUtils.distance(currentPoint, geoPoint)));
				}
			}
		}
	}

	public void setPartnerBranchesOverlay(Collection<GroupedBranchExportDto> branches) {
		// set the focus to none, we manage it
		this.setLastFocusedIndex(-1);

		if (overlays == null) {
			overlays = new ArrayList<OverlayItem>();
		} else {
			overlays.clear();
		}

		GroupedBranchExportDto oldGroup = null;
		// The balloon's item is read before the new items are added, so its group can be compared
		// with the incoming groups.
		OverlayItem item = getCurrentFocusedItem();

		if(item instanceof EeuroOverlayItem) {
			EeuroOverlayItem eeuroItem = (EeuroOverlayItem)item;
			oldGroup = (GroupedBranchExportDto) eeuroItem.getTag();
		}
		boolean oldStillThere = false;

		for (GroupedBranchExportDto gb : branches) {
			// Null entries are skipped, so the item count can be smaller than the collection size.
			if (gb != null) {
				//if it's not far away we show the balloon again
				if (oldGroup != null && EeuroGeoUtils.distance(gb.getLatitude(),
						gb.getLongitude(), oldGroup.getLatitude(),
						oldGroup.getLongitude()) <= CHANGE_DISTANCE) {

					oldStillThere = true;
				}
				GeoPoint gp = GeoUtils.getGeoPoint(EeuroGeoUtils.getLocation(gb));
				EeuroOverlayItem overlay = new EeuroOverlayItem(gp, gb.getHeaderLabel(),
						gb.getDetailLabel());
				overlay.setTag(gb);
				if(currentPoint != null) {
					overlay.setSubText(StringFormat.formatDistance(GeoUtils.distance(currentPoint, gp)));
				}
				overlays.add(overlay);
			}
		}
		// With no focused item oldGroup stays null and the balloon is always hidden.
		if (!oldStillThere) {
			hideBalloon();
		}
		// populate must follow every list change so the base overlay re-reads size and createItem.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return overlays.get(i);
	}

	@Override
	public int size() {
		return overlays.size();
	}

	/**
	 * Eeuro items handle the tap themselves through the application; other items fall back to the
	 * balloon overlay's default.
	 */
	@Override
	protected boolean onBalloonTap(int index, OverlayItem item) {

		boolean wasSelectable = true;
		if(item instanceof EeuroOverlayItem) {

			EeuroOverlayItem eeuroItem = (EeuroOverlayItem)item;
			wasSelectable = eeuroItem.handleSelection(app);
		} else {
			wasSelectable = super.onBalloonTap(index, item);
		}
		return wasSelectable;
	}
}
