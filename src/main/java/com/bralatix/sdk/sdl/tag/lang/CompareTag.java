package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

/**
 * Abstract class that provides a hook to implement a Comparison between two String
 * values, A and B.
 */
public abstract class CompareTag extends BooleanTag {
    /** Namespace property for compareprovider class. */
    public static final String PROP_COMPAREPROVIDER = "compareprovider";
    
    private static final String IGNORECASE = "ignorecase";
    private static final String TRIM = "trim";
    
    /**
     * Providers are cached per class name and shared across all compare tags until clearCachedData
     * is called.
     */
    private static final ConcurrentMap<String, CompareProvider> providers = new ConcurrentHashMap<>();
    private static final CompareProvider UNLOADED = new CompareProvider() {
        @Override
        public final String getA(final Tag tag, final Scope scope) {
            return "";
        }

        @Override
        public final List<Attribute> getB(final Tag tag, final Scope scope) {
            return Tag.NO_ATTRIBUTES;
        }
    };
    /**
     * Loads a provider by its public no-argument constructor. A failure is logged and yields the
     * UNLOADED sentinel, which stays cached until clearCachedData is called.
     */
    private static final Function<String, CompareProvider> COMPARE_PROVIDER_LOADER =
            providerClassName ->
            {
                try {
                    return Class.forName(providerClassName).asSubclass(CompareProvider.class)
                        .getConstructor()
                        .newInstance();
                } catch (ClassNotFoundException | InstantiationException | IllegalAccessException
                        | NoSuchMethodException | InvocationTargetException e) {
                    Debug.logError(e, "Failed to load CompareProvider " + providerClassName);
                } 
                return UNLOADED;
            };

    public static final void clearCachedData() {
        providers.clear();
    }
    
    public static final CompareProvider getOrLoadDefaultProvider() {
        return getOrLoadProvider(null);
    }
    
    /**
     * A null class name selects AttributeCompareProvider.
     */
    public static final CompareProvider getOrLoadProvider( String classname ) {
        if (classname == null) {
            classname = AttributeCompareProvider.class.getName();
        }
        final CompareProvider ret = providers.computeIfAbsent(classname, COMPARE_PROVIDER_LOADER);
        // Returns null when the provider could not be loaded.
        return ret == UNLOADED ? null : ret;
    }

    /**
     * Initializes the tag from the given configuration.
     * 
     * @param config Configuration data used to initialize the tag.
     */
    public CompareTag( final Configuration config ) {
        super( config );
    }

    /**
     * Evaluate the test function using A and B and return the result.
     * Test function is defined by derived classes.
     * 
     * @param scope the scope
     * 
     * @return true or false based on the results of the test.
     */
    @Override
    public boolean isTrue( final Scope scope ) {
        // The provider is resolved once per tag instance from the compareprovider configuration
        // property.
        final CompareProvider compare = compareprovider();
        if (compare == null) {
            return false;
        }
        String a = compare.getA(this, scope);
        List<Attribute> bAttrs = compare.getB(this, scope);
        final boolean ignoreCase = NativeTypeConversion.stringToBoolean(getAttributeValue(IGNORECASE, scope), false);
        final boolean trim = NativeTypeConversion.stringToBoolean(getAttributeValue(TRIM, scope), false);
        
        // If A is null or there are no B attributes, the result is false.
        if (a != null && bAttrs != null) {
            // A is case-folded before trimming, and each B is processed the same way so both sides
            // match.
            a = ignoreCase ? a.toLowerCase() : a;
            a = trim ? a.trim() : a;
            for (Attribute attribute : bAttrs) {
                String cur_b = attribute.eval(scope);
                // An exception while folding or testing one B value skips only that value; the
                // remaining B values are still tried.
                try {
                    cur_b = ignoreCase ? cur_b.toLowerCase() : cur_b;
                    cur_b = trim ? cur_b.trim() : cur_b;
                    if (test(a, cur_b)) {
                        return true;
                    }
                }
                catch (Exception ignored) {
                }
            }
        }
        
        return false;
    }
    
    /**
     * Returns the result of a boolean test using A and B.
     * 
     * @param a the left hand side of comparison
     * @param b the right hand side of comparison
     */
    public abstract boolean test(final String a, final String b);

    private volatile CompareProvider compareProvider;

    /**
     * Unsynchronized lazy load: concurrent callers may each look the provider up, but the shared
     * cache makes them get the same instance.
     */
    private CompareProvider compareprovider() {
        if (this.compareProvider == null) {
           this.compareProvider = getOrLoadProvider(getConfiguration().getProperty(PROP_COMPAREPROVIDER));
        }
        return this.compareProvider;
    }
}
