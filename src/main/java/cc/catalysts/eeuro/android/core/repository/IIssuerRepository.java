/*
 * Contract for the issuer data store filled from an input stream: the issuer itself, its partners
 * and their branches by id, grouped branches, text and category searches, and whether any partner
 * has a QR code. forceReload on loadFromData picks whether already loaded data is replaced.
 */
package cc.catalysts.eeuro.android.core.repository;

import android.content.Context;

import cc.catalysts.eeuro.shared.entities.GroupedBranchExportDto;
import cc.catalysts.eeuro.shared.entities.IssuerExportDto;
import cc.catalysts.eeuro.shared.entities.PartnerBranchExportDto;
import cc.catalysts.eeuro.shared.entities.PartnerExportDto;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;

public interface IIssuerRepository {

	IssuerExportDto loadFromData(Context context, InputStream data, boolean forceReload) throws Exception;

	IssuerExportDto getIssuer();
	int getPartnersCount();
	PartnerExportDto getPartnerById(long id);
	PartnerBranchExportDto getPartnerBranchById(long partnerId, long id);
	Collection<Long> getPartners();

	Collection<Long> searchPartners(String filterReg);
	List<GroupedBranchExportDto> getGroupedBranches();
	Collection<GroupedBranchExportDto> searchGroupedBranches(
			String filterReg, long[] categories);
	void setGroupData(GroupedBranchExportDto branch);
	boolean hasPartnerWithQrCode();

}
