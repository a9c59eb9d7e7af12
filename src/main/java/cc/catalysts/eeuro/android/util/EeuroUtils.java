/*
 * Static helpers for the app's screens. They build alert dialogs whose buttons run callbacks
 * passed in by the caller. They also find a partner's nearest branch and merge each map cluster of
 * grouped branches into one entry. QR text is split on spaces, each id is decoded with the leading
 * prefix, and partner and branch are looked up in the issuer repository. Fixed QR codes are
 * instead matched as whole strings against branch qrcodes. The finishWithBranch methods put branch
 * and partner ids into an Intent and close the activity with RESULT_OK.
 */
package cc.catalysts.eeuro.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import cc.catalysts.eeuro.android.EeuroApplication;
import cc.catalysts.eeuro.android.R;
import cc.catalysts.eeuro.android.core.repository.IIssuerRepository;
import cc.catalysts.eeuro.android.core.repository.RepositoryFactory;
import cc.catalysts.eeuro.android.util.geo.Cluster;
import cc.catalysts.eeuro.android.util.geo.GroupedBranchLocation;
import cc.catalysts.eeuro.android.util.geo.ILocation;
import cc.catalysts.eeuro.android.util.geo.QuadTree;
import cc.catalysts.eeuro.shared.entities.GroupedBranchExportDto;
import cc.catalysts.eeuro.shared.entities.IssuerExportDto;
import cc.catalysts.eeuro.shared.entities.PartnerBranchExportDto;
import cc.catalysts.eeuro.shared.entities.PartnerExportDto;
import cc.catalysts.eeuro.shared.entities.PointDto;
import cc.catalysts.eeuro.shared.util.EeuroGeoUtils;
import cc.catalysts.eeuro.shared.util.IdEncoderUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class EeuroUtils {
	public static final int DIALOG_TURN_LOCATION_ON = 1;
	public static final int DIALOG_NO_DATA_ASSET = 2;
	public static final int DIALOG_CONFIRM_SUBMIT = 3;

	/**
	 * prepares the AlertDialog for the user to suggest turning on GPS
	 */
	public static Dialog locationDialog(final Context context, final Runnable cancelCallback) {

		// The back key cannot close this dialog. The positive button opens the system location
		// settings. The negative button cancels the dialog and then runs cancelCallback if one was
		// given.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.textGpsTurnedOff)
				.setCancelable(false)
				.setPositiveButton(R.string.textGpsSettings, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						Intent intent = new Intent(
								android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						context.startActivity(intent);
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
						if (cancelCallback != null) {
							cancelCallback.run();
						}
					}
				});
		return builder.create();
	}

	/**
	 * Same dialog, with nothing run on cancel.
	 */
	public static Dialog locationDialog(final Context context) {
		return locationDialog(context, null);
	}

	/**
	 * The single neutral button dismisses the dialog and then runs callAfterOk when it is
	 * non-null. Because the dialog is not cancelable, that button is the user's only way out.
	 */
	public static Dialog errorDialog(final Context c, final int textId, final Runnable callAfterOk) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setMessage(textId)
				.setCancelable(false)
				.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						if (callAfterOk != null) {
							callAfterOk.run();
						}
					}
				});
		return builder.create();
	}

	/**
	 * Builds the dialog asking the user to confirm a submit. The message depends on whether a
	 * voucher or an amount of euros is submitted.
	 */
	public static AlertDialog confirmSubmitDialog(final Context c, final boolean isVoucher,
			final int countEuros,
			final Runnable okCallback, final String currencyText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		// The amount text is formatted with countEuros and currencyText as its two arguments; the
		// voucher text takes no arguments.
		builder.setMessage(isVoucher ? c.getResources().getString(R.string.textConfirmSubmitVoucher) : c.getResources().getString(R.string.textConfirmSubmit, countEuros, currencyText))
				.setCancelable(false)
				.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.dismiss();
						// okCallback must be non-null; it runs after the dialog is dismissed.
						okCallback.run();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
		return builder.create();
	}

	/**
	 * returns the branch of the partner nearest to myLocation, skipping branches without
	 * coordinates
	 */
	public static PartnerBranchExportDto findNearestBranch(final PartnerExportDto partner,
			final PointDto myLocation) {
		// nearestDistance is only compared once nearestBranch is set, so its start value of 0
		// never wins. The method returns null when no branch has both coordinates. Example:
		// branches at distances 5 and 2 give the second one. On equal distances the earlier branch
		// stays, since the test is strictly less-than.
		PartnerBranchExportDto nearestBranch = null;
		double nearestDistance = 0;
		for (final PartnerBranchExportDto branch : partner.getBranches()) {
			PointDto loc = EeuroGeoUtils.getLocation(branch);
			if (loc == null || loc.getLatitude() == null || loc.getLongitude() == null) {
				continue;
			}
			final double distance = EeuroGeoUtils.distance(myLocation, loc);
			if (nearestBranch == null || distance < nearestDistance) {
				nearestBranch = branch;
				nearestDistance = distance;
			}
		}
		return nearestBranch;
	}

	/**
	 * Wraps each grouped branch in a GroupedBranchLocation, keeping the input order.
	 */
	private static List<GroupedBranchLocation> getLocations(
			final Collection<GroupedBranchExportDto> groupedBranches) {
		List<GroupedBranchLocation> locations = new ArrayList<GroupedBranchLocation>();
		for (GroupedBranchExportDto groupedBranch : groupedBranches) {
			locations.add(new GroupedBranchLocation(groupedBranch));
		}
		return locations;
	}

	/**
	 * Each cluster becomes one result entry. A single-location cluster passes its own branch group
	 * through. A larger cluster gets a new group holding the union of all partner ids, sorted and
	 * without duplicates through the TreeSet, placed at the centre of its members' bounding box.
	 * Every location must be a GroupedBranchLocation, or the cast throws.
	 */
	public static Collection<GroupedBranchExportDto> getVisibleBranchGroups(
			final List<Cluster> clusters) {
		final List<GroupedBranchExportDto> result = new ArrayList<GroupedBranchExportDto>();
		for (final Cluster c : clusters) {
			if (c.getLocations().size() == 1) {
				// single location
				final GroupedBranchLocation branchLoc = (GroupedBranchLocation) c.getLocations().get(
						0);
				result.add(branchLoc.getBranch());
			} else {
				GroupedBranchExportDto group = new GroupedBranchExportDto();
				TreeSet<Long> ids = new TreeSet<Long>();
				// -Double.MAX_VALUE is the lowest double, unlike Double.MIN_VALUE, which is the
				// smallest positive value. This lets the first member set both bounds.
				double maxLat = -Double.MAX_VALUE, minLat = Double.MAX_VALUE;
				double maxLong = -Double.MAX_VALUE, minLong = Double.MAX_VALUE;
				for (ILocation loc : c.getLocations()) {
					GroupedBranchExportDto ele = ((GroupedBranchLocation) loc).getBranch();
					// The first partner branch id comes from the first location, or from a later
					// one as long as no partner ids have been collected yet.
					if (ids.size() == 0) {
						group.setFirstPartnerBranchId(ele.getFirstPartnerBranchId());
					}
					maxLat = Math.max(maxLat, ele.getLatitude());
					minLat = Math.min(minLat, ele.getLatitude());
					maxLong = Math.max(maxLong, ele.getLongitude());
					minLong = Math.min(minLong, ele.getLongitude());
					ids.addAll(ele.getPartnerIds());
				}
				group.setPartnerIds(new ArrayList<Long>(ids));
				// The repository gets the group after its merged partner ids are set and before
				// the centre coordinates are.
				RepositoryFactory.getIssuerRepository().setGroupData(group);
				// Example: member latitudes 47.0 and 48.0 give a centre of 47.5.
				group.setLatitude((minLat + maxLat) / 2);
				group.setLongitude((minLong + maxLong) / 2);
				result.add(group);
			}
		}
		return result;
	}

	public static QuadTree<GroupedBranchLocation> createBranchTree(
			final Collection<GroupedBranchExportDto> branches) {
		return new QuadTree<GroupedBranchLocation>(getLocations(branches));
	}

	/**
	 * Returns a PartnerBranch for the information in String data
	 * 
	 * @param data String that matches the eEuro QR-code specification.
	 * @param hasIssuerInQrCode specifies if there's a extra-id inside the qr-code that identifies
	 *            the issuer
	 * @return Partner + PartnerBranch for the given data-String
	 * @throws IllegalArgumentException If the data does not match the eEuro QR-code specification
	 */
	public static PartnerBranch parseQrCodeData(final String data, final boolean hasIssuerInQrCode) {
		if (data == null) {
			throw new IllegalArgumentException("parseQrCodeData(): data can't be null");
		}
		// Splits on single spaces, so "12 345 678" becomes three parts for the array overload.
		return parseQrCodeData(data.split(" "), hasIssuerInQrCode);
	}

	/**
	 * Joins params with "-" and matches the result as one fixed code; {"A","B"} becomes "A-B".
	 */
	public static PartnerBranch checkFixedQrCode(final long partnerId, final String[] params) {
		String qrCode = StringUtils.join(params, "-");
		return checkFixedQrCode(partnerId, qrCode);
	}

	/**
	 * A positive partnerId searches only that partner's branches, and that partner must be in the
	 * map. Otherwise every partner of the issuer is scanned. The first branch whose qrcode equals
	 * qrCode wins, and null comes back when none matches.
	 */
	public static PartnerBranch checkFixedQrCode(final long partnerId, final String qrCode) {
		final IIssuerRepository issuerRepository = RepositoryFactory.getIssuerRepository();
		final IssuerExportDto issuer = issuerRepository.getIssuer();
		PartnerExportDto partner;
		if (partnerId > 0) {
			partner = issuer.getPartnersMap().get(partnerId);
			for (final PartnerBranchExportDto b : partner.getBranches()) {
				// Calling equals on qrCode means a branch with no qrcode simply doesn't match.
				if (qrCode.equals(b.getQrcode())) {
					return new PartnerBranch(partner, b);
				}
			}
		} else {
			for (final PartnerExportDto p : issuer.getPartnersMap().values()) {
				for (final PartnerBranchExportDto b : p.getBranches()) {
					if (qrCode.equals(b.getQrcode())) {
						return new PartnerBranch(p, b);
					}
				}
			}
		}
		return null;
	}

	public static PartnerBranch parseQrCodeData(final String[] data,
			final boolean hasIssuerInQrCode) {
		//get given ids
		final IIssuerRepository issuerRepository = RepositoryFactory.getIssuerRepository();
		// The expected layout is prefix, optional issuer id, partner id, branch id; extra parts
		// are ignored. With the issuer expected, data[0] is the prefix, data[1] the issuer,
		// data[2] the partner and data[3] the branch.
		int minParts = 3;
		if (hasIssuerInQrCode) {
			minParts++;
		}
		if (data.length < minParts) {
			throw new IllegalArgumentException(
					"parseQrCodeData(): data couldn't be splitted to enough parts");
		}

		try {
			int i = 0;
			// The prefix is passed to decodeId along with each id that follows.
			final int prefix = Integer.parseInt(data[i++]);
			if (hasIssuerInQrCode) {
				final long idInQrCode = IdEncoderUtil.decodeId(Long.parseLong(data[i++]), prefix);
				//check if this partnerCard is meant for us
				if (issuerRepository.getIssuer().getId() != idInQrCode) {
					// This exception leaves the try unchanged, since only NumberFormatException is
					// caught.
					throw new IllegalArgumentException("parseQrCodeData(): wrong issuer id");
				}
			}

			final long decodedPartnerId = IdEncoderUtil.decodeId(Long.parseLong(data[i++]), prefix);
			final long decodedBranchId = IdEncoderUtil.decodeId(Long.parseLong(data[i++]), prefix);

			//get the branch and partner
			PartnerBranchExportDto branch = issuerRepository.getPartnerBranchById(decodedPartnerId,
					decodedBranchId);
			// A null return means the partner id is unknown to the repository, even when a branch
			// was found.
			PartnerExportDto p = issuerRepository.getPartnerById(decodedPartnerId);
			if (p == null) {
				return null;
			} else if (branch == null) {
				//branch unknown locally, keep only the decoded branch id
				return new PartnerBranch(p, decodedBranchId);
			} else {
				return new PartnerBranch(p, branch);
			}
		} catch (final NumberFormatException nfe) {
			throw new IllegalArgumentException(
					"parseQrCodeData(): one of the data elements couldn't be parsed as number", nfe);
		}
	}

	/**
	 * Finish the activity, returning PartnerBranch as the result.
	 *
	 * @param branch If null, return branchId = -1 as the result. If non-null, the id of the branch
	 *            and
	 *            the id of the partner will be returned in the result.
	 */
	public static void finishWithBranch(final Activity activity, final PartnerBranch branch) {
		// Reports the branch with branchIdChecked set to false.
		finishWithBranch(activity, branch, false);
	}

	public static void finishWithBranch(final Activity activity, final PartnerBranch branch,
			final boolean branchIdChecked) {
		final Intent result = getQrResultData(branch, branchIdChecked);
		finishWithBranch(activity, result);
	}

	/**
	 * The result code is RESULT_OK even for a null branch; a miss shows only through the -1 ids.
	 */
	private static void finishWithBranch(final Activity activity, final Intent result) {
		activity.setResult(Activity.RESULT_OK, result);
		activity.finish();
	}

	/**
	 * Sets the extras branchId, branchIdChecked and partnerId; a missing branch or partner becomes
	 * -1L.
	 */
	private static Intent getQrResultData(final PartnerBranch branch,
			final boolean branchIdChecked) {
		final Intent result = new Intent();
		result.putExtra("branchId", branch != null ? branch.getBranchId() : -1L);
		result.putExtra("branchIdChecked", branchIdChecked);
		result.putExtra("partnerId",
				branch != null && branch.partner != null ? branch.partner.getId() : -1L);
		return result;
	}

	/**
	 * Passes the unchecked result and -1L to the application. The activity finishes only when the
	 * callback fires, then with branchIdChecked true and the branch the check returned.
	 */
	public static void checkQrAndFinishWithBranch(final Activity activity,
			final PartnerBranch branch) {
		EeuroApplication app = (EeuroApplication) activity.getApplication();
		app.checkQrScanResult(Activity.RESULT_OK, getQrResultData(branch, false), -1L, activity,
				new ICheckQrScanResult() {
					@Override
					public void onCheckQrResult(PartnerBranch branch) {
						// This branch parameter shadows the outer one, so the checked branch is
						// the one reported.
						finishWithBranch(activity, branch, true);
					}

				}
		);
	}

	/**
	 * prepares an AlertDialog with a title, a message and ok/cancel actions
	 */
	public static Dialog optionsDialog(final Context context, final int titleTextId,
			final int textId, final int OkTextId,
			final Runnable okAction, final int cancelTextId, final Runnable cancelAction) {

		// The title, message and button labels are string resource ids. The back key cannot close
		// the dialog, so the user leaves it only through a button that runs one of the actions.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(textId)
				.setTitle(titleTextId)
				.setCancelable(false)
				.setPositiveButton(OkTextId, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						// The action runs before dismissal; neither action is null-checked.
						okAction.run();
						dialog.dismiss();
					}
				})
				.setNegativeButton(cancelTextId, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						cancelAction.run();
						dialog.cancel();
					}
				});
		return builder.create();
	}

	/**
	 * The array must be sorted ascending for binarySearch to give a defined result. For {1,3,5},
	 * searching 3 gives 1 (found) and searching 4 gives -3 (not found).
	 */
	public static boolean sortedArrayContains(long[] array, long value) {
		return Arrays.binarySearch(array, value) >= 0;
	}
}
