package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.tag.ViewSkin;

import tsi.admin.CookieProperties;
import tsi.config.ConfigurationManager;
import tsi.config.SkinFactory;
import tsi.http.ClientSettings;
import tsi.sdk.Context_;

/**
 * For type="cookie" this Boolean Tag evaluates to true if any one of the
 * browser preference overrides (skin, locale, stylesheet) comes from a cookie.
 * For type="useragent" it sets the current skin to the user agent's special
 * skin, if there is one, and evaluates to false.
 * For type="tip" it evaluates to true if the client settings have a protocol.
 */
public final class BrowserPreferenceOverrides extends BooleanTag
  {

  public BrowserPreferenceOverrides(Configuration config) {
    super(config);
  }
  
  /** The name of the configuration property that selects the kind of check. */
  public static final String PROP_NAME_TYPE = "type";

  public static final String TYPE_COOKIE = "cookie";
  
  public static final String TYPE_USERAGENT = "useragent";

  public static final String TYPE_TIP = "tip";

  protected volatile String type = null;
  
  public final boolean isTrue(Scope scope)
    {
    // type is read from configuration once, on first use, then cached. An empty value matches no
    // type, so the tag is false.
    if (type == null)
      type = SimpleProperties.loadString (getConfiguration(), PROP_NAME_TYPE, "");

    Context_ ctx = (Context_)scope.getContext();
    // Read on every call, even for "tip", which does not use it.
    boolean skinOverride = CookieProperties.isSkinFromCookie(ctx.req, ctx.res );

    if (TYPE_COOKIE.equals(type))
      {
      return skinOverride
          || CookieProperties.isLocaleFromCookie(ctx.req, ctx.res)
          || CookieProperties.isStyleSheetFromCookie(ctx.req, ctx.res);
      }
    else if (TYPE_USERAGENT.equals(type))
      {
      // A skin chosen by cookie takes priority over the user agent's skin. This branch changes the
      // current skin only as a side effect; the tag itself is always false.
      if (!skinOverride)
        {
        String specialUserAgentSkin = 
          SkinFactory.getSkinOverrideByUserAgent(ctx.req, ctx.res);

        // Only switch skins when the user agent has a special one
        if (specialUserAgentSkin != null)
          ViewSkin.setCurrentSkin (scope, 
            ConfigurationManager.getSkinFactory().getSkin(specialUserAgentSkin) );
        }
      return false;      
      }
    else if (TYPE_TIP.equals(type))
      {
      ClientSettings cs = ctx.req.getClientSettings (ctx.res);
      // Assumes getClientSettings never returns null.
      return (cs.getProtocol() != null);
      }
    
    return false;
    }  
  
  
  }
