/*
 * Decides whether a tag's body applies by resolving a reference bucket and, if one is found,
 * publishing it into the scope. isTrue asks getReferenceBucket, which tries the configuration's
 * "bucket" namespace first and falls back to the tag's attributes. A non-null result is stored by
 * setCurrentReferenceBucket and read back by getCurrentReferenceBucket. getMatchingReferenceBucket
 * separately picks a bucket out of a caller-supplied collection by the name attribute.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.config.DataFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Collection;
import java.util.Iterator;

public final class ReferenceBucketTag extends BooleanScopeTag {
    public ReferenceBucketTag(Configuration config)
    {
        super(config);
    }


    private final static DataFactory dataFactory()
    {
        return ServerConfiguration.getInstance().getDataFactory();
    }
    
    /**
     * The three variable keys are written together by setCurrentReferenceBucket; only the bucket
     * object itself is read back here.
     */
    private final static String PROP_NAMESPACE_BUCKET = "bucket";
    private final static String VAR_CURRENT_REFERENCE_BUCKET = "current.ReferenceBucket"; 
    private final static String VAR_CURRENT_REFERENCE_BUCKET_NAME = "referencebucket.name"; 
    private final static String VAR_CURRENT_REFERENCE_BUCKET_DISPLAY_NAME = "referencebucket.displayname"; 

    /**
     * Precondition: bkt must be non-null, since its name and display name are read. Each call
     * overwrites all three variables, so the last bucket set wins.
     */
    public final static void setCurrentReferenceBucket(Scope scope, ReferenceBucket bkt) {
        scope.setVariable(VAR_CURRENT_REFERENCE_BUCKET, bkt);
        scope.setVariable(VAR_CURRENT_REFERENCE_BUCKET_NAME, bkt.getName());
        scope.setVariable(VAR_CURRENT_REFERENCE_BUCKET_DISPLAY_NAME, bkt.getDisplayName());
    }

    public final static ReferenceBucket getCurrentReferenceBucket(Scope scope)
    {
        return scope.getVariable(VAR_CURRENT_REFERENCE_BUCKET, ReferenceBucket.class);
    }

    @Override
    public final boolean isTrue(Scope scope)
    {
        // Null means neither the configuration nor the attributes produced a bucket; the tag is
        // then false and the scope variables are left unchanged.
        ReferenceBucket result = getReferenceBucket(scope);
        if(result == null) {
            return false;
        } else {
            setCurrentReferenceBucket(scope, result);
            return true;
        }
    }
    
    protected ReferenceBucket getReferenceBucket(Scope scope)
    {
        // Configuration takes precedence: attributes are consulted only when the config namespace
        // yields null.
        ReferenceBucket result = getReferenceBucketFromConfig(scope);
        if(result != null) { return result; }
        else  { return getReferenceBucketFromAttributes(scope); }
    }

    /**
     * Get the ReferenceBucket, if any, specified by the &lt;bucket&gt; configuration
     * element. 
     */
    protected final ReferenceBucket getReferenceBucketFromConfig(Scope scope)
    {
        return dataFactory().createReferenceBucket(getConfiguration().getNamespace(PROP_NAMESPACE_BUCKET));       
    }
    
    /**
     * Get the ReferenceBucket, if any, specified by attributes of the tag.
     */
    protected final ReferenceBucket getReferenceBucketFromAttributes(Scope scope) {
        // A missing name attribute becomes the empty string, which is both looked up and used as
        // the name of any newly created bucket.
        String name = getAttributeValue("name", scope, "");
        ReferenceBucket bkt = dataFactory().getReferenceBucket(name);
        if (bkt != null) {
            return bkt;
        } else {
            // No existing bucket has that name, so one is built from the tag's attributes under
            // the "bucket" namespace and given the name attribute as its name.
            GetProperty gp = getAttributesAsGetProperty(this, scope).getNamespace(PROP_NAMESPACE_BUCKET);
            return dataFactory().createReferenceBucket(gp.asConfiguration().withNewName(name));
        }
    }    

    /**
     * Check if a collection contains a ReferenceBucket with the name specified
     * by this tag's name attribute
     */
    protected final ReferenceBucket getMatchingReferenceBucket(Scope scope,
            Collection<? extends ReferenceBucket> buckets)
    {
        if (buckets == null) {
            return null;
        } else {
            // Here a missing name gives null rather than "", so nothing matches. The first equal
            // name wins: with two buckets named "a", the earlier one in iteration order is
            // returned.
            String name = getAttributeValue("name", scope, null);
            if (name == null) { return null; }
            Iterator<? extends ReferenceBucket> iter = buckets.iterator();
            while (iter.hasNext()) {
                ReferenceBucket bkt = iter.next();
                if (name.equals(bkt.getName())) {
                    return bkt;
                }
            }
            return null;
        }
    }
}
