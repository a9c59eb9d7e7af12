package cc.catalysts.cp.shared.client.android.news;

import cc.catalysts.cp.plugin.http.ResponseParseException;
import cc.catalysts.cp.shared.entities.NewsContainerDto;
import cc.catalysts.cp.shared.entities.NewsDownloadDto;
import cc.catalysts.cp.shared.entities.NewsExportDto;
import cc.catalysts.cp.shared.entities.PushClientDto;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeoutException;

public interface INewsClient {

	/**
	 * Requests a list of all news.
	 */
	List<NewsExportDto> getNewsOld(long lastNewsId, String deviceId, long issuerId)
			throws ResponseParseException, TimeoutException;

	/**
	 * Downloads the news.
	 * 
	 * @param news
	 * @return the server response, or null on errors
	 */
	String downloadNews(NewsDownloadDto news);

	/**
	 * Opens an Http stream to download the file of an upload
	 * 
	 * @param fileUrl
	 * @return the input stream
	 */
	InputStream openHttpStream(String fileUrl);

	/**
	 * Registers/Unregisters a Android push client
	 * 
	 * @return -1 if errors
	 */
	int registerPushClientAndroid(final PushClientDto registerPushClientDto);

	NewsContainerDto getNews(long lastNewsId, String deviceId, long issuerId) throws TimeoutException, ResponseParseException;

	/**
	 * Marks all news as read. 
	 */
	int setAllNewsRead(String deviceId, long issuerId) throws ResponseParseException;

}
