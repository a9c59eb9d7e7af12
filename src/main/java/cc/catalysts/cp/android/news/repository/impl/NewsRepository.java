/*
 * Keeps a local cache of news items in a JSON file inside a cache folder and keeps it in step with
 * a server through the news client. The cache is loaded lazily on first access and pruned of
 * expired entries on every read. Seen flags, deletions and refreshes are written back through
 * saveNews. Logos and detail pages are stored as separate files beside the JSON and fetched on
 * demand by tasks queued on a background helper, which reports through the Handler given to
 * setCallback. Refreshing the list and marking all news read both synchronize on the repository
 * instance.
 */
package cc.catalysts.cp.android.news.repository.impl;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cc.catalysts.cp.android.CpApplication;
import cc.catalysts.cp.android.news.NewsCache;
import cc.catalysts.cp.android.news.repository.INewsRepository;
import cc.catalysts.cp.android.util.BackgroundHelper;
import cc.catalysts.cp.android.util.BackgroundTask;
import cc.catalysts.cp.android.util.MiscUtils;
import cc.catalysts.cp.plugin.http.ResponseParseException;
import cc.catalysts.cp.shared.client.android.exception.NoNetworkConnectionException;
import cc.catalysts.cp.shared.client.android.news.INewsClient;
import cc.catalysts.cp.shared.entities.NewsContainerDto;
import cc.catalysts.cp.shared.entities.NewsDownloadDto;
import cc.catalysts.cp.shared.entities.NewsExportDto;
import cc.catalysts.cp.util.ISODateFormatUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class NewsRepository implements INewsRepository {

	/**
	 * What codes handed to background tasks; the detail and mark-all-read tasks switch to their
	 * error code through setMsgWhat when the server call does not succeed.
	 */
	public static final int MSG_DETAIL_LOADED = 412;
	public static final int MSG_DETAIL_LOAD_ERROR = 413;
	public static final int MSG_IMAGE_LOADED = 411;
	public static final int MSG_SET_ALL_NEWS_READ_ERROR = 414;
	public static final int MSG_SET_ALL_NEWS_READ_SUCCESS = 415;
	/**
	 * Name of the JSON file inside cacheFolder that holds the serialized NewsCache; logo and
	 * detail files sit beside it.
	 */
	private static final String FILE_NEWS = "news.json";

	private BackgroundHelper helper;

	private File cacheFolder;
	private CpApplication app;
	private INewsClient client;
	private ObjectMapper mapper = new ObjectMapper();
	/**
	 * Anonymous subclass keeps the generic NewsCache type for Jackson's readValue.
	 */
	private TypeReference<NewsCache> typeRef = new TypeReference<NewsCache>() {
	};

	/**
	 * Null until the first getNews call, which loads it from disk or starts an empty cache.
	 */
	private NewsCache news;
	/**
	 * Volatile so isNewsListLoading sees updates made on the thread running getNewsFromServer
	 * without taking the monitor.
	 */
	private volatile boolean newsListLoading = false;
	/**
	 * Read and written only through the synchronized accessors at the bottom of the class.
	 */
	private boolean setAllNewsReadLoading = false;

	public NewsRepository(CpApplication app, INewsClient client, String cacheFolder) {
		this.helper = new BackgroundHelper(100);
		this.helper.start();

		this.app = app;
		this.client = client;
		// The folder name is appended to the cache dir path by plain string concatenation, so it
		// needs its own leading separator, e.g. "/news" gives the cache dir followed by /news.
		this.cacheFolder = new File(app.getCacheDir().getAbsolutePath() + cacheFolder);
		if (!this.cacheFolder.exists()) {
			this.cacheFolder.mkdirs();
		}
	}

	@Override
	public Date getLastNewsUpdate() {
		// Reading triggers the lazy load and the expiry pruning in getNews.
		return getNews().getLastUpdate();
	}

	@Override
	public NewsCache getNews() {
		// is news available?
		if (news == null) {
			try {
				// Any IOException, including a missing file or unreadable JSON from Jackson, falls
				// back to an empty cache held in memory.
				InputStream is = new FileInputStream(new File(cacheFolder, FILE_NEWS));
				news = mapper.readValue(is, typeRef);
			} catch (IOException e) {
				news = new NewsCache();
				Log.d(getClass().getSimpleName(), "no news available: " + e.getMessage());
			}
		}

		// Runs on every call, so expired entries are dropped and the file rewritten before any
		// caller sees them.
		checkNewsValid(null);
		return news;
	}

	/**
	 * Checks if news in the cache are still valid by comparing the valid until timestamp of the news and,
	 * if <code>validIds != null</code>, by checking that the id is in the list of valid ids (
	 * <code>validIds</code>). Invalid news will be deleted. 
	 * @param validIds List of valid news ids
	 * @return Number of invalid news
	 */
	private int checkNewsValid(Collection<Long> validIds) {
		if (news == null) {
			return 0;
		}
		Date currentTime = new Date();
		// Ids are gathered first because deleteNews removes from the map being iterated.
		List<Long> toRemoveIds = new ArrayList<Long>();
        // expired or no longer in the list of valid ids?
        for (Map.Entry<Long, CachedNewsDto> entry : news.getNews().entrySet()) {
            Date validUntil = entry.getValue().getValidUntil();
			// An entry with no validUntil never expires by time; a non-null validIds removes every
			// entry not listed, e.g. validIds {1, 2} with cached ids {1, 3} removes 3 and returns
			// 1.
			if (validUntil != null && validUntil.compareTo(currentTime) < 0 ||
					(validIds != null && !validIds.contains(entry.getKey()))) {
                toRemoveIds.add(entry.getKey());
            }
        }
		if (toRemoveIds.size() > 0) {
			for (Long id : toRemoveIds) {
				deleteNews(id);
			}
			saveNews();
		}
		return toRemoveIds.size();
	}

	/**
	 * Removes the entry and its logo and detail files but does not save; callers write the cache
	 * file afterwards. An id not in the cache does nothing.
	 */
	private void deleteNews(Long newsId) {
		CachedNewsDto cachedNews;
			cachedNews = news.getNews().get(newsId);
			
		// delete cached logo and detail files
		if (cachedNews != null) {
			if (cachedNews.getLogoFileName() != null) {
				File logo = new File(cacheFolder, cachedNews.getLogoFileName());
				logo.delete();
			}
			if (cachedNews.getDetailFileName() != null) {
				File detail = new File(cacheFolder, cachedNews.getDetailFileName());
				detail.delete();
			}
			news.getNews().remove(newsId);
		}
	}

	@Override
	public CachedNewsDto getNewsWithId(long newsId) {
		// Null when the id is not cached.
		return getNews().getNews().get(newsId);
	}

	@Override
	public InputStream getNewsImage(long newsId) {
		final CachedNewsDto n = getNewsWithId(newsId);
		// Returns a stream only when the logo is already on disk; otherwise it queues a download
		// and returns null, and completion arrives as the MSG_IMAGE_LOADED message.
		if (n != null) {
			if (n.getLogoFileName() == null) {
				return null;
			}
			final File logo = new File(cacheFolder, n.getLogoFileName());
			if (logo.exists()) {
				try {
					Log.d(getClass().getSimpleName(), "Trying to load cached image from: " + logo);
					return new FileInputStream(logo);
				} catch (FileNotFoundException e) {
				}
			} else {
				// download the logo in the background
				helper.addItem(new BackgroundTask(n.getNews().getId(), MSG_IMAGE_LOADED) {

					@Override
					public void onDoBackgroundWork() throws IOException {
						String url = n.getNews().getLogoUrl();
						try (InputStream stream = client.openHttpStream(url); OutputStream out = new FileOutputStream(logo)) {
							Log.d(getClass().getSimpleName(), "Trying to load image from: " + url);
							MiscUtils.copyStream(stream, out);
						} catch (IOException e) {
							// a failed copy leaves no partial logo that would count as cached
							logo.delete();
							throw e;
						}
					}

					@Override
					public Message getMessage(Message msg) {
						// send news id as param
						msg.arg1 = (int) n.getNews().getId();
						return super.getMessage(msg);
					}
				});
			}
		}
		return null;
	}

	@Override
	public String getNewsDetailPage(long newsId) {
		final CachedNewsDto n = getNewsWithId(newsId);
		if (n != null) {
			// Returns a file URI string once the page is cached, else null while a download is
			// queued or running.
			final File detail = new File(cacheFolder, n.getDetailFileName());
			if (detail.exists()) {
				Log.d(getClass().getSimpleName(), "Trying to load cached detail page from: " + detail);
				return detail.toURI().toASCIIString();
			}
			// should be downloaded but isn't in queue yet
			if (n.getNewsDownload() == null) {
				BackgroundTask item = new BackgroundTask(n.getNews().getId(), MSG_DETAIL_LOADED) {

					@Override
					public void onDoBackgroundWork() throws Exception {
						// perform request for news detail page
						Log.d(getClass().getSimpleName(), "Trying to load detail page for: " + n.getNews().getTitle());

						NewsDownloadDto dto = new NewsDownloadDto();
						dto.setDeviceId(app.getAndroidId());
						dto.setNewsId(n.getNews().getId());
						dto.setMobileDevice(Build.MODEL);
						dto.setMobileOS(String.valueOf(Build.VERSION.SDK_INT));
						dto.setIssuerId(app.getIssuerId());
						String username = app.getPreferences().getUsername();
						if (username != null && username.length() > 0) {
							dto.setUsername(username);
						}
						String resp = client.downloadNews(dto);
						// A null response leaves no detail file and switches the message to the
						// error code.
						if (resp != null) {
							OutputStreamWriter out = null;
							try {
								out = new OutputStreamWriter(new FileOutputStream(detail));
								out.write(resp);
							} finally {
								if (out != null) {
									out.close();
								}
							}
						} else {
							setMsgWhat(MSG_DETAIL_LOAD_ERROR);
						}
					}

					@Override
					public void onAfterProcessing() {
						Log.d(getClass().getSimpleName(), "onAfterProcessing()");
						// Clearing the marker lets a later call queue a new download, e.g. after a
						// failed request.
						n.setNewsDownload(null);
					}
				};
				// High priority is also used for the mark-all-read task; image downloads keep the
				// default priority.
				item.setPriority(BackgroundTask.PRIORITY_HIGH);
				// Setting the marker before queuing means repeated calls while the task is pending
				// add nothing.
				n.setNewsDownload(item);
				Log.d(getClass().getSimpleName(), "adding priority download item for news detail page");
				helper.addItem(item);
			}
		}
		return null;
	}

	@Override
	public boolean isNewsSeen(long newsId) {
		CachedNewsDto n = getNewsWithId(newsId);
		return n != null ? n.isSeen() : false;
	}

	@Override
	public void setNewsSeen(long newsId) {
		CachedNewsDto n = getNewsWithId(newsId);
		// Only writes the file when the flag actually changes.
		if (n != null && !n.isSeen()) {
			n.setSeen(true);
			saveNews();
		}
	}

	@Override
	public int getUnseenNewsCount(int totalNumberOfNews) {
		int count = 0;
		for (CachedNewsDto dto : getNews().getNews().values()) {
			if (!dto.isSeen()) {
				count++;
			}
		}
		// News the server counts but the cache lacks are treated as unseen, e.g. total 10, 6
		// cached of which 2 unseen gives (10 - 6) + 2 = 6.
		return (totalNumberOfNews - getNews().getNews().size()) + count;
	}

	@Override
	public void getNewsFromServer() throws IllegalStateException, NoNetworkConnectionException {
		// A second concurrent refresh is rejected instead of queued. The flag is read without the
		// monitor, so the check and the synchronized block below are separate steps.
		if (isNewsListLoading()) {
			throw new IllegalStateException("news already loading");
		}
		// Holding the monitor serializes the refresh with the mark-all-read update, which locks
		// the same instance.
		synchronized (this) {
			newsListLoading = true;
			try {
				Log.d(getClass().getSimpleName(), "getting news from " + getNews().getLastNewsId());
				NewsContainerDto update = client.getNews(getNews().getLastNewsId(), app.getAndroidId(), app.getIssuerId());
				// Entries the server no longer lists, or that expired, are removed before new ones
				// are added.
				int deleted = checkNewsValid(update.getValidNewsIds());
				Log.d(getClass().getSimpleName(), "update contains " + update.getNews().size() + " news, " + deleted + " old news were deleted");
				Map<Long, CachedNewsDto> newsRef = getNews().getNews();
				long lastId = getNews().getLastNewsId();
				for (NewsExportDto n : update.getNews()) {
					// lastId tracks the highest id seen, e.g. a stored 5 and update ids 7 and 3
					// give 7; the next request sends it.
					if (n.getId() > lastId) {
						lastId = n.getId();
					}
					// Existing entries are left untouched, so their seen flag and cached files
					// survive a refresh.
					if (!newsRef.containsKey(n.getId())) {
						Date date;
						try {
							date = ISODateFormatUtils.parseISODateTime(n.getSent());
						} catch (java.text.ParseException e) {
							// An unparseable sent time falls back to now.
							date = new Date();
						}
                        // An empty or unparseable validUntil stays null, which checkNewsValid
                        // treats as never expiring.
                        Date validUntil = null;
                        try {
                            if(!StringUtils.isEmpty(n.getValidUntil())) {
                                validUntil = ISODateFormatUtils.parseISODateTime(n.getValidUntil());
                            }
                        } catch(java.text.ParseException e) {
                        }
						CachedNewsDto cache = new CachedNewsDto(n, false, date, validUntil);
						newsRef.put(n.getId(), cache);
					}
				}
				getNews().setLastNewsId(lastId);
				getNews().setLastUpdate(new Date());
				saveNews();
			} catch (Exception e) {
				Log.d(getClass().getSimpleName(), "Error in loading news", e);
				// Any failure, parse or otherwise, surfaces to the caller as
				// NoNetworkConnectionException.
				throw new NoNetworkConnectionException(e);
			} finally {
				// Reset in finally so a failed refresh does not block later ones.
				newsListLoading = false;
			}
		}
	}

	@Override
	public void resetLastNewsId() {
		// -1 is sent as the last id on the next refresh.
		getNews().setLastNewsId(-1L);
		saveNews();
	}

	private void saveNews() {
		try {
			OutputStream out = new FileOutputStream(new File(cacheFolder, FILE_NEWS));
			// Serializes through getNews, which loads the cache first if needed.
			mapper.writeValue(out, getNews());
		} catch (IOException e) {
			Log.w(getClass().getSimpleName(), "couldn't save news!", e);
		}
	}

	@Override
	public void setCallback(Handler callbackHandler) {
		// Forwarded to the background helper that runs the image, detail and mark-all-read tasks.
		helper.setCallback(callbackHandler);
	}

	@Override
	public boolean isNewsListLoading() {
		return newsListLoading;
	}

	@Override
	public void setAllNewsSeen() {
		// While the flag is set, calls return without queuing; the task's onAfterProcessing clears
		// it.
		if (!isSetAllNewsReadLoading()) {
			setAllNewsReadLoading(true);
			BackgroundTask item = new BackgroundTask(0L, MSG_SET_ALL_NEWS_READ_SUCCESS) {

				@Override
				public void onDoBackgroundWork() throws Exception {
					try {
						// Only a server result of 1 counts as success; local seen flags change
						// only then, under the same monitor as the refresh.
						if (client.setAllNewsRead(app.getAndroidId(), app.getIssuerId()) == 1) {
							synchronized (NewsRepository.this) {
								for (CachedNewsDto dto : getNews().getNews().values()) {
									dto.setSeen(true);
								}
								saveNews();
							}
						} else {
							Log.w(getClass().getSimpleName(), "couldn't set all news as read - client returned false");
							setMsgWhat(MSG_SET_ALL_NEWS_READ_ERROR);
						}
					} catch (ResponseParseException e) {
						Log.w(getClass().getSimpleName(), "couldn't set all news as read - ResponseParseException", e);
						setMsgWhat(MSG_SET_ALL_NEWS_READ_ERROR);
					}
				}

				@Override
				public void onAfterProcessing() {
					setAllNewsReadLoading(false);
				}
			};
			item.setPriority(BackgroundTask.PRIORITY_HIGH);
			helper.addItem(item);
		}
	}

	@Override
	public void deleteAllNews() {
		// Ids are copied before deleting to avoid changing the map during iteration. The cache
		// file is rewritten afterwards.
		List<Long> ids = new ArrayList<Long>();
		for (CachedNewsDto news : getNews().getNews().values()) {
			ids.add(news.getNews().getId());
		}
		for (Long id : ids) {
			deleteNews(id);
		}
		saveNews();
	}

	/**
	 * Synchronized so reads and writes from the caller and from the task's onAfterProcessing go
	 * through one monitor.
	 */
	private synchronized boolean isSetAllNewsReadLoading() {
		return setAllNewsReadLoading;
	}

	private synchronized void setAllNewsReadLoading(boolean setAllNewsReadLoading) {
		this.setAllNewsReadLoading = setAllNewsReadLoading;
	}

}
