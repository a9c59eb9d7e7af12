/*
 * Single news entry, used as the elements of getNewsOld's list and of NewsContainerDto's news
 * list. Every field has a getter and setter pair, so it can be filled from the JSON response.
 */
package cc.catalysts.cp.shared.entities;

import java.io.Serializable;

/**
 * News transfer object for mobile news export used in client-server protocol
 * 
 */
public class NewsExportDto implements Serializable {

    /**
     * id is the value compared against lastNewsId in the news requests' query parameter.
     */
    private long id;
    private String title;
    /**
     * sent and validUntil are kept as strings exactly as received; nothing in this class parses
     * them as dates.
     */
    private String sent;
    private String validUntil;
    private String logoUrl;
    private String name;
    private String contentPreview;
    private String detailTitle;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSent() {
        return sent;
    }

    public void setSent(String sent) {
        this.sent = sent;
    }

    public String getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(String validUntil) {
        this.validUntil = validUntil;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getContentPreview() {
        return contentPreview;
    }

    public void setContentPreview(String contentPreview) {
        this.contentPreview = contentPreview;
    }

    public String getDetailTitle() {
        return detailTitle;
    }

    public void setDetailTitle(String detailTitle) {
        this.detailTitle = detailTitle;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
