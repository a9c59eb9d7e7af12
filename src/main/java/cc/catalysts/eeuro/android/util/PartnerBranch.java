/*
 * Pairs a partner with one of its branches, given either as a full branch object or only by its
 * id.
 */
package cc.catalysts.eeuro.android.util;

import cc.catalysts.eeuro.shared.entities.PartnerBranchExportDto;
import cc.catalysts.eeuro.shared.entities.PartnerExportDto;

public class PartnerBranch {
    public final PartnerExportDto partner;
    private PartnerBranchExportDto branch = null;
    private long branchId = -1;

    public PartnerBranch(PartnerExportDto partner, long branchId) {
        this.partner = partner;
        this.branchId = branchId;
    }

    public PartnerBranch(PartnerExportDto partner, PartnerBranchExportDto branch) {
        this.branch = branch;
        this.partner = partner;
    }

    public PartnerBranchExportDto getBranch() {
        return branch;
    }

    public long getBranchId() {
        // A positive stored id wins; otherwise the branch's own id is used, and with no branch the
        // stored id, -1 by default, is returned.
        return branchId > 0 ? branchId : branch == null ? branchId : branch.getId();
    }
}
