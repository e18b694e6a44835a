package tsi.admin;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.config.BootstrapConfiguration;
import com.bralatix.sdk.config.i18nFactory;
import com.bralatix.sdk.props.CookiePropStore;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.util.ThreadLocalData;

import core.traction.sdk.UserContext;

import tsi.config.ConfigurationManager;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.sdk.Context_;
import tsi.sdk.props.SkinProperty;

/**
 * For properties that have their persistent record in Cookies.
 *
 */
public abstract class CookieProperties
{
    /**
     * Determines if a Traction skin (User Preference)
     * was loaded from the cookie
     *
     * @param req the request
     * @param res the response
     * @return
     *     true iff the user has set a Traction skin (User Preference)
     */
    public static final boolean isSkinFromCookie(
        TsiServletRequest req, TsiServletResponse res)
    {
        // This checks the browser's preference cookies directly, not the properties returned by
        // getProperties.
        CookiePropStore cookieprops =
            CookiePropStore.createInstanceForBrowserPreferences(req, res);
        tsi.sdk.props.SkinProperty test = new SkinProperty(1);
        test.loadInstance(
            cookieprops.getNamespace(
                "skin"));
        // a default prop is not real
        return !test.isDefault();
    }

    /**
     * Determines if a Traction locale (User Preference)
     * was loaded from the cookie
     *
     * @param req the request
     * @param res the response
     * @return
     *     true iff the user has set a the locale (User Preference)
     */
    public static final boolean isLocaleFromCookie(
        TsiServletRequest req, TsiServletResponse res)
    {
        CookiePropStore cookieprops =
            CookiePropStore.createInstanceForBrowserPreferences(req, res);
        // Only presence is tested. Any stored value, even one that is not a known locale, counts
        // as set.
        return
            SimpleProperties.loadString(
                cookieprops, "locale",
                null) != null;
    }

    /**
     * Determines if a Traction stylesheet (User Preference)
     * was loaded from the cookie
     *
     * @param req the request
     * @param res the response
     * @return
     *     true iff the user has set a Traction stylesheet (User Preference)
     */
    public static final boolean isStyleSheetFromCookie(
        TsiServletRequest req, TsiServletResponse res)
    {
        CookiePropStore cookieprops =
            CookiePropStore.createInstanceForBrowserPreferences(req, res);
        return
            SimpleProperties.loadString(
                cookieprops, "ss", null) != null;
    }

    //--------------------------------------------------------------------------
    // Abstract
    //--------------------------------------------------------------------------
    /**
     * Get the properties
     * @return
     *     the properties
     */
    public abstract GetProperty getProperties();

    /**
     * Retrieves a PropStore for the given User Context.
     *
     * @param uctx the user context for which to generate
     * @return
     *     a prop store
     * @throws AuthenticationException
     *     unable to authenticate
     */
    public abstract PropStore getPropStore(UserContext uctx)
            throws AuthenticationException;

    /**
     * Computes the Skin that the user has selected with a User Preference
     * (if they have chosen one).
     *
     * @param ctx the context to use for evaluation
     * @return the requested skin, or null if no user selection has been memorialized
     */
    public final Skin getSkinOverride(Context_ ctx)
    {
        // Only a skin marked as an override is returned here; otherwise null tells the caller to
        // use its normal selection.
        tsi.sdk.props.SkinProperty prop = getSkinProperty();
        if(prop.isOverride()) {
            return getSkin(ctx, prop);
        }
        else
        {
            return null;
        }
    }

    /**
     * Computes the Skin that the user has selected with a User Preference
     *
     * @param ctx the context to use for evaluation
     * @return
     *   the skin as selected by the User; the selection may be overridden
     *     (see {@link #hasSkinOverride})
     */
    public Skin getSkin(Context_ ctx)
    {
        return getSkin(ctx, getSkinProperty());
    }

    /**
     * @return
     *     true iff a User Preference choice of skin has been overrided
     */
    public boolean hasSkinOverride()
    {
        tsi.sdk.props.SkinProperty prop = getSkinProperty();
        return prop.isOverride();
    }

    /**
     * Computes the locale that the user has selected with a User Preference
     *
     * @return the requested locale
     */
    public final TractionLocale getLocale()
    {
        // A missing locale value is passed on as null to the factory, which decides the fallback.
        return
            getI18nFactory().getLocale(
                SimpleProperties.loadString(
                    getProperties(),
                    "locale"));
    }

    public String getVisualEffects()
    {
        return SimpleProperties.loadString(
            getProperties(),
            "visual_effects",
            "1");
    }

    /**
     * Retrieves the specified moderation mode, or
     * retrieves the default setting if the mode is unspecified.
     * @return
     *      the moderation mode
     */
    public ModerationMode getModerationMode()
    {
        // When unset, draftmode defaults to true, so draft preview is on by default.
        return ModerationMode.fromDraftPreviewModeOn(
            SimpleProperties.loadBoolean(
                getProperties(),
                "draftmode",
                true));
    }

    /**
     * Based on the user's preference, determines whether e-mail is sent using Outlook
     * @return true or false, e-mail using Outlook
     */

    public final boolean getEmailUsingOutlook()
    {
        return SimpleProperties.loadBoolean(getProperties(), "euo", false);
    }

    /**
     * Retrieves the tsi.sdk.props.SkinProperty stored in the properties
     * @return
     *     the tsi.sdk.props.SkinProperty stored in the properties
     */
    private final tsi.sdk.props.SkinProperty getSkinProperty()
    {
        // A new property is built from the "skin" namespace on each call, so it always reflects
        // the current properties.
        tsi.sdk.props.SkinProperty skinprop = new tsi.sdk.props.SkinProperty(1);
        skinprop.loadInstance(
            getProperties().getNamespace("skin"));
        return skinprop;
    }
    /**
     * Computes the skin that the user has selected
     * of the current context
     * @param ctx the context in which to resolve the skin
     * @return
     *    the skin as selected by the User
     */
    private final Skin getSkin(Context_ ctx, tsi.sdk.props.SkinProperty prop)
    {
        String skinName = prop.getSkinName();
        return
            ConfigurationManager.getNormalSkinFactory().getSkinOrDefault(
                ctx,
                skinName, prop.isOverride() ? Skin.SelectionSource.COOKIE : Skin.SelectionSource.USER_PREFERENCE);

    }
    private final i18nFactory getI18nFactory()
    {
        if(ConfigurationManager.isInitialized())
        {
            return ConfigurationManager.getI18nFactory();
        }
        else
        {
            // before the configuration is initialized, fall back to the
            // bootstrap configuration of the current thread

            BootstrapConfiguration bootstrapConfig =
                ThreadLocalData.getBootstrapConfiguration();
            if(bootstrapConfig!=null)
            {
                return bootstrapConfig.getI18nFactory();
            }
            else
            {
                // This is reached when neither the configuration nor the current thread's
                // bootstrap configuration is available. In that state no locale can be resolved,
                // so getLocale throws instead of returning null.
                throw new IllegalStateException(
                    "Cannot locate an i18nFactory from which to retrieve a locale.");
            }
        }
    }
}
