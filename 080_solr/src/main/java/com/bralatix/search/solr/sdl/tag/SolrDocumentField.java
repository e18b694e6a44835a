package com.bralatix.search.solr.sdl.tag;

import com.bralatix.sdk.sdl.tag.ConfigValue;

/**
 * Represents an index field in Solr.
 */
public final class SolrDocumentField
    extends
    ConfigValue {
}
