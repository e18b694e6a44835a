/*
 * Builds admin-view URLs for a settings page scoped by its master setting type, either a project
 * or a user. Each of the three URL methods turns the context location into a URL parameter pair
 * with getKeyValuePair. It then replaces the generator through getCleanUrlGenerator when the
 * generator's current URL has a different view type, and lets the subclass wrap that result in
 * getBaseUrlGenerator. The final generator produces the view, admin-object or collection URL.
 * Subclasses supply the view type, the base generator and the popup window's name, features and
 * size.
 */
package tsi.config;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.AdminObject;
import com.bralatix.sdk.settings.AdminObjectCollection;
import com.bralatix.sdk.settings.AdminPage;
import com.bralatix.sdk.settings.SettingType;

public abstract class AdminViewPage
extends AdminPage
{
    /**
     * Immutable pair of a URL parameter name and its value; getKeyValuePair can return either part
     * as null.
     */
    protected static final class KeyValuePair
    {
        public final String key;
        public final String value;
        
        public KeyValuePair(final String key, final String value)
        {
            this.key   = key;
            this.value = value;
        }
    }
    
    /**
     * A null name returns null without calling the provider; other names are resolved by the
     * setting type provider held by SettingFactory_.
     */
    protected static final SettingType getSettingTypeFromTypeName(final String typeName)
    {
        if(typeName == null) return null;
        
        return SettingFactory_.getSettingTypeProvider().getSettingType(typeName);
    }

    /**
     * Turns the container properties into a configuration carrying the base configuration's name,
     * with baseConfig passed to withDefaults.
     */
    protected static final Configuration getEffectiveConfiguration(
        final Configuration baseConfig, final GetProperty containerProperties)
    {
        final Configuration retVal =
            containerProperties
            .asConfiguration()
            .withNewName(baseConfig.getName())
            .withDefaults(baseConfig);
        
        return retVal;
    }
    
    public AdminViewPage(final Configuration config)
    {
        super(config);
    }
    
    @Override
    public String getLocationDisplayName()
    {
        return getDisplayName();
    }
    
    @Override
    public final String getUrl(
        final Context ctx, TractionUrlGenerator urlgen, final String contextLoc)
    {
        final KeyValuePair contextElement = getKeyValuePair(ctx, contextLoc);
        
        // The clean replacement must come before getBaseUrlGenerator, so the subclass wraps the
        // replaced generator and not the original one.
        if(requiresCleanUrlGen(urlgen.getUrl(ctx))) urlgen = getCleanUrlGenerator(ctx, urlgen);
        urlgen = getBaseUrlGenerator(ctx, urlgen);
        
        return urlgen.viewAdmin(ctx, contextElement.key, contextElement.value, getViewType());
    }
    
    @Override
    public final String getUrlForAdminObject(
        final Context ctx, TractionUrlGenerator urlgen, final String contextLoc,
        final String containerAliasPrefix, final AdminObject adminObj)
    {
        final KeyValuePair contextElement = getKeyValuePair(ctx, contextLoc);
        
        // Same clean-then-base order as getUrl, so the object URL is built from the same kind of
        // generator.
        if(requiresCleanUrlGen(urlgen.getUrl(ctx))) urlgen = getCleanUrlGenerator(ctx, urlgen);
        urlgen = getBaseUrlGenerator(ctx, urlgen);
        
        return
            urlgen
            .viewAdminObject(ctx,
                contextElement.key, contextElement.value, getViewType(),
                containerAliasPrefix, adminObj.getName());
    }
    
    @Override
    public final String getUrlForAdminObjectCollection(
        final Context ctx, TractionUrlGenerator urlgen, final String contextLoc,
        final String containerAliasPrefix, final AdminObjectCollection adminObjColl)
    {
        final KeyValuePair contextElement = getKeyValuePair(ctx, contextLoc);
        
        // Same clean-then-base order as getUrl, applied to the collection URL.
        if(requiresCleanUrlGen(urlgen.getUrl(ctx))) urlgen = getCleanUrlGenerator(ctx, urlgen);
        urlgen = getBaseUrlGenerator(ctx, urlgen);
        
        return
            urlgen
            .viewAdminObjectCollection(ctx,
                contextElement.key, contextElement.value, getViewType(),
                containerAliasPrefix, adminObjColl.getName());
    }
    
    protected abstract TractionUrlGenerator getBaseUrlGenerator(Context ctx, TractionUrlGenerator urlgen);
    public abstract String getWindowName(Context ctx);
    public abstract String getWindowFeatures(Context ctx);
    public abstract int getWindowWidth(Context ctx);
    public abstract int getWindowHeight(Context ctx);
    
    protected abstract String getViewType();
    /**
     * Examples: a "project" master type with a null location gives ("proj", "*") and with "A"
     * gives ("proj", "A"). A "user" master type with no "userurlparam" setting and location "7"
     * gives ("userid", "7"); with a null location the value stays null. Any other master type
     * gives (null, null).
     */
    protected final KeyValuePair getKeyValuePair(final Context ctx, final String contextLoc)
    {
        if("project".equals(getMasterSettingType().getName()))
        {
            if(contextLoc == null)
            {
                return new KeyValuePair("proj", "*");
            }
            else
            {
                return new KeyValuePair("proj", contextLoc);
            }
        }
        else if("user".equals(getMasterSettingType().getName()))
        {
            // NOTE: the "contextLoc" is used as-is as the value of the
            // "userurlparam" parameter (default "userid")
            final String userUrlParamName =
                SimpleProperties.loadString(getConfiguration(), "userurlparam", "userid");
            
            if(contextLoc == null)
            {
                return new KeyValuePair(userUrlParamName, null);
            }
            else
            {
                return new KeyValuePair(userUrlParamName, contextLoc);
            }
        }
        else
        {
            return new KeyValuePair(null, null);
        }
    }
    
    /**
     * Returns true whenever the generator's URL type differs from this page's view type.
     * getViewType must not return null, because equals is called on it.
     */
    private final boolean requiresCleanUrlGen(final CTractionUrl url)
    {
        if(getViewType().equals(url.getType()))
        {
            return false;
        }
        else
        {
            return true;
        }
    }
}
