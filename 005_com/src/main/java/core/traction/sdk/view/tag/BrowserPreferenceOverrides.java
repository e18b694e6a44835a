package core.traction.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.skin.Skin;

import tsi.admin.CookieProperties;
import tsi.config.ConfigurationManager;
import tsi.config.NormalSkinFactory;
import tsi.sdk.Context_;

/**
 * Checks browser-side preference overrides, depending on the configured type: whether any of the skin, locale or
 * stylesheet preferences comes from a cookie, whether the client settings name a protocol, or (as a side effect only)
 * applies a skin chosen by the user agent.
 */
public final class BrowserPreferenceOverrides extends BooleanTag {
    /** Name of the configuration property holding the type of check. **/
    public static final String PROP_NAME_TYPE = "type";


    /** True if the skin, locale or stylesheet preference is taken from a cookie.
     **/
    public static final String TYPE_COOKIE = "cookie";

    /**
     * Applies the skin requested via the HTTP User Agent, unless the skin comes from a cookie. Always false.
     */
    public static final String TYPE_USERAGENT = "useragent";

    /** True if the client settings of the request name a protocol. */
    public static final String TYPE_TIP = "tip";


    /**
     * The configured type of check.
     */
    private volatile String type;

    // ========================= ORDINARY METHODS =========================

    /**
     * @see com.bralatix.sdk.Configurable#setConfiguration(com.bralatix.sdk.Configuration)
     * @see #PROP_NAME_TYPE
     */
    @Override
    public final void setConfiguration(Configuration config) {
        super.setConfiguration(config);

        // Reloaded on every configuration; an unknown or missing type makes isTrue return false.
        this.type = SimpleProperties.loadString(config, PROP_NAME_TYPE);
    }

    @Override
    public final boolean isTrue(Scope scope) {
        Context_ ctx = (Context_) scope.getContext();

        // The skin cookie is read before the type is tested, because both the cookie and the
        // useragent branches need it.
        final boolean skinOverride = CookieProperties.isSkinFromCookie(ctx.req, ctx.res);

        if (TYPE_COOKIE.equals(type)) {
            return skinOverride || CookieProperties.isLocaleFromCookie(ctx.req, ctx.res) || CookieProperties.isStyleSheetFromCookie(ctx.req,
                    ctx.res);
        }
        else if (TYPE_USERAGENT.equals(type)) {
            // A skin chosen by cookie takes precedence, so the user agent skin is applied only
            // when no cookie set one.
            if (!skinOverride) {
                String specialUserAgentSkin = NormalSkinFactory.getSkinOverrideByUserAgent(ctx.req, ctx.res);
                if (specialUserAgentSkin != null) {
                    // An unknown skin name falls back to the default skin instead of leaving the
                    // scope without one.
                    scope.setCurrent(Skin.class, ConfigurationManager.getNormalSkinFactory().getSkinOrDefault(specialUserAgentSkin));
                }
            }
            // The useragent type exists only for its side effect on the current skin, so the tag
            // is never true.
            return false;
        }
        else if (TYPE_TIP.equals(type)) {
            return ctx.req.getClientSettings(ctx.res).getProtocol() != null;
        }
        else {
            return false;
        }
    }
}
