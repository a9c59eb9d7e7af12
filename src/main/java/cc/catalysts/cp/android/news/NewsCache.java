/*
 * Bean for the cached news state: the last news ID, the time of the last server update, and a map
 * from news ID to cached item. The last ID starts at -1 and the update time at null. The
 * map-taking constructor and setNews store the given map itself, and getNews returns that same
 * map, so callers change the cache directly.
 */
package cc.catalysts.cp.android.news;

import cc.catalysts.cp.android.news.repository.impl.CachedNewsDto;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The news cache is a caching data bean mapping the ID of a news item to the {@link CachedNewsDto} object.
 */
public class NewsCache
{
    private long lastNewsId = -1;
    private Date lastUpdate;
    private Map<Long, CachedNewsDto> news;

    public NewsCache()
    {
        news = new HashMap<Long, CachedNewsDto>();
    }

    public NewsCache(Map<Long, CachedNewsDto> news)
    {
        this.news = news;
    }

    public long getLastNewsId()
    {
        return lastNewsId;
    }

    public void setLastNewsId(long lastNewsId)
    {
        this.lastNewsId = lastNewsId;
    }

    public Map<Long, CachedNewsDto> getNews()
    {
        return news;
    }

    public void setNews(Map<Long, CachedNewsDto> news)
    {
        this.news = news;
    }

    public Date getLastUpdate()
    {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate)
    {
        this.lastUpdate = lastUpdate;
    }
}
