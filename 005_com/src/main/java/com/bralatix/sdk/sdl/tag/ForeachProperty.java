/*
 * Runs the ForeachKey loop over the keys of a property set supplied by a provider named in the
 * tag's configprovider property, resolved on each use. get asks that provider for the property set
 * for this tag and scope. When one comes back, get records it in the scope as the current property
 * source before ForeachKey builds the sorted key list. validateConfiguration returns true, with a
 * message, when the property is missing, names no provider, or names one that is not a
 * ConfigProvider2.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

public class ForeachProperty extends ForeachKey
{
	public ForeachProperty(Configuration config)
	{
		super(config);
	}
   
    @Override
    protected Object getVariable(final Scope scope)
    {
	return get(scope);
    }
    
    private final ConfigProvider2 configProvider()
    {
	return ConfigTag.getProvider2(
		getConfiguration().getProperty("configprovider"));
    }
    
    public GetProperty2 get(final Scope scope)
    {
	if (configProvider() == null)
	{
	    return null;
	}
	GetProperty2 ret =
	    configProvider().getConfig2(this, scope);
	if ( ret == null)
	{
	    return null;
	}
	else
	{
	    // Set before iteration starts, so the loop body can read properties through the current
	    // property source.
	    PropertyProvider.setCurrentGetProperty(scope, ret);
	    return ret;
	}
    }

    @Override
    public boolean validateConfiguration(final Configuration config,
                                         final PrintWriter errorStream)
    {
        String classname = ConfigTag.getProviderClassName(config);
        if (classname == null)
        {
            errorStream.println("Required configprovider property is missing.");
            return true;
        }
        // else
        ConfigProvider provider = ConfigTag.getProvider(classname);
        if (provider == null)
        {
            errorStream.println("Required configprovider property is invalid.");
            return true;
        }
        // else
        if ( !ConfigProvider2.class.isAssignableFrom(provider.getClass()) )
        {
            errorStream.println("Required configprovider property is invalid.");
            return true;
        }
        return false;
    }
}
