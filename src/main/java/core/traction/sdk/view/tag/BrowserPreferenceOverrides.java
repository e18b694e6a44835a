package core.traction.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.skin.Skin;

import tsi.admin.CookieProperties;
import tsi.config.ConfigurationManager;
import tsi.config.DefaultSkinChooser;
import tsi.sdk.Context_;

/**
 * Checks whether browser preferences have been overridden.
 * <p>
 * The kind of override to check is given by the "type" property.
 * <p>
 * Currently the type can be one of the following:
 * <ul>
 *  <li>cookie - true if the skin, locale or stylesheet comes from a cookie
 *  <li>useragent - selects a skin based on the user agent; always false
 *  <li>tip - true if the client settings have a protocol
 * </ul>
 */
public final class BrowserPreferenceOverrides extends BooleanTag {
  
    public static final String PROP_NAME_TYPE = "type";
    public static final String TYPE_COOKIE = "cookie";
    public static final String TYPE_USERAGENT = "useragent";
    public static final String TYPE_TIP = "tip";
  
    private final String type;

    public BrowserPreferenceOverrides(Configuration config) {
        super(config);
        type = SimpleProperties.loadString(config, PROP_NAME_TYPE);
    }

    @Override
    public final boolean isTrue(final Scope scope) {
        final Context_ ctx = (Context_)scope.getContext();
        
        // The skin-cookie check runs for every type, since both the cookie and useragent branches
        // need it.
        final boolean skinOverride = 
        CookieProperties.isSkinFromCookie(ctx.req, ctx.res);

        if (TYPE_COOKIE.equals(type)) {
            return skinOverride
                || CookieProperties.isLocaleFromCookie(ctx.req, ctx.res)
                || CookieProperties.isStyleSheetFromCookie(ctx.req, ctx.res);

        } else if (TYPE_USERAGENT.equals(type)) {
            // A skin chosen by cookie wins; the user agent may only pick a skin when no such
            // cookie is present.
            if (!skinOverride) {
                // only do anything if there isn't a skin override cookie
                final String specialUserAgentSkin = DefaultSkinChooser
                    .getSkinOverrideByUserAgent(ctx.req, ctx.res);
                
                if (specialUserAgentSkin != null) {
                    scope.setCurrentSkin(ConfigurationManager
                        .getNormalSkinFactory()
                        .getSkinOrDefault(ctx, specialUserAgentSkin, Skin.SelectionSource.USER_AGENT));
                }
            }
            
            // This type exists for its side effect on the current skin, so the condition itself is
            // always false.
            return false; 

        } else if (TYPE_TIP.equals(type)) {
            // True only when the client settings carry a protocol.
            return ctx.req.getClientSettings(ctx.res).getProtocol() != null;
        }

        // An unknown or missing type is never true.
        return false;
    }
}
