package com.bralatix.sdk.data.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.config.DataFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.sdl.Scope;

import java.util.Collection;

/**
 * This tag represents an open ReferenceBucket. The name
 * variables for the ReferenceBucket are also set.
 *
 * The ReferenceBucket is resolved as follows:
 * <ul>
 * <li>A ReferenceBucket created from the configuration namespace
 * {@value #PROP_NAMESPACE_BUCKET}, if one results.</li>
 * <li>Otherwise the ReferenceBucket known by the <code>name</code>
 * attribute, or else one created from the
 * {@value #PROP_NAMESPACE_BUCKET} attribute namespace with that name.</li>
 * </ul>
 */
public final class ReferenceBucketTag extends AbstractReferenceBucketTag {

  private static final String PROP_NAMESPACE_BUCKET = "bucket"; //$NON-NLS-1$

  private static final DataFactory dataFactory() {
    return ServerConfiguration.getInstance().getDataFactory();
  }

  public ReferenceBucketTag(Configuration config) {
    super(config);
  }

  @Override
  protected ReferenceBucket getReferenceBucket(Scope scope) {
    // A bucket created from the configuration namespace takes precedence; attributes are used only
    // when that yields null.
    ReferenceBucket config = getReferenceBucketFromConfig(scope);
    if (config != null) {
      return config;
    }
    return getReferenceBucketFromAttributes(scope);
  }

  private final ReferenceBucket getReferenceBucketFromConfig(Scope scope) {
    // Unlike the label name variant there is no emptiness check here, so whether an empty
    // namespace yields null depends on the factory.
    return dataFactory().createReferenceBucket(getConfiguration().
        getNamespace(PROP_NAMESPACE_BUCKET));
  }

  private final ReferenceBucket getReferenceBucketFromAttributes(Scope scope) {
    // A missing name attribute is treated as the empty string for both the lookup and the created
    // bucket.
    String name = getAttributeValue("name", scope, ""); //$NON-NLS-1$ //$NON-NLS-2$
    ReferenceBucket src = dataFactory().getReferenceBucket(name);
    if (src != null) {
      return src;
    } else {
      // An unknown name builds a new bucket from the bucket attribute namespace, renamed to the
      // requested name.
      return dataFactory().createReferenceBucket(getAttributesAsGetProperty(
          scope).getNamespace(PROP_NAMESPACE_BUCKET).asConfiguration()
          .withNewName(name));
    }
  }

  private final ReferenceBucket getMatchingReferenceBucket(Scope scope,
      Collection<? extends ReferenceBucket> buckets) {
    if (buckets == null) {
      return null;
    }
    // Without a name attribute nothing matches; otherwise the first bucket with an exactly equal
    // name is returned.
    String name = getAttributeValue("name", scope); //$NON-NLS-1$
    if (name == null) {
      return null;
    }

    for (ReferenceBucket b : buckets) {
      if (name.equals(b.getName())) {
        return b;
      }

    }
    return null;
  }

}
