/*
 * Checks that the repository's grouped-branch search drops a partner whose branch list has been
 * emptied. Every other partner id must come back in the same order.
 */
package cc.catalysts.eeuro.android.core.repository.impl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cc.catalysts.eeuro.android.Device;
import cc.catalysts.eeuro.android.core.repository.IIssuerRepository;
import cc.catalysts.eeuro.android.core.repository.RepositoryFactory;
import cc.catalysts.eeuro.shared.entities.GroupedBranchExportDto;
import cc.catalysts.eeuro.shared.entities.PartnerBranchExportDto;

import static org.junit.Assert.assertEquals;

/** The group search of the issuer's data. */
@RunWith(RobolectricTestRunner.class)
public class IssuerRepositoryTest {

    /**
     * Flattens the partner ids of every group from an unfiltered search, where both arguments are
     * null. Group order and duplicates are kept, so the results of two calls can be compared list
     * to list.
     */
    private static List<Long> partners(IIssuerRepository rep) {
        List<Long> partners = new ArrayList<Long>();
        for (GroupedBranchExportDto g : rep.searchGroupedBranches(null, null)) {
            partners.addAll(g.getPartnerIds());
        }
        return partners;
    }

    @Test
    public void aPartnerWithoutBranchesIsLeftOutOfTheGroups() throws Exception {
        Device.atMainMenu();
        IIssuerRepository rep = RepositoryFactory.getIssuerRepository();
        List<Long> all = partners(rep);
        // the bookshop has closed its branches
        rep.getPartnerById(102).setBranches(new ArrayList<PartnerBranchExportDto>());
        // removeAll drops every occurrence of 102, so the expectation holds even if that partner
        // sat in several groups. The second search has to see the emptied branch list set through
        // getPartnerById.
        all.removeAll(List.of(102L));
        assertEquals(all, partners(rep));
    }
}
