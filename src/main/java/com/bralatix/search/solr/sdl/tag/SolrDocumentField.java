package com.bralatix.search.solr.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.tag.ConfigValue;

/**
 * Represents an index field in Solr.
 */
public final class SolrDocumentField
    extends
    ConfigValue {
  public SolrDocumentField(Configuration config) {
    super(config);
  }
}
