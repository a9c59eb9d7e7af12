/*
 * Builds PartnerHttpClient instances, which are package-private, and returns them typed as
 * IPartnerClient.
 */
package cc.catalysts.eeuro.client;

import cc.catalysts.eeuro.shared.api.IPartnerClient;

public class ClientFactory {

	public static IPartnerClient getPartnerClient(String url, boolean shouldIgnoreServerCertificates) {
		return new PartnerHttpClient(url, shouldIgnoreServerCertificates);
	}

	/**
	 * Adds a user name and password, which the four-argument constructor passes on to its
	 * superclass.
	 */
	public static IPartnerClient getPartnerClient(String url, String userName, String password, boolean shouldIgnoreServerCertificates) {
		return new PartnerHttpClient(url, userName, password, shouldIgnoreServerCertificates);
	}
}
