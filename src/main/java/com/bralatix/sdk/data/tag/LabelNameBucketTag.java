/*
 * Resolves the bucket for the boolean bucket tag, first from the tag's own bucket configuration
 * namespace and then by the name attribute. A registered bucket with that name wins over a new one
 * built from the tag's bucket attributes.
 */
package com.bralatix.sdk.data.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.config.DataFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.sdl.Scope;

import java.util.Collection;

public class LabelNameBucketTag extends AbstractLabelNameBucketTag {
  private static final String PROP_NAMESPACE_BUCKET = "bucket"; //$NON-NLS-1$

  /**
   * Looked up from the server configuration singleton on every call rather than cached.
   */
  protected static final DataFactory dataFactory() {
    return ServerConfiguration.getInstance().getDataFactory();
  }

  public LabelNameBucketTag(Configuration config) {
    super(config);
  }

  @Override
  protected LabelNameBucket getLabelNameBucket(Scope scope) {
    LabelNameBucket config = getLabelNameBucketFromConfig(scope);
    if (config != null) {
      return config;
    }
    return getLabelNameBucketFromAttributes(scope);
  }

  protected final LabelNameBucket getLabelNameBucketFromConfig(Scope scope) {
    Configuration bucketConfig =
        getConfiguration().getNamespace(PROP_NAMESPACE_BUCKET);
    // An empty namespace means no bucket is configured on the tag, so null lets the attribute
    // lookup run.
    if (bucketConfig.isEmpty()) {
      return null;
    }
    return dataFactory().createLabelNameBucket(bucketConfig);
  }

  protected final LabelNameBucket
      getLabelNameBucketFromAttributes(Scope scope) {
    String name = getAttributeValue("name", scope, ""); //$NON-NLS-1$ //$NON-NLS-2$
    LabelNameBucket src = dataFactory().getLabelNameBucket(name);
    if (src != null) {
      return src;
    } else {
      // For example, name="x" with no registered bucket x builds a bucket from the tag's bucket.*
      // attributes and renames it to x.
      return dataFactory()
          .createLabelNameBucket(getAttributesAsGetProperty(scope)
              .getNamespace(PROP_NAMESPACE_BUCKET).asConfiguration()
              .withNewName(name));
    }
  }

  /**
   * Returns the first bucket whose name equals the name attribute. A null collection or an absent
   * attribute gives null, since no default name applies here.
   */
  protected final LabelNameBucket getMatchingLabelNameBucket(Scope scope,
      Collection<? extends LabelNameBucket> buckets) {
    if (buckets == null) {
      return null;
    }
    String name = getAttributeValue("name", scope); //$NON-NLS-1$
    if (name == null) {
      return null;
    }

    for (LabelNameBucket b : buckets) {
      if (name.equals(b.getName())) {
        return b;
      }

    }
    return null;
  }

}
