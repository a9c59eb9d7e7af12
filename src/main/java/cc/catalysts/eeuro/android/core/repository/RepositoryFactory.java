/*
 * Hands out one lazily created instance per repository type, shared by the whole process. Each
 * getter is synchronized so concurrent first calls build only one instance. cleanup drops all
 * three, so the next getter builds a fresh, not yet loaded repository.
 */
package cc.catalysts.eeuro.android.core.repository;

import cc.catalysts.eeuro.android.core.repository.impl.CategoryRepository;
import cc.catalysts.eeuro.android.core.repository.impl.IssuerRepository;
import cc.catalysts.eeuro.android.core.repository.impl.VoucherRepository;

public class RepositoryFactory {

	private static IIssuerRepository issuerRepository;
	private static ICategoryRepository categoryRepository;
	private static IVoucherRepository voucherRepository;

	public synchronized static IIssuerRepository getIssuerRepository() {
		if(issuerRepository == null) {
			issuerRepository = new IssuerRepository();
		}
		return issuerRepository;
	}

	public synchronized static ICategoryRepository getCategoryRepository() {
		if(categoryRepository == null) {
			categoryRepository = new CategoryRepository();
		}
		return categoryRepository;
	}

	public synchronized static IVoucherRepository getVoucherRepository() {
		if(voucherRepository == null) {
			voucherRepository = new VoucherRepository();
		}
		return voucherRepository;
	}

	/**
	 * References already handed out keep working on the old instances; only later getter calls see
	 * new ones.
	 */
	public static void cleanup() {
		issuerRepository   = null;
		categoryRepository = null;
		voucherRepository  = null;
	}

}
