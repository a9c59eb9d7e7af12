/*
 * Supplies the augmented-reality overlay with locations and the views that draw them. addObjects
 * adds one location per grouped branch from the issuer repository, tagged with that branch.
 * generateView turns each location into a balloon view, reusing the passed view when it has the
 * right type. Tapping a balloon hands its overlay item to handleSelection.
 */
package cc.catalysts.eeuro.android.util.ar;

import android.content.Context;
import android.view.View;

import cc.catalysts.eeuro.android.EeuroApplication;
import cc.catalysts.eeuro.android.R;
import cc.catalysts.eeuro.android.core.repository.RepositoryFactory;
import cc.catalysts.eeuro.android.util.StringFormat;
import cc.catalysts.eeuro.android.view.ar.ARLocation;
import cc.catalysts.eeuro.android.view.ar.AROverlay;
import cc.catalysts.eeuro.android.view.ar.ARViewAdapter;
import cc.catalysts.eeuro.android.view.ar.IDistanceDisplay;
import cc.catalysts.eeuro.shared.entities.GroupedBranchExportDto;

import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonOverlayView;

public class EeuroARViewAdapter implements ARViewAdapter {


    private EeuroApplication app;

    public EeuroARViewAdapter(EeuroApplication context) {
        this.app = context;
    }

    public View generateView(ARLocation locationObject, View convertView) {
        EeuroArView view = null;
        if (locationObject instanceof BalloonARLocation) {
            BalloonARLocation loc = (BalloonARLocation) locationObject;
            // A fresh balloon is inflated from balloon_overlay with its close button hidden and
            // the shared click listener attached; views of any other type are not reused.
            if ((convertView == null) || !(convertView instanceof EeuroArView)) {
                view = new EeuroArView(app, 0, R.layout.balloon_overlay);
                view.findViewById(R.id.balloon_close).setVisibility(View.GONE);
                view.setFocusableInTouchMode(true);
                view.setClickable(true);
               view.setOnClickListener(balloonOnClickListener);

            } else {
                view = (EeuroArView) convertView;
            }
            view.setData(loc.getOverlayItem(app));
        }
        // Null for locations that are not a BalloonARLocation.
        return view;
    }


    public void addObjects(AROverlay ar, long[] filterCategories) {
        for (GroupedBranchExportDto branch : RepositoryFactory.getIssuerRepository()
                .searchGroupedBranches(null, filterCategories)) {
            // Drawable id -1 leaves the marker unset; the branch tag lets a tap open its partners.
            BalloonARLocation arLoc = new BalloonARLocation(branch.getLatitude(), branch.getLongitude(), -1, branch.getHeaderLabel(), branch.getDetailLabel());
            arLoc.setTag(branch);
            ar.addObject(arLoc);
        }
    }
    private View.OnClickListener balloonOnClickListener  = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // Both casts hold for views built in generateView, whose data comes from
            // getOverlayItem.
            BalloonOverlayView ball = (BalloonOverlayView) v;
            EeuroOverlayItem item = (EeuroOverlayItem) ball.getItem();

            item.handleSelection(app);
        }
    };

    private static class EeuroArView extends BalloonOverlayView<OverlayItem> implements IDistanceDisplay {
        public EeuroArView(Context context, int balloonBottomOffset, int balloonLayoutId) {
            super(context, balloonBottomOffset, balloonLayoutId);
        }

        @Override
        public void updateDistance(double distance) {
            // Divided by 1000 because formatDistance takes kilometres.
            super.setSubText(StringFormat.formatDistance(distance / 1000.0));
        }
    }
}
