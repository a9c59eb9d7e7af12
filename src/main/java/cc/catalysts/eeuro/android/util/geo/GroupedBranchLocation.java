/*
 * Adapts a branch export record to ILocation for QuadTree storage, with longitude as x and
 * latitude as y.
 */
package cc.catalysts.eeuro.android.util.geo;

import cc.catalysts.eeuro.shared.entities.GroupedBranchExportDto;

/**
 * Implements the ILocation class. Encapsulates a GroupedBranchExportDto Object.
 */
public class GroupedBranchLocation implements ILocation{
	/**
	 * Read on every getX and getY call, so setBranch changes the coordinates reported from then
	 * on.
	 */
	GroupedBranchExportDto branch;

	public GroupedBranchLocation (GroupedBranchExportDto branch) {
		this.branch = branch;
	}

	public GroupedBranchExportDto getBranch() {
		return branch;
	}

	public void setBranch(GroupedBranchExportDto branch) {
		this.branch = branch;
	}

	@Override
	public double getX() {
		return branch.getLongitude();
	}

	@Override
	public double getY() {
		return branch.getLatitude();
	}

}
