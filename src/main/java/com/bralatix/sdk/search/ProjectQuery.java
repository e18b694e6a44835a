package com.bralatix.sdk.search;

import com.bralatix.sdk.Project;

import org.apache.commons.lang3.StringUtils;

/**
 * A specialized query for project search.
 */
public interface ProjectQuery
extends HasBasicPropertiesQuery<Project, ProjectQueryMatchField> {

    /**
     * Returns the alternative text for a query that was determined from
     * some sort of query text that matches <code>:projectName</code>,
     * <code>::projectName</code> or <code>/projectName</code>, effectively
     * stripping out the leading prefix.
     *
     * @param text the query text
     * @return the query text minus a leading <code>:</code>, <code>::</code>
     * or <code>/</code>, or null if not appropriate
     */
    public static String getAltProjectQueryText(final String text) {
        // The length-1 check matters because stripping a lone ":" or "/" would leave an empty
        // query.
        if (StringUtils.isBlank(text) || text.length() == 1) {
            // Blank or a single character, so there is no substitute text
            return null;
        }
        
        final String altText;
        switch (text.charAt(0)) {
            case ':':
                
                // "::" is stripped as a pair only when at least one character follows it. A bare
                // "::" loses just one colon and gives ":".
                if (text.length() > 2 && text.charAt(1) == ':') {
                    // If they put in a :: pull both off
                    altText = text.substring(2);
                    
                } else {
                    // Looked something like :xxx...
                    altText = text.substring(1);
                    
                }
                
                break;
                
            // Only the leading slash is removed, so "/project/bar" becomes "project/bar".
            case '/':
                
                // This is a reference like /project/bar
                altText = text.substring(1);
                
                break;
                
            default:
                altText = null;
                break;
        }
        
        return altText;
    }
    
    @Override
    public String getAltText();
    
}
