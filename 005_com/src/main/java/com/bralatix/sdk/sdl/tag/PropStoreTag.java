package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;
import java.util.HashMap;

/**
 * Abstract base class for SDL tags dealing with PropStore.
 * 
 */
public abstract class PropStoreTag
    extends BooleanScopeTag
{
	protected PropStoreTag(Configuration config)
	{
		super(config);
	}

    /**
     * Shared across all tags and threads, guarded by getProvider's lock; entries are never removed.
     */
    private static HashMap<String, PropStoreProvider> providermap = new HashMap<String, PropStoreProvider>();

    /**
     * Get a PropStoreProvider by class name. The provider is instantiated on first use
     * and cached afterwards. Classes must be specified by full package name.
     * 
     * @param classname
     *            Full name of class implementing PropStoreProvider.
     * @return Instantiated PropStoreProvider, or null.
     */
    public static final synchronized PropStoreProvider getProvider(String classname)
    {
        // A null name yields null so a missing configuration property needs no special handling by
        // callers.
        if (classname == null)
        {
            return null;
        }
        PropStoreProvider ret = providermap.get(classname);
        if (ret == null)
        {
	    try
	    {
	        // Fails if the class is missing, not a PropStoreProvider, or has no accessible no-arg
	        // constructor; all such cases return null and are not cached, so they are retried next
	        // call.
	        Class<? extends PropStoreProvider> cls = Class.forName(classname).asSubclass(PropStoreProvider.class);
	        ret = cls.newInstance();
	        providermap.put(classname, ret);
	    }
	    catch (Exception e)
	    {
	        e.printStackTrace(Debug.sdltag);
                ret = null;
	    }
        }
        return ret;
    }

    public static final String PROP_NAME_PROP_STORE_PROVIDER = "propstoreprovider";

    /**
     * Extract the name of the "propstoreprovider" property from the Configuration.
     * 
     * @param config
     * @return PropStore provider name, or null.
     */
    protected static final String getPropertyStoreFromConfiguration(Configuration config)
    {
        return config.getProperty(PROP_NAME_PROP_STORE_PROVIDER);
    }

    /**
     * Resolved lazily once per tag; a null result is not cached and is looked up again on every
     * call.
     */
    private volatile PropStoreProvider propstoreprovider_ = null;

    private PropStoreProvider propstoreprovider()
    {
        if (propstoreprovider_ == null)
        {
            propstoreprovider_ =
                getProvider(getPropertyStoreFromConfiguration(getConfiguration()));
        }

        return propstoreprovider_;
    }

    /**
     * Find and return the instantiated PropStore.
     * 
     * @param scope
     *            Scope in which to do the lookup.
     * @return PropStore or null.
     * @throws AuthenticationException
     *             If user authentication is needed.
     */
    public PropStore getPropertyStore(Scope scope)
        throws AuthenticationException
    {
        // Returns null rather than throwing when no provider can be resolved.
        return propstoreprovider() != null ? propstoreprovider()
            .getPropertyStore(this, scope) : null;
    }

    /**
     * Returns true when the configuration has a problem, after writing the message to errorStream.
     */
    @Override
    public boolean validateConfiguration(Configuration config,
        PrintWriter errorStream)
    {
        String providerName = getPropertyStoreFromConfiguration(config);
        // Also instantiates and caches the provider as a side effect.
        if (getProvider(providerName)  == null)
        {
            errorStream.println("Required "
                + PROP_NAME_PROP_STORE_PROVIDER
                + " property is missing or invalid!");
            return true;
        }
        return false;
    }
}
