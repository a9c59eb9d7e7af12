/*
 * Holds the site base address and relative path constants for the image, customer import and
 * export endpoints. Each export path ends in a slash so that an identifier can be appended
 * directly.
 */
package cc.catalysts.eeuro.shared.resources;

public final class Urls {
	
	public static final String BASE = "https://voucher-portal.example";
	public static final String imageData = "/image/";
	public static final String storeImage = "/storeImage";
	public static final String importCustomers = "/importCustomers";
	public static final String EXPORT_GENERALPAGE = "/exportGeneralPage/";	
	public static final String EXPORT_LOGIN_PAGE = "/exportLoginPage/";
	public static final String EXPORT_PARTNERS = "/exportPartners/";
	public static final String EXPORT_ISSUER_CSS = "/exportIssuerCss/";
	public static final String EXPORT_PARTNERPAGE = "/exportPartnerPage/";
	public static final String EXPORT_WELCOMEPAGE = "/exportWelcomePage/";
	public static final String EXPORT_CONFIRMATIONPAGE = "/exportConfirmationPage/";
	public static final String EXPORT_BARCODEPAGE = "/exportBarcodePage/";
	public static final String EXPORT_NEWS = "/exportNewsPage/";
	
	public String storeImage() {
		return storeImage;
	}
	public String importCustomers() {
		return importCustomers;
	}
	
	/**
	 * The private constructor keeps this a constant holder, so callers read the static fields
	 * directly.
	 */
	private Urls() {
		// prevent instantiation
	}
	
	

}
