package cc.catalysts.eeuro.android.core.repository;

import cc.catalysts.eeuro.shared.entities.CategoryDto;

import java.io.InputStream;

public interface ICategoryRepository {

	/**
	 * Looks up a category by its id.
	 */
	CategoryDto getCategoryById(Long id);
	/**
	 * incremental tells the loader whether to merge into already loaded data.
	 */
	void loadFromData(InputStream is, boolean incremental) throws Exception;

}
