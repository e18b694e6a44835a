package com.bralatix.search.shared.tag;

import com.bralatix.sdk.props.tag.ConfigValue;

/**
 * Provides a value of a field from the document of a search result of a specified
 * search engine.
 */
public final class SearchResultDocumentField extends ConfigValue
{

}
