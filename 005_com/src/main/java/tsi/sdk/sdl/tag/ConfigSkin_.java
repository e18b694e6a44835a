package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.props.tag.ConfigSkin;
import com.bralatix.sdk.view.tag.ViewSkin;
import com.bralatix.sdk.skin.Skin;

import tsi.config.AbstractSkinFactory;
import tsi.config.ConfigurationManager;

/**
 * Sets the current skin to the named skin, or to the skin of the view
 * assembly if no name is given. True if a skin was found.
 */
public final class ConfigSkin_ extends ConfigSkin
  {

  public ConfigSkin_(Configuration config) {
    super(config);
  }
  public static final String ATTR_NAME = "name";
  public static final String ATTR_TYPE = "type";
  public static final String TYPE_SKIN = "skin";
  public static final String TYPE_DIGEST = "digest";


  protected final AbstractSkinFactory getSkinFactory(Scope scope)
    {
    // Any type other than "digest", including none, uses the skin factory.
    if (TYPE_DIGEST.equals(getAttributeValue(ATTR_TYPE, scope, null)))
      return ConfigurationManager.getDigestFactory();
    return ConfigurationManager.getSkinFactory();
    }
  
  /**
   * @see com.bralatix.sdk.sdl.BooleanTag#isTrue(com.bralatix.sdk.sdl.Scope)
   */
  public boolean isTrue(Scope scope)
    {
    Skin skin = null;
    String name = getAttributeValue(ATTR_NAME, scope, null);
    // A named skin that is not found leaves the current skin unchanged and makes the tag false.
    if (name != null)
      skin = getSkinFactory(scope).getSkin(name);
    else
      skin = scope.getContext().getViewAssembly().getSkin();
    
    if (skin != null)
      ViewSkin.setCurrentSkin(scope, skin);
    
    
    return skin != null;
    }
  }
