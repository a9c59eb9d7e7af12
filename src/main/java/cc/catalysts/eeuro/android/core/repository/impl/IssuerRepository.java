/*
 * Parses one issuer export from JSON and answers lookups and text searches over its partners,
 * branches and branch groups. loadFromData stores the issuer, keeps the Android context used for
 * labels, clears the QR-code cache and fills in each group's coordinates and labels through
 * getGroupedBranches and setGroupData. The public queries reach the data through getIssuer, which
 * throws IllegalStateException while no issuer is stored. Partner and branch lookups fall back to
 * older source ids. Searches split the query into lower-case terms and remove each term found in
 * partner or branch text; a partner matches once no term is left.
 */
package cc.catalysts.eeuro.android.core.repository.impl;

import android.content.Context;
import android.util.Log;

import cc.catalysts.eeuro.android.R;
import cc.catalysts.eeuro.android.core.repository.IIssuerRepository;
import cc.catalysts.eeuro.android.core.repository.RepositoryFactory;
import cc.catalysts.eeuro.android.util.EeuroUtils;
import cc.catalysts.eeuro.shared.entities.CategoryDto;
import cc.catalysts.eeuro.shared.entities.GroupedBranchExportDto;
import cc.catalysts.eeuro.shared.entities.IssuerExportDto;
import cc.catalysts.eeuro.shared.entities.PartnerBranchExportDto;
import cc.catalysts.eeuro.shared.entities.PartnerExportDto;
import cc.catalysts.eeuro.shared.entities.PointDto;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class IssuerRepository implements IIssuerRepository {
    private IssuerExportDto issuerDto;
    /**
     * Replaced on every load call, even one that then fails; setGroupData reads its string
     * resources from it.
     */
    private Context context;
    /**
     * Null means not yet computed for the current issuer; otherwise it holds the cached answer of
     * hasPartnerWithQrCode.
     */
    private Boolean hasPartnerWithQrCodeCache;

    @Override
    public synchronized IssuerExportDto loadFromData(Context contextlocal, InputStream jsonInputSteam, boolean forceReload) throws Exception {
        this.context = contextlocal;
        // A forced reload drops the stored issuer so the check below passes; without force a
        // second load throws.
        if (forceReload) issuerDto = null;

        if (issuerDto != null) throw new IllegalStateException("issuer already loaded");
        // Cleared before parsing so the QR-code answer is recomputed against the new issuer.
        hasPartnerWithQrCodeCache = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            issuerDto = mapper.readValue(jsonInputSteam, new TypeReference<IssuerExportDto>() {
            });
            // Must run after the assignment above, because getGroupedBranches reads the issuer
            // through getIssuer. Java monitors are reentrant, so calling that synchronized method
            // from this synchronized one does not block. The groups are filled in place and the
            // same list is stored back.
            issuerDto.setGroupedBranches(getGroupedBranches());
        }
        catch (Exception ex) {
            // Every failure, including the empty-group check in getGroupedBranches, is rethrown as
            // a plain Exception carrying the cause.
            throw new Exception("Cannot parse issuer dto", ex);
        }

        return issuerDto;
    }

    @Override
    public synchronized IssuerExportDto getIssuer() {
        if (issuerDto == null) throw new IllegalStateException("issuer not yet loaded");
        return issuerDto;
    }

    @Override
    public int getPartnersCount() {
        return getIssuer().getPartnersMap().size();
    }

    @Override
    public Collection<Long> getPartners() {
        return getIssuer().getPartnersSorted();
    }

    @Override
    public PartnerExportDto getPartnerById(long partnerId) {
        Map<Long, PartnerExportDto> partnersMap = getIssuer().getPartnersMap();

        PartnerExportDto partnerDto = null;
        // A missing partner map gives null rather than an error.
        if (partnersMap != null) {
            partnerDto = partnersMap.get(partnerId);
            if (partnerDto == null) {
                // partner not found - look it up by its source ids
                for (PartnerExportDto partner : partnersMap.values()) {
                    // Linear scan: the first partner in map iteration order whose source ids
                    // contain the id wins, e.g. an id 7 that is no key but is listed in partner
                    // 12's source ids returns partner 12.
                    if (partner.getSourceIds() != null && partner.getSourceIds().contains(partnerId)) {
                        partnerDto = partner;
                        break;
                    }
                }
            }
        }

        return partnerDto;
    }

    @Override
    public PartnerBranchExportDto getPartnerBranchById(long partnerId, long branchId) {
        PartnerBranchExportDto partnerBranchExportDto = null;
        // The partner id may itself be an older source id, resolved by getPartnerById; an unknown
        // partner gives null.
        PartnerExportDto partnerById = getPartnerById(partnerId);
        if (partnerById != null) {
            // Branches are tested in list order, and the first whose id or source ids equal
            // branchId is returned; null if none does.
            Iterator<PartnerBranchExportDto> iterator = partnerById.getBranches().iterator();
            while (iterator.hasNext()) {
                PartnerBranchExportDto next = iterator.next();

                // direct branch id?
                if (next.getId() == branchId) {
                    partnerBranchExportDto = next;
                    break;
                }

                // old branch id?
                if (next.getSourceIds() != null && next.getSourceIds().contains(branchId)) {
                    partnerBranchExportDto = next;
                    break;
                }
            }
        }
        return partnerBranchExportDto;
    }

    @Override
    public synchronized List<GroupedBranchExportDto> getGroupedBranches() {
        List<GroupedBranchExportDto> groupedBranches = getIssuer().getGroupedBranches();

        // check first element - lazy initialize
        if (groupedBranches.size() != 0 && groupedBranches.get(0).getHeaderLabel() == null) {
            for (GroupedBranchExportDto groupedBranchExportDto : groupedBranches) {
                // setGroupData reads partnerIds.get(0), so an empty group is refused here with
                // IllegalStateException, which loadFromData wraps.
                if (groupedBranchExportDto.getPartnerIds().size() == 0) throw new IllegalStateException("branch group must have at least one partner");
                setGroupData(groupedBranchExportDto);
            }
        }

        // The issuer's own list is returned, with its groups changed in place.
        return groupedBranches;
    }

    @Override
    public void setGroupData(GroupedBranchExportDto groupedBranchExportDto) {

        List<Long> partnerIds = groupedBranchExportDto.getPartnerIds();
        // The group's first partner together with its first branch id fixes the position; both ids
        // may be older source ids.
        PartnerBranchExportDto partnerBranchById = getPartnerBranchById(partnerIds.get(0), groupedBranchExportDto.getFirstPartnerBranchId());

        // overwrite lat/lon
        if (partnerBranchById != null && partnerBranchById.getLatitude() != null && partnerBranchById.getLongitude() != null) {
            groupedBranchExportDto.setLatitude(partnerBranchById.getLatitude());
            groupedBranchExportDto.setLongitude(partnerBranchById.getLongitude());
        }

        // generate labels on the fly
        if (partnerIds.size() == 1) { // single partner
            PartnerExportDto partnerExportDto = getPartnerById(partnerIds.get(0));
            boolean showBranchName = partnerBranchById != null && !partnerBranchById.getName().equalsIgnoreCase(partnerExportDto.getName());
            groupedBranchExportDto.setHeaderLabel(
                    context.getString(R.string.branch_header_label, partnerExportDto.getName(), showBranchName ? partnerBranchById.getName() : ""));
            groupedBranchExportDto.setDetailLabel(partnerExportDto.getRule());
        }
        else {
            // Several partners: the header format is chosen by the issuer's without-currency flag
            // and gets the partner count, and the detail label lists the names, e.g. "A, B, C" for
            // three partners.
            groupedBranchExportDto.setHeaderLabel(context.getString(getIssuer().getWithoutCurrency() ?
                    R.string.branch_group_label_bf : R.string.branch_group_label, partnerIds.size()));
            StringBuilder detailLabel = new StringBuilder();
            for (long p : partnerIds) {
                PartnerExportDto partnerExportDto = getPartnerById(p);
                if (detailLabel.length() != 0)
                    detailLabel.append(", ");
                detailLabel.append(partnerExportDto.getName());
            }
            groupedBranchExportDto.setDetailLabel(detailLabel.toString());
        }

    }


    @Override
    public Collection<GroupedBranchExportDto> searchGroupedBranches(String searchString, long[] categories) {
        List<GroupedBranchExportDto> result = new ArrayList<GroupedBranchExportDto>();

        // A null search string gives no terms, so every partner with a located branch that passes
        // the category filter matches. The split is on single spaces, so two spaces in a row give
        // an empty term, which matches any non-null text.
        String[] searchStrings = searchString == null ? new String[]{} : searchString.toLowerCase(Locale.getDefault()).split(" ");

        // One point object is reused for every group and reset to that group's coordinates before
        // its partners are tested.
        PointDto center = new PointDto();

        for (GroupedBranchExportDto groupedBranch : getIssuer().getGroupedBranches()) {
            List<Long> resIds = new ArrayList<Long>();
            center.setLatitude(groupedBranch.getLatitude());
            center.setLongitude(groupedBranch.getLongitude());
            // Zero doubles as not yet set, so the nearest branch of the first matching partner
            // fills it in below.
            long firstBranchId = 0; // nearest branch of the first matching partner

            for (Long partnerId : groupedBranch.getPartnerIds()) {
                PartnerExportDto partner = getPartnerById(partnerId);

                // discard non-matching categories
                if (categories != null && !EeuroUtils.sortedArrayContains(categories, partner.getCategoryId())) continue;

                // Each partner gets a fresh copy of the terms, because matching removes terms from
                // the list.
                List<String> searchList = new ArrayList<String>(Arrays.asList(searchStrings));

                // Only the partner's branch nearest to the group's point is matched, unlike
                // searchPartners, which tests every branch.
                PartnerBranchExportDto branch = EeuroUtils.findNearestBranch(partner, center);
                matchPartner(searchList, partner);
                if (branch != null) matchBranch(searchList, branch);

                // A partner without a located branch has no place in the group and is no match.
                if (searchList.size() == 0 && branch != null) {
                    // perfect match
                    if (firstBranchId == 0) firstBranchId = branch.getId();
                    resIds.add(partner.getId());
                }
            }

            // Groups without a matching partner are dropped; each match becomes a new group
            // holding just the matching partner ids, so the issuer's own groups stay unchanged.
            if (resIds.size() > 0) {
                result.add(createGroup(resIds, firstBranchId));
            }
        }

        return result;
    }


    /**
     * Coordinates and labels come from setGroupData over the matching subset, so a result with one
     * partner gets the single-partner header even if its source group had several.
     */
    private GroupedBranchExportDto createGroup(List<Long> partnerIds, long firstBranchId) {
        GroupedBranchExportDto clone = new GroupedBranchExportDto();
        clone.setPartnerIds(partnerIds);
        clone.setFirstPartnerBranchId(firstBranchId);
        setGroupData(clone);
        return clone;
    }


    @Override
    public Collection<Long> searchPartners(String searchString) {
        Log.d(getClass().getSimpleName(), "searching partners for: " + searchString);
        List<Long> result = new ArrayList<Long>();
        IssuerExportDto issuer = getIssuer();
        Collection<Long> partnersSorted = issuer.getPartnersSorted();

        // The search string must not be null here, since it is lower-cased without a check.
        String searchStrings[] = searchString.toLowerCase().split(" ");
        // Results keep the order of getPartnersSorted.
        for (Long i : partnersSorted) {
            PartnerExportDto partner = getPartnerById(i);

            List<String> searchList = new ArrayList<String>(Arrays.asList(searchStrings));
            matchPartner(searchList, partner);

            // Every branch is matched against the same list, so terms may be satisfied by
            // different branches of one partner, e.g. a town from one branch and a zip code from
            // another.
            for (PartnerBranchExportDto branch : partner.getBranches()) {
                matchBranch(searchList, branch);
            }
            if (searchList.size() == 0) {
                // all search strings found -> perfect match. This partner is found for sure, but maybe there are more perfect matches.
                // don't break, get ALL perfect matches
                result.add(partner.getId());
            }
        }
        Log.d(getClass().getSimpleName(), "search partners found: " + result);
        return result;
    }

    /**
     * Removes each term found in the partner's name, category text or rule; the caller treats what
     * is left as unmatched.
     */
    private void matchPartner(List<String> searchStrings, PartnerExportDto partner) {
        Long cat = partner.getCategoryId();
        String categoryString = "";
        // The category text holds the category name plus its synonyms, so a term can match either.
        if (cat != null) categoryString = getLongCategoryString(partner.getCategoryId());

        String partnerName = partner.getName();
        String rule = partner.getRule();

        for (int j = 0; j < searchStrings.size(); j++) {
            String test = searchStrings.get(j);
            if (matchText(test, partnerName) || matchText(test, categoryString) || matchText(test, rule)) {
                // The index steps back before the removal so the loop increment lands on the
                // element that shifted into slot j, e.g. terms [a, b] with a matching: j becomes
                // -1, a is removed, and j 0 then tests b.
                j--;
                searchStrings.remove(j + 1);
            }
        }
    }

    /**
     * Same removal scheme as matchPartner, tested against the branch's town, name and zip code.
     */
    private void matchBranch(List<String> searchStrings, PartnerBranchExportDto branch) {
        for (int j = 0; j < searchStrings.size(); j++) {
            String test = searchStrings.get(j);
            String town = branch.getTown();
            String name = branch.getName();
            String plz = branch.getZipcode();
            if (matchText(test, town) ||
                    matchText(test, name) ||
                    matchText(test, plz)) {
                j--;
                searchStrings.remove(j + 1);
            }
        }
    }

    private boolean matchText(String test, String text) {
        // Only the text is lower-cased here; the terms were lower-cased by the callers. Null text
        // never matches.
        return (text != null && text.toLowerCase().contains(test));
    }

    private String getLongCategoryString(long categoryId) {
        CategoryDto cat = RepositoryFactory.getCategoryRepository().getCategoryById(categoryId);
        // An unknown category gives an empty string; with synonyms, name and synonyms are joined
        // by a single space.
        return cat == null ? "" : cat.getSynonyms() != null ? cat.getName() + " " + cat.getSynonyms() : cat.getName();
    }


    @Override
    public boolean hasPartnerWithQrCode() {
        // The answer is computed once and cached. Any partner with useQrCode set makes it true,
        // otherwise false. Each load of the issuer resets it.
        if (hasPartnerWithQrCodeCache == null) {
            Collection<Long> partners = getPartners();
            for (Long p : partners) {
                if (getPartnerById(p).getUseQrCode()) {
                    hasPartnerWithQrCodeCache = true;
                    break;
                }
            }
            // Still null after the scan means no partner set the flag, which includes an empty
            // partner list.
            if (hasPartnerWithQrCodeCache == null) hasPartnerWithQrCodeCache = false;
        }
        return hasPartnerWithQrCodeCache;
    }
}
