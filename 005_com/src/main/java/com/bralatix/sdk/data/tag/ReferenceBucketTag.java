package com.bralatix.sdk.data.tag;

import com.bralatix.sdk.config.DataFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.sdl.Scope;

import java.util.Collection;

/**
 * Resolves a reference bucket from tag configuration, else from the name attribute.
 */
public final class ReferenceBucketTag extends AbstractReferenceBucketTag {

	private static final String PROP_NAMESPACE_BUCKET = "bucket";
	
	private static final DataFactory dataFactory() {
		return ServerConfiguration.getInstance().getDataFactory();
	}
	
	public ReferenceBucketTag() {
		super();
	}

	@Override
	protected ReferenceBucket getReferenceBucket(Scope scope) {
		// Any non-null config result wins; the attribute path runs only when creation returns
		// null.
		ReferenceBucket bucket = getReferenceBucketFromConfig(scope);
		if (bucket != null) return bucket;
		
		return getReferenceBucketFromAttributes(scope);
	}
	
	/**
	 * Creates a bucket from the <code>bucket</code> namespace of this tag's configuration.
	 * 
	 * @param scope  The current scope
	 * @return The configured bucket
	 * @see #getReferenceBucketFromAttributes(Scope)
	 */
	private final ReferenceBucket getReferenceBucketFromConfig(Scope scope) {
		// Unlike the label name variant, the namespace is not checked for emptiness before
		// creation.
		return dataFactory().createReferenceBucket(getConfiguration().getNamespace(PROP_NAMESPACE_BUCKET));
	}
	
	/**
	 * Attempts to create a {@link ReferenceBucket} from the <code>name</code> attribute and
	 * the <code>bucket</code> property namespace.
	 * 
	 * <p>A known {@link ReferenceBucket} with that name is returned if it exists,
	 * otherwise a new bucket with that name is created from the attribute data.
	 * 
	 * @param scope  The current scope
	 * @return The bucket defined in the <code>bucket</code> namespace
	 */
	private final ReferenceBucket getReferenceBucketFromAttributes(Scope scope) {
		// A missing name becomes the empty string for both lookup and the new bucket's name.
		final String name = getAttributeValue("name", scope, "");
		final ReferenceBucket bucket = dataFactory().getReferenceBucket(name);
		if (bucket != null) return bucket;
		
		// Creates a bucket from the bucket.* attributes, renamed to the name attribute.
		return dataFactory().createReferenceBucket(
				getAttributesAsGetProperty(scope)
					.getNamespace(PROP_NAMESPACE_BUCKET)
					.asConfiguration()
					.withNewName(name));
	}
	
	/**
	 * First bucket whose name equals the name attribute; null if the collection or attribute is
	 * null.
	 */
	private final ReferenceBucket getMatchingReferenceBucket(Scope scope, Collection<? extends ReferenceBucket> supplier) {
		if (supplier == null) return null;
		String name = getAttributeValue("name", scope);
		if (name == null) return null;
		
		for (ReferenceBucket bucket : supplier) {
			if (name.equals(bucket.getName())) return bucket;
		}
		
		return null;
	}

}
