/*
 * Mutable bean for one news item: a numeric id and text fields for name, links, title, preview and
 * detail title.
 */
package cc.catalysts.eeuro.shared.entities;

import java.io.Serializable;

public class NewsExportDto implements Serializable {

	private long id;
	private String name;
	/**
	 * Holds the address as plain text without validation.
	 */
	private String websiteUrl;
	private String title;
	/**
	 * sent and validUntil are Strings, not Dates, so their format is whatever the producer wrote
	 * and nothing here parses or checks it; IssuerExportDto and PartnerExportDto use Date for
	 * their validity fields instead.
	 */
	private String sent;
	private String validUntil;
	private String logoUrl;
	private String contentPreview;
	private String detailTitle;

	public long getId() {
		return id;
	}

	public void setId(long value) {
		this.id = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getWebsiteUrl() {
		return websiteUrl;
	}

	public void setWebsiteUrl(String value) {
		this.websiteUrl = value;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String value) {
		this.title = value;
	}

	public String getSent() {
		return sent;
	}

	public void setSent(String value) {
		this.sent = value;
	}

	public String getValidUntil() {
		return validUntil;
	}

	public void setValidUntil(String value) {
		this.validUntil = value;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String value) {
		this.logoUrl = value;
	}

	public String getContentPreview() {
		return contentPreview;
	}

	public void setContentPreview(String value) {
		this.contentPreview = value;
	}

	public String getDetailTitle() {
		return detailTitle;
	}

	public void setDetailTitle(String value) {
		this.detailTitle = value;
	}
}
