/*
 * Resolves a LabelNameBucket for a conditional scope tag and publishes it as the current bucket in
 * the Scope. isTrue calls getLabelNameBucket. That method first builds a bucket from the tag's
 * "bucket" subspace configuration. Only when that gives null does it use the "name" attribute or
 * the tag's full attribute set. A found bucket is stored under three scope variables (the object,
 * its name and its display name), which getCurrentLabelNameBucket reads back. A null result makes
 * the tag false and leaves the scope as it was.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.config.DataFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.props.GetPropertyConfiguration;
import com.bralatix.sdk.props.GetPropertyNamespace;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Collection;
import java.util.Iterator;

/**
 * This class abstracts some common functionality to pull a LabelNameBucket from some
 * configuration, or from the tag's attributes if the configuration has none.
 *
 */
public class LabelNameBucketTag extends BooleanScopeTag
{
	public LabelNameBucketTag(Configuration config) {
		super(config);
	}

	private static final String PROP_NAMESPACE_BUCKET = "bucket";
	private static final String VAR_CURRENT_LABEL_NAME_BUCKET = "current.LabelNameBucket";
    private static final String VAR_CURRENT_LABEL_NAME_BUCKET_NAME = "labelnamebucket.name";
    private static final String VAR_CURRENT_LABEL_NAME_BUCKET_DISPLAY_NAME = "labelnamebucket.displayname";

	/**
	 * The data factory is fetched from the server configuration on every call, so each lookup uses
	 * whatever factory is configured at that moment.
	 */
	private static final DataFactory dataFactory() {
	    return ServerConfiguration.getInstance().getDataFactory();
	}
	/**
	 * Sets the current LabelNameBucket in the Scope
	 * @param scope the Scope
	 * @param bucket the LabelNameBucket
	 */
	public static final void setCurrentLabelNameBucket(Scope scope, LabelNameBucket bucket) {
		// The bucket must be non-null, because its name and display name are read right after it
		// is stored; isTrue only calls this with a found bucket.
		scope.setVariable(VAR_CURRENT_LABEL_NAME_BUCKET, bucket);
		scope.setVariable(VAR_CURRENT_LABEL_NAME_BUCKET_NAME, bucket.getName());
		scope.setVariable(VAR_CURRENT_LABEL_NAME_BUCKET_DISPLAY_NAME, bucket.getDisplayName());
	}
	
	/**
	 * Retrieves the current LabelNameBucket from the Scope
	 * @param scope the Scope
	 * @return the LabelNameBucket
	 */
	public static final LabelNameBucket getCurrentLabelNameBucket(Scope scope) {
		return (LabelNameBucket)scope.getVariable(VAR_CURRENT_LABEL_NAME_BUCKET);		
	}
    
	public final boolean isTrue(Scope scope) {
		LabelNameBucket bucket = getLabelNameBucket(scope);
		if (bucket == null) {
			return false;
		} else {
		    setCurrentLabelNameBucket(scope, bucket);
		    return true;
		}
	}
	
	protected LabelNameBucket getLabelNameBucket(Scope scope) {
		LabelNameBucket bucket = getLabelNameBucketFromConfig(scope);
		if (bucket != null) {
			return bucket;
		} else {
		    return getLabelNameBucketFromAttributes(scope);
		}
	}
	
	protected final LabelNameBucket getLabelNameBucketFromConfig(Scope scope) {
		// The configuration's own name is passed along with the "bucket" namespace; when the
		// factory returns null here, getLabelNameBucket falls back to the attribute-based lookup.
		return dataFactory().createLabelNameBucket(getConfiguration().getSubSpaceConfiguration(PROP_NAMESPACE_BUCKET, getConfiguration().getName()));
	}
	
	protected final LabelNameBucket getLabelNameBucketFromAttributes(Scope scope) {
	    // A missing name attribute defaults to the empty string rather than null, so the factory
	    // lookup below always receives a non-null name.
	    String name = getAttributeValue("name", scope, "");
	    LabelNameBucket bucket = dataFactory().getLabelNameBucket(name);
	    if (bucket != null) {
	        // Known bucket looked up by name
	        return bucket;
	    } else {
	        // bucket is represented by attributes
	        return dataFactory().createLabelNameBucket(new GetPropertyConfiguration(name, new GetPropertyNamespace(PROP_NAMESPACE_BUCKET, getAttributesAsGetProperty(this, scope))));
	    }
	}
	
	protected final LabelNameBucket getMatchingLabelNameBucket(Scope scope, Collection<? extends LabelNameBucket> buckets) {
	    if (buckets == null) { return null; }
	    // Unlike the attribute lookup above, a missing name here gives null and nothing is
	    // matched. The first bucket whose name equals the attribute wins; for example, with name
	    // "a" and buckets [x, a, a] the second element is returned.
	    String name = getAttributeValue("name", scope, null);
	    if (name == null) { return null; }
	    Iterator<? extends LabelNameBucket> iter = buckets.iterator();
	    while (iter.hasNext()) {
	        LabelNameBucket bucket = iter.next();
	        if (name.equals(bucket.getName())) {
	            return bucket;
	        }
	    }
	    return null;
	}
}
