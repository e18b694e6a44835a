package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.HashMap;

/**
 * An abstract Tag that lets you write comparison functions
 * 
 * @see CompareProvider
 *
 */
public abstract class CompareTag extends BooleanTag
{
	protected CompareTag(Configuration config)
	{
		super(config);
	}


	/**
	 * Refer to this class in function tags
	 */
	public static final String PROP_COMPAREPROVIDER = "compareprovider";	

	// attributes we look for
	private static final String IGNORECASE = "ignorecase";
	/**
	 * Both flags apply to the actual value and to each expected value before test is called.
	 */
	private static final String TRIM = "trim";	

	// lazily looked up provider
	private volatile CompareProvider compareprovider_ = null;

	/**
	 * Caches the found compare provider or return the cached copy
	 */
	private CompareProvider compareprovider()
	{
		// Two threads may both find null and look the provider up twice; getProvider returns the
		// same map entry either way.
		if(compareprovider_==null)
		{
			// A null property falls back to the default provider; a class that cannot be loaded
			// caches nothing and is retried next call.
			compareprovider_ = getProvider(getConfiguration().getProperty(PROP_COMPAREPROVIDER));		
		}

		return compareprovider_;		
	}
	
	/**
	 * Evalutes the compare attributes (provider and per-item attributes) and then calls back
	 * to the provider to do the actual work.
	 */
	@Override
	public boolean isTrue(Scope scope)
	{
		// get the provider to get the a side of the list
		CompareProvider compare = compareprovider();
		// A null provider makes this throw; no fallback is taken here.
		String actual = compare.getA(this, scope);
		Attribute[] expectedAttrs = compare.getB(this, scope);		
		
		// Missing or unparseable attributes count as false.
		boolean ignoreCase = NativeTypeConversion.stringToBoolean(getAttributeValue(IGNORECASE, scope), false);
		boolean trim = NativeTypeConversion.stringToBoolean(getAttributeValue(TRIM, scope), false);
		
		// now we compare them
		if(actual!=null && expectedAttrs!=null)
		{
			// pre-apply any modifications to the actual value
			actual = ignoreCase ? actual.toLowerCase():actual; 
			// Lower-casing runs before trimming for both sides.
			actual = trim ? actual.trim():actual;
			
			// loop across the values we're checking against
			for(int i=0; i<expectedAttrs.length; i++)
			{
				// do a compare against each value until we find one that works
				String expectedValue = expectedAttrs[i].eval(scope);
				// An exception from one expected value, e.g. a null evaluation, only skips that
				// value and the loop moves on.
				try {
					// now apply any modifications to the expected value
					expectedValue = ignoreCase ? expectedValue.toLowerCase():expectedValue; 
					expectedValue = trim ? expectedValue.trim():expectedValue;					
					
					if(test(actual,expectedValue))
					{
						// Any one matching expected value is enough (logical OR); order only
						// affects which test runs first.
						return true;
					}	
				} catch(Exception e) {
					// a failing comparison counts as no match
				}
			}
		}
		// Also reached when either side is null or there are no expected values.
		return false;
	}

	/**
	 * Do the actual comparison and report back
	 * 
	 * @param a "a" side of comparison
	 * @param b "b" side of comparison
	 * @return boolean result
	 */
	public abstract boolean test(String a, String b);
	
	// static for the life of the sdk, since the providers contain no
	// state.
	private static HashMap<String,CompareProvider> providermap = new HashMap<String,CompareProvider>();

	/** return the appropriate provider instance, defaults to the AttributeCompareProvider */
	public static final synchronized CompareProvider getProvider(String classname)
	{
		// Null selects the default provider class.
		if(classname==null)
		{
			classname = "com.bralatix.sdk.sdl.tag.AttributeCompareProvider";
		}
		// The map is shared across all tags; access is serialised by this synchronized method.
		CompareProvider ret = providermap.get(classname);

		if(ret==null)
		{
			try
			{
				// Fails if the class is missing or does not implement CompareProvider; both end in
				// a null return.
				Class<? extends CompareProvider> cls = Class.forName(classname).asSubclass(CompareProvider.class);

				ret = cls.newInstance();
				providermap.put(classname, ret);
			}
			catch(Exception e)
			{
				// Failures are not cached, so a bad class name is retried on every call.
				ret = null;
			}
		}

		return ret;
	}	
	
}
