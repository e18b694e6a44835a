package com.bralatix.search.shared.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.tag.ConfigValue;

/**
 * Retrieves the value of a property from the document associated with the current search result.
 * See {@link SearchResultDocumentPropertyProvider} for details on how the property is resolved.
 * 
 * @see SearchResultDocumentPropertyProvider
 */
public final class SearchResultDocumentField extends ConfigValue {
    
    /**
     * Has no logic of its own; values resolve through ConfigValue, as the class comment on
     * SearchResultDocumentPropertyProvider describes.
     */
    public SearchResultDocumentField(Configuration config) {
        super(config);
    }
    
}
