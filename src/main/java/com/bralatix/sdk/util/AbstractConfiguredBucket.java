package com.bralatix.sdk.util;

import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

/**
 * Tells what common elements each type of configured bucket implements.
 */
public abstract class AbstractConfiguredBucket<T> extends ConfiguredElement
{
    public static final String PROP_NAME_SUPPORTS_MULTIPLE_VALUES = "supports_multiple_values";

    public AbstractConfiguredBucket(com.bralatix.sdk.Configuration config)
    {
        super(config);
    }

    /**
     * Sorts Buckets from most specific to more general. Non-bucket elements
     * are always ordered after this bucket.
     */
    @Override
    public final int compareTo(ConfiguredElement e)
    {
        if (e instanceof AbstractConfiguredBucket<?>)
        {
            // Negated so a higher specificity sorts first. For example, specificities 5 and 2
            // compare as -1, putting the 5 bucket ahead.
            return -Integer.compare(this.getSpecificity(), ((AbstractConfiguredBucket<?>)e).getSpecificity());
        }
        else
        {
            // Any non-bucket element sorts after this bucket. This compareTo is not symmetric with
            // how the other element compares back.
            return -1;
        }
    }


    public abstract String getType();
    /**
     * Decides whether the input falls into this bucket for the given context and project.
     */
    public abstract boolean matches(Context ctx, T input, Project proj);


    /**
     * The specificity of a bucket.
     * 
     * The more specific the bucket, the higher the return value.
     */
    public abstract int getSpecificity();


    /**
     * Whether this bucket may provide one of multiple possible values. This is
     * determined by the property configuration of the bucket, and defaults to
     * true:
     * 
     * bucket_name.supports_multiple_values = ...
     */
    public boolean supportsMultipleValues()
    {
        // Missing property means true, so a bucket supports multiple values unless configured
        // otherwise.
        return SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_SUPPORTS_MULTIPLE_VALUES, true);
    }


    /**
     * Does this bucket catch every user input that does not match any bucket.
     */
    public abstract boolean isCatchAll();


    /**
     * Adds bucket properties to the supplied wrapper for entry into form
     * fields.
     */
    public abstract void saveFormFieldProperties(Context ctx, GetPutProperty properties);
}
