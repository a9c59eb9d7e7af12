/*
 * Map overlay item with an extra subtext line and a tag, plus the action taken when it is
 * selected.
 */
package cc.catalysts.eeuro.android.util.ar;

import android.content.Intent;

import cc.catalysts.eeuro.android.EeuroApplication;
import cc.catalysts.eeuro.android.activity.advantages.AdvantagesActivity;
import cc.catalysts.eeuro.shared.entities.GroupedBranchExportDto;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import java.util.List;

public class EeuroOverlayItem extends OverlayItem {

    /**
     * When built by BalloonARLocation this holds the formatted distance.
     */
    String subText;
    Object tag;

    public EeuroOverlayItem(GeoPoint point, String title, String snippet) {
        super(point, title, snippet);
    }

    public String getSubText() {
        return subText;
    }

    public void setSubText(String subText) {
        this.subText = subText;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Only a GroupedBranchExportDto tag is handled; otherwise false is returned. One partner opens
     * its detail directly, and any other count, zero included, opens AdvantagesActivity listing
     * the partner ids without a search bar.
     */
    public boolean handleSelection(final EeuroApplication app) {
        boolean handled = false;
        if(tag instanceof GroupedBranchExportDto) {
            GroupedBranchExportDto group = (GroupedBranchExportDto)tag;
            List<Long> partnerIds = group.getPartnerIds();
            if(partnerIds.size() == 1) {
                app.startPartnerDetail(partnerIds.get(0), null);
                handled = true;
            } else {
                Intent i = new Intent(app, AdvantagesActivity.class);
                // NEW_TASK is needed because the activity is started from the application context
                // rather than from an activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The boxed ids are copied into a primitive long array, the type the values extra
                // carries.
                long[] values = new long[partnerIds.size()];
                int idx = 0;
                for(Long partnerId : partnerIds) {
                    values[idx++] = partnerId;
                }
                i.putExtra("values", values);
                i.putExtra("has_searchbar", false);
                app.startActivity(i);
                handled = true;
            }

        }

        return handled;
    }
}
