/*
 * Implements the news calls against the server's JSON API. Each method takes a path from ApiUrls,
 * adds query parameters where needed, and hands the request to the inherited json client, which
 * maps the response into DTOs. The read calls let parse errors reach the caller. The two POST
 * calls catch IOException and return null or -1 instead.
 */
package cc.catalysts.cp.shared.client.android.news.impl;

import cc.catalysts.cp.plugin.http.ResponseParseException;
import cc.catalysts.cp.plugin.http.json.JsonHttpClient;
import cc.catalysts.cp.shared.client.android.AbstractAppClient;
import cc.catalysts.cp.shared.client.android.news.INewsClient;
import cc.catalysts.cp.shared.client.android.resources.ApiUrls;
import cc.catalysts.cp.shared.entities.NewsContainerDto;
import cc.catalysts.cp.shared.entities.NewsDownloadDto;
import cc.catalysts.cp.shared.entities.NewsExportDto;
import cc.catalysts.cp.shared.entities.PushClientDto;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.codehaus.jackson.type.TypeReference;

public class NewsClient extends AbstractAppClient implements INewsClient {

	/** Constants **/
	protected static final String GET_NEWS_PARAMS = "?lastNewsId=%d&deviceId=%s";

	public NewsClient(String serverUrl, boolean trustAll) {
		super(serverUrl, trustAll);
	}

	public NewsClient(String serverUrl, String username, String password, boolean trustAll) {
		super(serverUrl, username, password, trustAll);
	}

	/**
	 * Constructor using an HttpClient
	 * 
	 * @param httpClient
	 * @param baseUrl
	 */
	public NewsClient(JsonHttpClient httpClient, String baseUrl) {
		super(httpClient, baseUrl);
	}

	/**
	 * Requests a list of all news from the calling user.
	 */
	@Override
	public NewsContainerDto getNews(long lastNewsId, String deviceId, long issuerId)
			throws ResponseParseException,
			TimeoutException {
		try {
			// With lastNewsId 5, deviceId "abc" and issuerId 7 this yields
			// "?lastNewsId=5&deviceId=abc&issuerId=7"; an issuerId of 0 or below leaves the issuer
			// parameter out.
			String params = String.format(GET_NEWS_PARAMS, lastNewsId, deviceId);
			if (issuerId > 0) {
				params += ApiUrls.PARAM_ISSUER_ID + issuerId;
			}
			// The anonymous TypeReference subclass keeps the generic target type at runtime, so
			// the response body is mapped to a NewsContainerDto.
			return json
					.httpGet(ApiUrls.newscont() + params, new TypeReference<NewsContainerDto>() {
					});
		} catch (final IllegalArgumentException e) {
			// Any IllegalArgumentException raised while building or sending the request reaches
			// the caller as a TimeoutException with no message or cause.
			throw new TimeoutException();
		}

	}

	@Override
	public List<NewsExportDto> getNewsOld(long lastNewsId, String deviceId, long issuerId)
			throws ResponseParseException,
			TimeoutException {
		try {
			// Same query string as getNews; only the endpoint and the result type differ, here a
			// bare list of news instead of a container.
			String params = String.format(GET_NEWS_PARAMS, lastNewsId, deviceId);

			if (issuerId > 0) {
				params += ApiUrls.PARAM_ISSUER_ID + issuerId;
			}

			return json.httpGet(ApiUrls.news() + params,
					new TypeReference<List<NewsExportDto>>() {
					});
		} catch (final IllegalArgumentException e) {
			throw new TimeoutException();
		}
	}

	@Override
	public String downloadNews(NewsDownloadDto newsDownloadDto) {
		String ret = null;
		try {
			// If the POST fails with IOException, ret stays null, which is the error result the
			// interface documents.
			ret = json.executeJsonPost(ApiUrls.downloadNews(), newsDownloadDto);
		} catch (IOException e) {
			// Automagically set to null
		}
		return ret;
	}

	@Override
	public int registerPushClientAndroid(final PushClientDto registerPushClientDto) {
		int ret = -1;
		try {
			// The server's reply is read as an Integer; on IOException the method returns the
			// initial -1.
			ret = json.executeJsonPost(ApiUrls.registerpushclientAndroid(), registerPushClientDto,
					new TypeReference<Integer>() {
					});
		} catch (IOException e) {
			// Stays -1
		}
		return ret;
	}

	@Override
	public int setAllNewsRead(String deviceId, long issuerId) throws ResponseParseException {
		// Nothing is caught here, so a ResponseParseException or any runtime exception from the
		// client reaches the caller.
		return json.httpGet(ApiUrls.setAllNewsRead(deviceId, issuerId), new TypeReference<Integer>() {
		});
	}
}
