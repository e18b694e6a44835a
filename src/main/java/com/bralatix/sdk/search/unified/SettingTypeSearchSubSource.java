package com.bralatix.sdk.search.unified;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.settings.AdminObject;
import com.bralatix.sdk.settings.SettingType;

import java.util.Collection;

/**
 * {@code SettingTypeSearchSubSource} is an interface that defines
 * the SettingType search methods that may be called by 
 * UnifiedSearchSources.
 */
public interface SettingTypeSearchSubSource {
    
    /**
     * Builds search results (against {@code findContext})
     * for {@code type} and adds them to {@code results}.
     * 
     * @param findContext unified result context
     * @param type SettingType being checked
     * @param selectedType whether this type is being checked because it 
     *     was explicitly selected
     * @param results buffer for resulting search hits against 
     *     the object managed by this type
     */
    public void addResults(UnifiedSearchFindContext<AdminObject> findContext, SettingType type,
            boolean selectedType, Collection<? super UnifiedSearchResult<AdminObject>> results);
    
    /**
     * Creates a search result for AdminObject consistent  
     * with this sub-source.
     * 
     * @param findContext unified result context
     * @param type SettingType being checked
     * @param selectedType whether this is being checked because it 
     *     was explicitly selected.
     * @param object the settings object being processed (must not be null)
     * @return a result for this source,
     *      or null if the caller should not include a result for {@code object}
     */
    public UnifiedSearchResult<? extends AdminObject> createResult(UnifiedSearchFindContext<AdminObject> findContext,
        SettingType type, boolean selectedType, AdminObject object);
    
    /**
     * Creates a synthetic search result for AdminObject consistent 
     * with this sub-source.
     * 
     * @param query query the result is created for
     * @param properties query parameters that could modify the way in which 
     *          the search should be performed
     * @param type SettingType being checked
     * @param object the settings object being processed (must not be null)
     * @return a result for this source,
     *      or null if the caller should not include a result for {@code object}
     */
    public UnifiedSearchResult<? extends AdminObject> createSyntheticResult(UnifiedSearchQuery query, 
        GetProperty properties, SettingType type, AdminObject object);
}
