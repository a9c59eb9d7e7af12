package cc.catalysts.eeuro.shared.entities;

import java.io.Serializable;

/**
 * A partner category; the name may read "Main - Sub", the synonyms are extra search words.
 */
public class CategoryDto implements Serializable {

	private String name;
	private String synonyms;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getSynonyms() {
		return synonyms;
	}

	public void setSynonyms(String value) {
		this.synonyms = value;
	}
}
