package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

/**
 * Base for comparison tags: the tag is true when test() holds for 'a' against at least one 'b'
 * value.
 */
public abstract class CompareTag extends BooleanTag {

    /**
     * this property defines the class to use to get the data when
     * getting the data for the provider
     */
    public static final String PROP_COMPAREPROVIDER = "compareprovider";

    /**
     * these attributs are used to modify how the comparisons are done.
     */
    private static final String IGNORECASE = "ignorecase";
    private static final String TRIM = "trim";

    /**
     * Providers are cached by class name and shared by all instances until clearCachedData() is
     * called.
     */
    private static final ConcurrentMap<String, CompareProvider> providers = new ConcurrentHashMap<>();
    private static final CompareProvider UNLOADED = new CompareProvider() {
        @Override
        public String getA(Tag tag, Scope scope) { return ""; }
        @Override
        public Attribute[] getB(Tag tag, Scope scope) { return new Attribute[0]; }     
    };

    /**
     * Builds a provider by reflection through a public no-argument constructor. On failure it logs
     * and returns the UNLOADED sentinel, which stays cached until clearCachedData() is called.
     */
    private static final Function<String,CompareProvider> COMPARE_PROVIDER_LOADER =
            (String providerClassName) -> {          
                try {
                    return Class.forName(providerClassName)
                            .asSubclass(CompareProvider.class)
                            .getConstructor()
                            .newInstance();
                    
                } catch (ClassNotFoundException | InstantiationException | IllegalAccessException
                        | NoSuchMethodException | InvocationTargetException e) {
                    Debug.logError(e, "Failed to load CompareProvider " + providerClassName);
                    return UNLOADED;
                }
            };

    /**
     * clears the cached providers
     */
    public static final void clearCachedData() {
        providers.clear();
    }

    /**
     * @return the configured default provider. If the configured provider cannot
     * be loaded, returns null
     */
    public static final CompareProvider getOrLoadDefaultProvider() {
        return getOrLoadProvider(null);
    }

    /**
     * @param classname - the name of the CompareProvider to load
     * @return the provider or null if it could not be found
     */
    public static final CompareProvider getOrLoadProvider(String classname) {
        // A null name, such as an unset compareprovider property, selects
        // AttributeCompareProvider.
        if (classname == null) {
            classname = AttributeCompareProvider.class.getName();
        }
        CompareProvider ret = providers.computeIfAbsent(classname, COMPARE_PROVIDER_LOADER);
        // Hides the UNLOADED sentinel from callers, so they get null instead of an empty provider.
        if (ret == UNLOADED) { return null; } 
        return ret;
    }
    
    /** the compare provider if findable */
    private volatile CompareProvider compareProvider = null;

    private CompareProvider compareprovider() {
        // Loaded lazily because the configuration is read at first use. A racing thread may load
        // it twice, but both get the same cached provider.
        if (compareProvider == null) {
            compareProvider = getOrLoadProvider(getConfiguration().getProperty(PROP_COMPAREPROVIDER));
        }
        return compareProvider;
    }

    @Override
    public boolean isTrue(Scope scope) {

        // get the values
        CompareProvider compare = compareprovider();
        if (compare == null) {
            return false;
        }
        String value = compare.getA(this,scope);
        Attribute[] attributes = compare.getB(this,scope);
        
        boolean ignoreCase = NativeTypeConversion.stringToBoolean(getAttributeValue(IGNORECASE, scope), false);
        boolean trim = NativeTypeConversion.stringToBoolean(getAttributeValue(TRIM, scope), false);

        // A null 'a' or null 'b' array makes the tag false with no comparison.
        if (value != null && attributes != null) {
            // set the attributes correctly
            value = ignoreCase ? value.toLowerCase() : value;
            // Lowercasing runs before trimming, and the same steps are applied to every candidate,
            // so both sides are normalized alike.
            value = trim ? value.trim() : value;

            // evaluate all the attributes to see if there is a match
            for (Attribute attribute : attributes) {
                String candidate = attribute.eval(scope);
                // Any exception from a candidate, for example a null eval result, only skips that
                // candidate; the loop goes on to the next one.
                try {
                    candidate = ignoreCase ? candidate.toLowerCase() : candidate;
                    candidate = trim ? candidate.trim() : candidate;

                    // Stops at the first match, so the 'b' values are an OR list.
                    if (test(value, candidate)) {
                        return true;
                    }
                } catch (Exception e) {
                    // the value could not be converted, failure
                }
            }
        }
        return false;
    }
    
    /**
     * @param value - 'a' in a comparison
     * @param target - 'b' in a comparison
     * @return true if the test is true, else false
     */
    public abstract boolean test(String value, String target);

}
