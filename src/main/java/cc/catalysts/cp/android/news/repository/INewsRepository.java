package cc.catalysts.cp.android.news.repository;

import android.os.Handler;

import cc.catalysts.cp.android.news.NewsCache;
import cc.catalysts.cp.android.news.repository.impl.CachedNewsDto;
import cc.catalysts.cp.shared.client.android.exception.NoNetworkConnectionException;

import java.io.InputStream;
import java.util.Date;

/**
 * The news repository is the cache for the news items.
 * It fetches news data from the server, makes news logos and detail pages readily available and
 * keeps track of the seen flag.
 */
public interface INewsRepository
{
    /**
     * Fetches all news data from the server and caches them.
     */
    public void getNewsFromServer() throws IllegalStateException, NoNetworkConnectionException;

    /**
     * Gets the time news were updated from the server the last time.
     *
     */
    public Date getLastNewsUpdate();

    /**
     * Gets the count of all unseen news.
     *
     * @return count unseen news or 0
     */
    public int getUnseenNewsCount(int totalNumberOfNews);

    /**
     * Gets the cached list of news.
     *
     * @return list of news
     */
    public NewsCache getNews();

    /**
     * Gets the caching data of a specific news item.
     *
     * @param newsId ID of the news
     * @return cached news data given a specific news id
     */
    public CachedNewsDto getNewsWithId(long newsId);

    /**
     * Gets a logo of the given news items or null.
     *
     * @param newsId News id
     * @return input stream to logo
     */
    public InputStream getNewsImage(long newsId);

    /**
     * Gets the detail page of the given news item ID.
     *
     * @param newsId News id
     * @return detail html page as a string
     */
    public String getNewsDetailPage(long newsId);

    /**
     * Deletes all locally cached news.
     *
     */
    public void deleteAllNews();

    /**
     * Sets a news item as seen.
     *
     * @param newsId News id
     */
    public void setNewsSeen(long newsId);

    /**
     * Returns true if news item was set as seen, false otherwise.
     *
     * @param newsId News id
     * @return true if the news item was set as seen
     */
    public boolean isNewsSeen(long newsId);

    /**
     * Sets all news in the cache as seen.
     *
     */
    public void setAllNewsSeen();

    /**
     * Resets the last cached news ID.
     */
    public void resetLastNewsId();

    /**
     * Checks if news are updated. Used to await synchronous calls to {@link INewsRepository#getNewsFromServer()}.
     *
     * @return true if in processing
     */
    public boolean isNewsListLoading();

    /**
     * The handler receives loading notifications from the repository; its message codes are
     * defined by the implementation.
     */
    public void setCallback(Handler callback);
}
