/*
 * Mutable bean holding issuer-wide settings: identity and server address, display texts and logo
 * addresses, currency wording, feature flags, the partners with their branches, and bounding
 * coordinates. Partners arrive twice, once as partnersMap from Long key to PartnerExportDto and
 * once as partnersSorted, a separate list of Long values. Getters and setters store and return
 * references without copying.
 */
package cc.catalysts.eeuro.shared.entities;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class IssuerExportDto implements Serializable {

	private Date validUntil;
	
	/**
	 * Plain text with no checks; null if never set.
	 */
	private String fixedUsername;
	
	private long id;
	/**
	 * The server address is kept as given text with no format check.
	 */
	private String serverUrl;
	private int initialAccountValue;
	private String logoWebsiteUrl;
	private String footerLogoWebsiteUrl;
	private String appName;
	private String name;
	/**
	 * These booleans default to false when a bean is created without setting them.
	 */
	private boolean withoutCurrency;
	private boolean anonymous;
	private String currencySingular;
	private String currencyPlural;
	private String buttonColor;
	/**
	 * Maps Long keys to PartnerExportDto values, which in turn carry their own branch lists.
	 */
	private Map<Long, PartnerExportDto> partnersMap;
	/**
	 * Holds Long values, the same type as partnersMap's keys; nothing here keeps the two in step,
	 * so whoever fills one must fill the other.
	 */
	private List<Long> partnersSorted;
	/**
	 * Entries are GroupedBranchExportDto objects, each with its own coordinates and partner id
	 * list.
	 */
	private List<GroupedBranchExportDto> groupedBranches;
	/**
	 * Boxed Double rather than double, so each bound can be null when no value was set; callers
	 * unboxing them must check first.
	 */
	private Double minLatitude;
	private Double maxLatitude;
	private Double minLongitude;
	private Double maxLongitude;
	private boolean showPasswordInApp;
	/**
	 * Kept as text; it is parsed as a number when compared against the same field in
	 * RedeemVouchersResponseDto.
	 */
	private String latestAppDataVersion;
	private boolean showCreditsBeforeLogin;
	private boolean showVouchersOnSeparateList;
	private boolean chargingCodesActive;
	private boolean showCustomerCard;


	/**
	 * Returns the stored Date instance, not a copy, so changing it changes this bean.
	 */
	public Date getValidUntil() {
		return validUntil;
	}

	public void setValidUntil(Date value) {
		this.validUntil = value;
	}
	
	public String getFixedUsername() {
		return fixedUsername;
	}

	public void setFixedUsername(String value) {
		this.fixedUsername = value;
	}
	
	public long getId() {
		return id;
	}

	public void setId(long value) {
		this.id = value;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String value) {
		this.serverUrl = value;
	}

	/**
	 * Returns 0 if never set, since the field is a primitive int.
	 */
	public int getInitialAccountValue() {
		return initialAccountValue;
	}

	public void setInitialAccountValue(int value) {
		this.initialAccountValue = value;
	}

	public String getLogoWebsiteUrl() {
		return logoWebsiteUrl;
	}

	public void setLogoWebsiteUrl(String value) {
		this.logoWebsiteUrl = value;
	}

	public String getFooterLogoWebsiteUrl() {
		return footerLogoWebsiteUrl;
	}

	public void setFooterLogoWebsiteUrl(String value) {
		this.footerLogoWebsiteUrl = value;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String value) {
		this.appName = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public boolean getWithoutCurrency() {
		return withoutCurrency;
	}

	public void setWithoutCurrency(boolean value) {
		this.withoutCurrency = value;
	}

	public boolean getAnonymous() {
		return anonymous;
	}

	public void setAnonymous(boolean value) {
		this.anonymous = value;
	}

	public String getCurrencySingular() {
		return currencySingular;
	}

	public void setCurrencySingular(String value) {
		this.currencySingular = value;
	}

	public String getCurrencyPlural() {
		return currencyPlural;
	}

	public void setCurrencyPlural(String value) {
		this.currencyPlural = value;
	}

	public String getButtonColor() {
		return buttonColor;
	}

	public void setButtonColor(String value) {
		this.buttonColor = value;
	}

	/**
	 * Returns the map reference itself; edits through it are visible to every holder of this bean.
	 */
	public Map<Long, PartnerExportDto> getPartnersMap() {
		return partnersMap;
	}

	public void setPartnersMap(Map<Long, PartnerExportDto> value) {
		this.partnersMap = value;
	}

	public List<Long> getPartnersSorted() {
		return partnersSorted;
	}

	public void setPartnersSorted(List<Long> value) {
		this.partnersSorted = value;
	}

	public List<GroupedBranchExportDto> getGroupedBranches() {
		return groupedBranches;
	}

	public void setGroupedBranches(List<GroupedBranchExportDto> value) {
		this.groupedBranches = value;
	}

	/**
	 * Returns null, not 0.0, if setMinLatitude was never called or was given null.
	 */
	public Double getMinLatitude() {
		return minLatitude;
	}

	public void setMinLatitude(Double value) {
		this.minLatitude = value;
	}

	public Double getMaxLatitude() {
		return maxLatitude;
	}

	public void setMaxLatitude(Double value) {
		this.maxLatitude = value;
	}

	public Double getMinLongitude() {
		return minLongitude;
	}

	public void setMinLongitude(Double value) {
		this.minLongitude = value;
	}

	public Double getMaxLongitude() {
		return maxLongitude;
	}

	public void setMaxLongitude(Double value) {
		this.maxLongitude = value;
	}

	public boolean getShowPasswordInApp() {
		return showPasswordInApp;
	}

	public void setShowPasswordInApp(boolean showPasswordInApp) {
		this.showPasswordInApp = showPasswordInApp;
	}

	public String getLatestAppDataVersion() {
		return latestAppDataVersion;
	}

	/**
	 * Stores the text unchanged; no numeric check happens on the way in.
	 */
	public void setLatestAppDataVersion(String latestAppDataVersion) {
		this.latestAppDataVersion = latestAppDataVersion;
	}

	public boolean getShowCreditsBeforeLogin() {
		return showCreditsBeforeLogin;
	}

	public void setShowCreditsBeforeLogin(boolean value) {
		this.showCreditsBeforeLogin = value;
	}

	public boolean getShowVouchersOnSeparateList() {
		return showVouchersOnSeparateList;
	}

	public void setShowVouchersOnSeparateList(boolean value) {
		this.showVouchersOnSeparateList = value;
	}

	public boolean getChargingCodesActive() {
		return chargingCodesActive;
	}

	public void setChargingCodesActive(boolean value) {
		this.chargingCodesActive = value;
	}

	public boolean getShowCustomerCard() {
		return showCustomerCard;
	}

	public void setShowCustomerCard(boolean value) {
		this.showCustomerCard = value;
	}
}
