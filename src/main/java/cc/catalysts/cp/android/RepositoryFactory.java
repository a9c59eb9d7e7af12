/*
 * Holds one process-wide news repository. It is created on the first call and returned on every
 * later call, whatever arguments those calls pass, until cleanup clears it.
 */
package cc.catalysts.cp.android;

import cc.catalysts.cp.android.news.repository.INewsRepository;
import cc.catalysts.cp.android.news.repository.impl.NewsRepository;
import cc.catalysts.cp.shared.client.android.news.INewsClient;

public class RepositoryFactory {
	
	private static INewsRepository newsRepository;

	public static synchronized INewsRepository getNewsRepository(CpApplication cpApplication, INewsClient newsClient, String cacheFolder) {
		if (newsRepository == null) {
			newsRepository = new NewsRepository(cpApplication, newsClient, cacheFolder);
		}
		return newsRepository;
	}
	
	public static void cleanup() {
	    newsRepository = null;
    }
}
