package com.bralatix.sdk.data.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.config.DataFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.sdl.Scope;

import java.util.Collection;

/**
 * Resolves a label name bucket from tag configuration first, then from the name attribute.
 */
public class LabelNameBucketTag extends AbstractLabelNameBucketTag {

	private static final String PROP_NAMESPACE_BUCKET = "bucket";
	
	protected static final DataFactory dataFactory() {
		return ServerConfiguration.getInstance().getDataFactory();
	}
	
	public LabelNameBucketTag() {
		super();
	}
	
	@Override
	protected LabelNameBucket getLabelNameBucket(Scope scope) {
		// Configuration wins; attributes are consulted only when the bucket namespace is empty.
		LabelNameBucket bucket = getLabelNameBucketFromConfig(scope);
		if (bucket != null) return bucket;
		
		return getLabelNameBucketFromAttributes(scope);
	}
	
	
	/**
	 * Creates a bucket from the <code>bucket</code> namespace of this tag's configuration.
	 * 
	 * @param scope  The current scope
	 * @return The configured bucket, or null if the namespace is empty
	 */
	protected final LabelNameBucket getLabelNameBucketFromConfig(Scope scope) {
		Configuration c = getConfiguration().getNamespace(PROP_NAMESPACE_BUCKET);
		// An empty namespace returns null so the attribute path can take over.
		if (c.isEmpty()) return null;
		return dataFactory().createLabelNameBucket(c);
	}
	
	/**
	 * Attempts to create a bucket from the <code>name</code> attribute and
	 * the <code>bucket</code> property namespace.
	 * 
	 * <p>A known {@link LabelNameBucket} with that name is returned if it exists,
	 * otherwise a new bucket with that name is created from the attribute data.
	 * 
	 * @param scope  The current scope
	 * @return The bucket defined in the <code>bucket</code> namespace
	 */
	protected final LabelNameBucket getLabelNameBucketFromAttributes(Scope scope) {
		// A missing name becomes the empty string, which is both looked up and used as the new
		// bucket's name.
		String name = getAttributeValue("name", scope, "");
		LabelNameBucket bucket = dataFactory().getLabelNameBucket(name);
		if (bucket != null) return bucket;
		
		// Builds a new bucket from the tag's bucket.* attributes, renamed to the name attribute.
		return dataFactory().createLabelNameBucket(
				getAttributesAsGetProperty(scope)
					.getNamespace(PROP_NAMESPACE_BUCKET)
					.asConfiguration()
					.withNewName(name));
	}
	
	/**
	 * Returns the first bucket whose name equals the name attribute, or null when the collection
	 * or attribute is null.
	 */
	protected final LabelNameBucket getMatchingLabelNameBucket(
			Scope scope,
			Collection<? extends LabelNameBucket> supplier) {
		if (supplier == null) return null;
		String name = getAttributeValue("name", scope);
		if (name == null) return null;
		
		for (LabelNameBucket bucket : supplier) {
			if (name.equals(bucket.getName())) return bucket;
		}
		
		return null;
	}
	
}
