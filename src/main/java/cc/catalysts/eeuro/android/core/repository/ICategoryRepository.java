package cc.catalysts.eeuro.android.core.repository;

import cc.catalysts.eeuro.shared.entities.CategoryDto;

import java.io.InputStream;

public interface ICategoryRepository {

	/**
	 * Looks up a category by its id.
	 */
	CategoryDto getCategoryById(Long id);
	/**
	 * forceReload drops already loaded data first; without it a second load is refused.
	 */
	void loadFromData(InputStream is, boolean forceReload) throws Exception;

}
