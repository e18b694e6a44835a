package com.bralatix.sdk.util;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

/**
 * Base class for buckets that are instantiated from configuration.
 *
 * @param <T> the type of object that the criteria are applied to
 *
 */
public abstract class AbstractConfiguredBucket<T> extends ConfiguredElement
{
	/**
	 * property name used to define whether multiple values should be allowed in a property
	 */
	public static final String PROP_NAME_SUPPORTS_MULTIPLE_VALUES = "supports_multiple_values";

	/**
	 * The configuration is passed to ConfiguredElement, and supportsMultipleValues reads its
	 * settings from there.
	 */
	public AbstractConfiguredBucket(Configuration config)
	{
		super(config);
	}

	/**
	 * A bucket is before all non-bucket elements, and within that category, is ordered by specificity.
	 *
	 * @param other another element of arbitrary type
	 */
	@Override
	public final int compareTo(final ConfiguredElement other)
	{
		int result = -1;
		// Only buckets are compared by specificity. Any non-bucket makes this return -1, which
		// places the bucket before it.
		if (other instanceof AbstractConfiguredBucket<?> otherBucket)
		{
			final int myLevel = this.getSpecificity(), otherLevel = otherBucket.getSpecificity();
			// inverted comparison because we want to sort so that
			// the bucket with the most specific match will come first
			result = -Integer.compare(myLevel, otherLevel);
		}
		return result;
	}

	/**
	 * Determines whether the specified object matches this bucket's
	 * criteria and should be added to the contents of this bucket.
	 *
	 * @param ctx an SDK context
	 * @param obj an arbitrary object to be added
	 * @param proj a reference Project
	 * @return <code>true</code> if the object should be added to this bucket
	 */
	public abstract boolean matches(final Context ctx, final T obj, final Project proj);

	/**
	 * @return the type of this bucket
	 */
	public abstract String getType();

	/**
	 * @return <code>true</code> if this bucket can contain multiple values
	 */
	public boolean supportsMultipleValues()
	{
		// Multiple values are allowed unless the configuration explicitly sets this property to
		// false.
		return SimpleProperties.loadBoolean(this.getConfiguration(), PROP_NAME_SUPPORTS_MULTIPLE_VALUES, true);
	}

	/**
	 * @return the specificity level for this element. the higher the level, the more specific it is
	 */
	public abstract int getSpecificity();

	/**
	 * @return true if this bucket is a 'catch-all'. anything that fails to match any other buckets will match
	 *         a 'catch-all' bucket - it should be sorted to the last item in a set of buckets
	 *         including the 'catch-all' bucket.
	 */
	public abstract boolean isCatchAll();

	/**
	 * Stores this bucket's form field properties into the provided properties.
	 *
	 * @param ctx an SDK context
	 * @param props the properties to write to
	 */
	public abstract void saveFormFieldProperties(final Context ctx, final GetPutProperty props);


}
