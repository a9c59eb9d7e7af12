/*
 * Bean pairing a list of NewsExportDto entries with a separate list of Long ids named
 * validNewsIds; nothing here checks that the ids match entries in news.
 */
package cc.catalysts.eeuro.shared.entities;

import java.io.Serializable;
import java.util.List;

public class NewsContainerDto implements Serializable {
	private List<NewsExportDto> news;
	private List<Long> validNewsIds;

	public List<NewsExportDto> getNews() {
		return news;
	}

	public void setNews(List<NewsExportDto> value) {
		this.news = value;
	}

	public List<Long> getValidNewsIds() {
		return validNewsIds;
	}

	public void setValidNewsIds(List<Long> value) {
		this.validNewsIds = value;
	}
}
