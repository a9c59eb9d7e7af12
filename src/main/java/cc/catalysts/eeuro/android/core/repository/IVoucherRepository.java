/*
 * Contract for the voucher store: loads redeem vouchers from a file stream, writes single vouchers
 * to an output stream, creates a new redeem set for an issuer and user, and unloads held data.
 */
package cc.catalysts.eeuro.android.core.repository;

import cc.catalysts.eeuro.shared.entities.RedeemVouchersDto;
import cc.catalysts.eeuro.shared.entities.VoucherDto;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public interface IVoucherRepository {

	RedeemVouchersDto loadFromData(FileInputStream data) throws IllegalStateException, IOException;
	boolean saveVoucher(VoucherDto voucher, OutputStream out);
	RedeemVouchersDto getRedeemVouchers();
	/**
	 * Creates a new RedeemVouchersDto for the given issuer id, username and password.
	 */
	RedeemVouchersDto createNewRedeemVouchers(long issuerId, String userName, String userPassword);
	void unload();

}
