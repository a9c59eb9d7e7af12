/*
 * Holds categories keyed by id, parsed from a JSON object whose keys are the category ids. Lookups
 * throw IllegalStateException until a load has stored a map, and a second load is refused unless
 * it is forced.
 */
package cc.catalysts.eeuro.android.core.repository.impl;

import cc.catalysts.eeuro.android.core.repository.ICategoryRepository;
import cc.catalysts.eeuro.shared.entities.CategoryDto;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class CategoryRepository implements ICategoryRepository {

    private Map<Long, CategoryDto> categoryMap;


    @Override
    public synchronized void loadFromData(InputStream jsonInputSteam, boolean forceReload) throws Exception {
        // A forced reload drops the current map first, so the check below lets it through; without
        // force a second load throws.
        if (forceReload) categoryMap = null;

        if (categoryMap != null) throw new IllegalStateException("categories already loaded");
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // The field is always null at this point, and it stays null if parsing throws, so a
            // later load can retry.
            categoryMap = mapper.readValue(jsonInputSteam, new TypeReference<HashMap<Long, CategoryDto>>() {
            });
        }
        catch (Exception ex) {
            throw new Exception("Cannot parse issuer dto", ex);
        }
    }

    @Override
    public CategoryDto getCategoryById(Long categoryId) {
        // A null id returns null without touching the map, so it does not throw even before
        // loading.
        return categoryId == null ? null : getCategoryMap().get(categoryId);
    }

    private synchronized Map<Long, CategoryDto> getCategoryMap() {
        if (categoryMap == null) throw new IllegalStateException("categories not yet loaded");
        return categoryMap;
    }
}
