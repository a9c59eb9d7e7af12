package cc.catalysts.cp.shared.client.android;

import cc.catalysts.cp.shared.client.android.news.INewsClient;
import cc.catalysts.cp.shared.client.android.news.impl.NewsClient;

/**
 * Factory for providing clients for different business cases.
 * Configuration should be done in here.
 *
 */
public class ClientFactory {

	/**
	 * Creates an instance of the news client implementation
	 * @param serverUrl A valid url to the server holding webservice data for delivering news
	 * @param ignoreServerCertificates in for testing purposes or the like may be the ignoring of server certificates
	 * @return A client with the desired business features.
	 */
	public static INewsClient getNewsClient(final String serverUrl, final boolean ignoreServerCertificates) {
		return new NewsClient(serverUrl, ignoreServerCertificates);
	}

}
