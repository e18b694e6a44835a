/*
 * Reads a browser's preference settings (skin, locale, style sheet, mail-with-Outlook flag, visual
 * effects, draft mode) from a property source that each subclass supplies through getProperties.
 * The static checks build a cookie-backed store from the request and response and report only
 * whether a preference is present there at all. The instance getters read named keys and apply
 * their own defaults: Outlook off, visual effects "1", draft mode on. Locale lookup gets its
 * factory from the configuration manager, or before that is ready, from the thread's bootstrap
 * configuration.
 */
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
import tsi.sdk.props.SkinProperty;

public abstract class CookieProperties
{
	public static final boolean isSkinFromCookie(TsiServletRequest req, TsiServletResponse res)
	{
		final CookiePropStore cookieprops = CookiePropStore.createInstanceForBrowserPreferences(req,res);
		// A preference counts as coming from the cookie only when the loaded skin property is not
		// in its default state.
		final SkinProperty test = new SkinProperty(1);
		test.loadInstance(cookieprops.getNamespace("skin"));
		return !test.isDefault();
	}
	
	public static final boolean isLocaleFromCookie(TsiServletRequest req, TsiServletResponse res)
	{
		final CookiePropStore cookieprops = CookiePropStore.createInstanceForBrowserPreferences(req,res);		
		// A null default lets an absent "locale" key show up as null, so any stored value, even
		// empty, counts as set.
		return SimpleProperties.loadString(cookieprops, "locale", null) != null;
	}	
	
	public static final boolean isStyleSheetFromCookie(TsiServletRequest req, TsiServletResponse res)
	{
		final CookiePropStore cookieprops = CookiePropStore.createInstanceForBrowserPreferences(req,res);		
		return SimpleProperties.loadString(cookieprops, "ss", null) != null;
	}

	public abstract GetProperty getProperties();			
	public abstract PropStore getPropStore(UserContext undestroyedContext) throws AuthenticationException;

	public final boolean getEmailUsingOutlook()
	{
		return SimpleProperties.loadBoolean(getProperties(), "euo", false);
	}

	public com.bralatix.sdk.skin.Skin getSkin()
	{		
        // The selected name drives both the factory lookup and the "skins"/name namespace whose
        // settings are loaded into the returned skin, so a name the factory does not know still
        // loads settings stored under that name.
        String curskin = getSkinProperty().getSelected();
        final com.bralatix.sdk.skin.Skin skin = ConfigurationManager.getNormalSkinFactory().getSkinOrDefault(curskin);
        skin.loadInstance(getProperties().getNamespace("skins").getNamespace(curskin));					
        return skin;
	}
	
	private final SkinProperty getSkinProperty()
	{
		// A fresh SkinProperty is built from the "skin" namespace on each call, so getSkin and
		// isSkinOverride share no cached state.
		final SkinProperty skinprop = new SkinProperty(1);
		skinprop.loadInstance(getProperties().getNamespace("skin"));
		return skinprop;
	}

	public boolean isSkinOverride()
	{
		return getSkinProperty().isOverride();
	}
	
	public final TractionLocale getLocale()
	{
		// When no locale is stored, null is handed to the factory's getLocale.
		final String locale = SimpleProperties.loadString(getProperties(), "locale", null);
		return getI18nFactory().getLocale(locale);		
	}
	
    private final i18nFactory getI18nFactory()
    {
        // Before the configuration manager is initialized the factory comes from the bootstrap
        // configuration in ThreadLocalData; with neither available, every locale lookup fails with
        // IllegalStateException.
        if(ConfigurationManager.isInitialized())
        {
            return ConfigurationManager.getI18nFactory();
        }
        else
        {
            final BootstrapConfiguration bootstrapConfig = ThreadLocalData.getBootstrapConfiguration();
            if (bootstrapConfig != null)
            {
                return bootstrapConfig.getI18nFactory();
            }
            else
            {
                throw new IllegalStateException(
                        "Cannot locate an i18nFactory from which to retrieve a locale."
                );
            }
        }
    }

	public String getVisualEffects()
	{
		return SimpleProperties.loadString(getProperties(), "visual_effects", "1");
	}
	
	// draftmode
	
	public ModerationMode getModerationMode()
	{
		// Draft mode is taken as on when the key is absent, and the flag is turned into a
		// ModerationMode.
		return (ModerationMode.fromDraftPreviewModeOn(SimpleProperties.loadBoolean(getProperties(), "draftmode", true)));
	}	
}
