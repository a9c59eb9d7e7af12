package cc.catalysts.cp.android.news.repository.impl;

import android.util.Log;

import cc.catalysts.cp.android.util.BackgroundTask;
import cc.catalysts.cp.shared.entities.NewsExportDto;

import java.util.Date;

/**
 * The news caching data bean contains information about the news.
 */
public class CachedNewsDto
{
    private Date date;
    private NewsExportDto news;
    private boolean seen;
    private Date validUntil;

    // fields below needed for background downloads
    private String logoFileName;
    private String detailFileName;

    /**
     * Make the news download task accessible to the repository.
     */
    BackgroundTask getNewsDownload()
    {
        return newsDownload;
    }
    void setNewsDownload(BackgroundTask download)
    {
        Log.d(getClass().getSimpleName(), "setNewsDownload to " + download);
        newsDownload = download;
    }
    private BackgroundTask newsDownload = null;

    /**
     * Derived lazily from the logo URL; stays null while the news has no logo URL, so callers must
     * handle null.
     */
    String getLogoFileName()
    {
        if (logoFileName == null && news.getLogoUrl() != null)
            logoFileName = getFileName(news.getLogoUrl());
        return logoFileName;
    }

    void setLogoFileName(String logoFileName)
    {
        this.logoFileName = logoFileName;
    }

    /**
     * Make the detail filename accessible to the repository.
     */
    String getDetailFileName()
    {
        // Named from the news ID hash, e.g. ID 42 gives "42".hashCode() = 1662, so the file is
        // "1662.html".
        if (detailFileName == null)
            detailFileName = getFileName("" + news.getId()) + ".html";
        return detailFileName;
    }

    void setDetailFileName(String detailFileName)
    {
        this.detailFileName = detailFileName;
    }

    public CachedNewsDto()
    {
    }

    /**
     * Date drives list sorting in NewsAdapter and must be non-null for that.
     */
    public CachedNewsDto(NewsExportDto news, boolean seen, Date date, Date validUntil)
    {
        this.news = news;
        this.seen = seen;
        this.date = date;
        this.validUntil = validUntil;
    }

    public Date getDate()
    {
        return date;
    }

    public void setDate(Date date)
    {
        this.date = date;
    }

    public NewsExportDto getNews()
    {
        return news;
    }

    public void setNews(NewsExportDto news)
    {
        this.news = news;
    }

    public boolean isSeen()
    {
        return seen;
    }

    public void setSeen(boolean seen)
    {
        this.seen = seen;
    }

    public Date getValidUntil()
    {
        return validUntil;
    }

    /**
     * The hash code of the url is used as a filename when downloading the logo file to the device.
     */
    private static String getFileName(String url)
    {
        // Different URLs can share a hash code, so two logos may map to the same file name.
        return url == null ? null : "" + url.hashCode();
    }
}
