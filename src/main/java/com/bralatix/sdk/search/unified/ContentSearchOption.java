package com.bralatix.sdk.search.unified;

import com.bralatix.sdk.Project;

import java.util.List;

/**
 * Includes the content search query and search options.
 */
public interface ContentSearchOption
{
    /**
     * Get the search text.
     */
    public String getSearchText();

    /**
     * Get the project scoping.
     */
    public List<Project> getProjectScoping();
}
