/*
 * Result of NewsClient.getNews, pairing a list of news with a list of news ids; both lists are
 * stored and returned as given, without copying.
 */
package cc.catalysts.cp.shared.entities;

import java.io.Serializable;
import java.util.List;

public class NewsContainerDto implements Serializable {
	private List<NewsExportDto> news;
	private List<Long> validNewsIds;

	public List<NewsExportDto> getNews() {
		return news;
	}

	public void setNews(List<NewsExportDto> news) {
		this.news = news;
	}

	public List<Long> getValidNewsIds() {
		return validNewsIds;
	}

	public void setValidNewsIds(List<Long> validNewsIds) {
		this.validNewsIds = validNewsIds;
	}

}
