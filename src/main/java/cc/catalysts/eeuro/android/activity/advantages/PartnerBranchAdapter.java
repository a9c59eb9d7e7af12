/*
 * Binds a list of partner ids to rows showing each partner's name, its rule with an optional
 * voucher marker, its category as one or two tags, icons, an optional check box and the distance
 * to its nearest branch. The list holds only ids, and every row looks its partner up in the issuer
 * repository. Check marks are tracked by onCheckedChanged, which reads the partner from the check
 * box tag that setViewData sets. Filtering keeps search hits that are in the initial list. Sorting
 * by name, zip code or distance uses a comparator that caches one distance per partner until the
 * next sort.
 */
package cc.catalysts.eeuro.android.activity.advantages;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cc.catalysts.cp.android.util.DtoListAdapter;
import cc.catalysts.eeuro.android.EeuroApplication;
import cc.catalysts.eeuro.android.EeuroConstants;
import cc.catalysts.eeuro.android.R;
import cc.catalysts.eeuro.android.core.repository.IIssuerRepository;
import cc.catalysts.eeuro.android.core.repository.RepositoryFactory;
import cc.catalysts.eeuro.android.util.EeuroUtils;
import cc.catalysts.eeuro.android.util.StringFormat;
import cc.catalysts.eeuro.shared.entities.CategoryDto;
import cc.catalysts.eeuro.shared.entities.PartnerBranchExportDto;
import cc.catalysts.eeuro.shared.entities.PartnerExportDto;
import cc.catalysts.eeuro.shared.entities.PointDto;
import cc.catalysts.eeuro.shared.util.EeuroGeoUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PartnerBranchAdapter extends DtoListAdapter<Long> implements CompoundButton.OnCheckedChangeListener {
	private static final String PARTNER_STAR = "\u2605";
	private static final String REDEEM_STAR = "\u2606";
	private static final String TAG_SEPARATOR = " - ";
    /**
     * When true, rows show the check box frame and hide the disclosure view; when false, the
     * reverse.
     */
    private final boolean hasCheckbox;
    /**
     * The full id list given at construction; filterItems only ever narrows results down to ids in
     * it.
     */
    private final List<Long> allPartners;
    /**
     * Starts as the same list object as allPartners and is replaced by each filterItems result.
     */
    private List<Long> filteredPartners;
    /**
     * Null until setMyLocation is called; while null, rows hide their distance and DISTANCE
     * sorting treats every pair as equal.
     */
    private PointDto myLocation = null;
    /**
     * Distance per partner id, filled lazily by PartnerComparator.getDistance and cleared at the
     * start of each sort(PartnerSortMode).
     */
    private Map<Long, Double> cachedDistances = new HashMap<Long, Double>();    
    /**
     * When true, the voucher strings receive empty strings instead of the star characters.
     */
    private boolean separateVoucher = false;

    private IIssuerRepository repository = RepositoryFactory.getIssuerRepository();
    private int bgColor;
    private EeuroApplication app;
    
	public PartnerBranchAdapter(Context ctx, List<Long> data, EeuroApplication app, boolean hasCheckboxes, boolean separateVoucher) {
        super(ctx, data, R.layout.listitem_partner);
        bgColor = app.getIssuerColor();
        this.app = app;

        hasCheckbox = hasCheckboxes;
        allPartners = data;
        filteredPartners = data;
        this.separateVoucher = separateVoucher;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getTag() instanceof PartnerExportDto) {
            PartnerExportDto partner = (PartnerExportDto)buttonView.getTag();
            if (isChecked) {
                checkedValues.add(partner.getId());
            } else {
                checkedValues.remove(partner.getId());
            }
        }
    }
    
    @Override
    public void setViewData(View view, Long partnerId) {

        PartnerExportDto partner = repository.getPartnerById(partnerId);

        TextView name = (TextView) view.findViewById(R.id.partneritem_name);
        name.setText(partner.getName());
        
        TextView rule = (TextView)view.findViewById(R.id.partneritem_rule);
        
        if (partner.getVoucher()) {
        	
        	// The partner counts as redeemed when its id appears among the redeemed voucher ids in
        	// preferences; the loop stops at the first match.
        	boolean isVouched = false;
        	
			for (int i = 0; i < app.getPreferences().getRedeemedPartnerVoucherIds().length; i++) {
				if (app.getPreferences().getRedeemedPartnerVoucherIds()[i] == partnerId) {
					isVouched = true;
					break;
				}
			}
        	
			// Both voucher format strings take the star twice; with separateVoucher the same two
			// slots get empty strings, so no stars are shown.
			String redeemVoucherStar = separateVoucher ? "" : REDEEM_STAR;
			String partnerVoucherStar = separateVoucher ? "" : PARTNER_STAR;
			
			String voucherText = isVouched ? 
					getContext().getResources().getString(R.string.voucher_redeemed, redeemVoucherStar, redeemVoucherStar) :
						getContext().getResources().getString(R.string.voucher, partnerVoucherStar, partnerVoucherStar);
			
        	// The voucher text comes first, then a single space, then the rule: voucher text V and
        	// rule R give "V R".
        	rule.setText(String.format( "%s %s", voucherText, partner.getRule()));            
        }
        else {
        	rule.setText(partner.getRule());        
        }

        TextView tag = (TextView) view.findViewById(R.id.partneritem_tag);
        TextView tag2 = (TextView) view.findViewById(R.id.partneritem_tag_2);
        String tagText = "";
        String tag2Text = "";
        
        // Without a category id both tags stay empty, and they also stay empty when the category
        // lookup yields null.
        if (partner.getCategoryId() != null) {
            CategoryDto category = RepositoryFactory.getCategoryRepository().getCategoryById(partner.getCategoryId());
            
            if (category != null) {
                tagText = category.getName();
            }

	        // Splits at the last separator: "Food - Bakery" has it at index 4, giving tag "Food"
	        // and second tag "Bakery". With no separator, one at index 0, or no second tag view,
	        // the whole name stays in the first tag.
	        if (tag2 != null && tagText != null) {
	        	int index = tagText.lastIndexOf(TAG_SEPARATOR);
	        	if (index > 0) {
	        		String fullText = tagText;
	        		tagText = fullText.substring(0, index);
	        		tag2Text = fullText.substring(index + TAG_SEPARATOR.length());
	        	}
	        }
	        
        }
        tag.setText(tagText);
        if (tag2 != null) {
        	tag2.setText(tag2Text);
        }

        View checkboxFrame = view.findViewById(R.id.partneritem_checkbox_frame);
        View disclosure = view.findViewById(R.id.partneritem_disclosure);
        if (hasCheckbox) {
            if (checkboxFrame != null) {
                checkboxFrame.setVisibility(View.VISIBLE);
            }
            if (disclosure != null) {
                disclosure.setVisibility(View.GONE);
            }
            // The tag is set before setChecked, so a change callback fired by setChecked on a
            // reused row already refers to this row's partner; the checked state mirrors
            // checkedValues.
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.partneritem_checkbox);
            if (checkBox != null) {
                checkBox.setTag(partner);
                checkBox.setChecked(checkedValues != null && checkedValues.contains(partner.getId()));
                checkBox.setOnCheckedChangeListener(this);
            }
        } else {
            if (checkboxFrame != null) {
                checkboxFrame.setVisibility(View.GONE);
            }
            if (disclosure != null) {
                disclosure.setVisibility(View.VISIBLE);
            }
        }
        
        ImageView icon = (ImageView) view.findViewById(R.id.partneritem_image);
        icon.setImageDrawable(app.getPartnerIcon(partner.getId()));

        ImageView openingHoursRescriction = (ImageView) view.findViewById(R.id.partneritem_openingHours);
        
        if (openingHoursRescriction!= null) {
        	if (partner.getOpeningHoursRestriction()) {
        		openingHoursRescriction.setVisibility(View.VISIBLE);
        	}
        	else {
        		openingHoursRescriction.setVisibility(View.GONE);
        	}
        }

        ImageView single = (ImageView) view.findViewById(R.id.partneritem_single);
        if (single != null) {
        	boolean containsCategory = false;
        	// The single icon is the coloured one only when the partner's category id is in
        	// FILTER_SINGLE_CATEGORIES; a null category id always gets the gray one.
        	for (long cat : EeuroConstants.FILTER_SINGLE_CATEGORIES) {
        		if (partner.getCategoryId() != null && cat == partner.getCategoryId()) {
        			containsCategory = true;
        			break;
        		}
        	}
        	
        	if (containsCategory) {
        		single.setImageDrawable( app.getResources().getDrawable(R.drawable.single));
        	}
        	else {
        		single.setImageDrawable( app.getResources().getDrawable(R.drawable.single_gray));
        	}
        }
        
        
        ImageView multi = (ImageView) view.findViewById(R.id.partneritem_multi);
        if (multi != null) {
        	boolean containsCategory = false;
        	// Same test as the single icon, against FILTER_MULTI_CATEGORIES.
        	for (long cat : EeuroConstants.FILTER_MULTI_CATEGORIES) {
        		if (partner.getCategoryId() != null && cat == partner.getCategoryId()) {
        			containsCategory = true;
        			break;
        		}
        	}
        	
        	if (containsCategory) {
        		multi.setImageDrawable( app.getResources().getDrawable(R.drawable.multi));
        	}
        	else {
        		multi.setImageDrawable( app.getResources().getDrawable(R.drawable.multi_gray));
        	}
        }
        
        TextView distance = (TextView) view.findViewById(R.id.partneritem_distance);
        // The distance is shown only when a location is known and a nearest branch is found; every
        // other case hides the view, which also resets reused rows.
        if (myLocation != null) {
            PartnerBranchExportDto nearestBranch = EeuroUtils.findNearestBranch(partner, myLocation);
            if (nearestBranch != null) {
                distance.setVisibility(View.VISIBLE);
                distance.setText(StringFormat.formatDistance(
                        EeuroGeoUtils.distance(myLocation, EeuroGeoUtils.getLocation(nearestBranch))));
            } else {
                distance.setVisibility(View.GONE);
            }
        } else {
            distance.setVisibility(View.GONE);
        }

        // The row itself carries the partner id, while its check box carries the partner object.
        view.setTag(partner.getId());
    }

    /**
     * Re-binds all rows so distance labels appear or update; the distance cache is left alone here
     * and cleared by the next sort.
     */
    public void setMyLocation(PointDto myLocation) {
        this.myLocation = myLocation;
        notifyDataSetChanged();
    }

    @Override
    protected List<Long> filterItems(CharSequence constraint) {
        IIssuerRepository rep = RepositoryFactory.getIssuerRepository();
        filteredPartners = intersect(rep.searchPartners(constraint.toString()));
        return filteredPartners;
    }

    private List<Long> intersect(Collection<Long> searchResult) {
        // Each hit is tested with a linear contains on allPartners.
        List<Long> rtnList = new ArrayList<Long>(allPartners.size());
        for (Long id : searchResult) {
            if (allPartners.contains(id)) {
                rtnList.add(id);
            }
        }
        return rtnList;
    }

    public Collection<Long> getFilteredPartners() {
        return filteredPartners;
    }

    public enum PartnerSortMode {
        NAME, ZIPCODE, DISTANCE
    }

    public void sort(PartnerSortMode sortMode) {
        // Clearing first makes the distances use the location at the time of this sort, not an
        // earlier one.
        cachedDistances.clear();
        sort(new PartnerComparator(sortMode));
    }

    private class PartnerComparator implements Comparator<Long> {
        private final PartnerSortMode sortMode;

        public PartnerComparator(PartnerSortMode sortMode) {
            this.sortMode = sortMode;
        }

        @Override
        public int compare(Long lid, Long rid) {
            PartnerExportDto lhs = repository.getPartnerById(lid);
            PartnerExportDto rhs = repository.getPartnerById(rid);
            switch (sortMode) {
                case NAME:
                    return lhs.getName().compareTo(rhs.getName());
                case ZIPCODE:
                    // Partners without branches sort before all others; otherwise the zip code of
                    // each partner's first branch decides.
                    boolean isEmptyLeft = lhs.getBranches() == null || lhs.getBranches().size() == 0;
                    boolean isEmptyRight = rhs.getBranches() == null || rhs.getBranches().size() == 0;

                    if (isEmptyLeft && isEmptyRight) {  return 0; }
                    if (isEmptyLeft) { return -1; }
                    if (isEmptyRight) { return 1; }

                    return lhs.getBranches().get(0).getZipcode().compareTo(
                            rhs.getBranches().get(0).getZipcode());
                case DISTANCE:
                    // Without a location every pair compares equal.
                    if (myLocation == null) return 0;
                    double ld = getDistance(lhs);
                    double rd = getDistance(rhs);
                    return Double.compare(ld, rd);
            }
            return 0;
        }

        protected double getDistance(PartnerExportDto partner) {
            if (myLocation == null) return 0;
            Double cache = cachedDistances.get(partner.getId());
            if (cache != null) return cache;

            // A partner without a located branch sorts last. The result is cached so each partner
            // is measured once per sort instead of once per comparison.
            PartnerBranchExportDto branch = EeuroUtils.findNearestBranch(partner, myLocation);
            double dist = branch == null ? Double.MAX_VALUE : EeuroGeoUtils.distance(branch.getLatitude(), branch.getLongitude(),
                        myLocation.getLatitude(), myLocation.getLongitude());
            cachedDistances.put(partner.getId(), dist);
            return dist;
        }
    }
}
