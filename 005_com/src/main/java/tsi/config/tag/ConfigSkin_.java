/*
 * Template tag that yields a Skin. Without a name attribute it returns the skin already set on the
 * current view assembly. With a name it picks a skin factory from the type attribute and asks it
 * for that skin through getSkinOrDefault.
 */
package tsi.config.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.view.tag.AbstractSkinTag;

import tsi.config.AbstractSkinFactory;
import tsi.config.ConfigurationManager;

public final class ConfigSkin_ extends AbstractSkinTag {
   
   
   public static final String ATTR_NAME = "name";
   public static final String ATTR_TYPE = "type";
   
   public static final String TYPE_SKIN     = "skin";
   public static final String TYPE_DIGEST   = "digest";
   
   
   @Override
   protected final Skin getObject(Scope scope) {
      String name = getAttributeValue(ATTR_NAME, scope);
      
      if (name == null) {
         return scope.getContext().getViewAssembly().getSkin();
      }
      AbstractSkinFactory factory = getSkinFactory(scope);
      return factory.getSkinOrDefault(name);
   }
   
   
   private final AbstractSkinFactory getSkinFactory(Scope scope) {
      String type = getAttributeValue(ATTR_TYPE, scope);
      // Only the exact value "digest" selects the digest skin factory; any other type, including a
      // missing attribute, falls back to the normal skin factory.
      if (TYPE_DIGEST.equals(type)) {
         return ConfigurationManager.getDigestSkinFactory();
      }
      return ConfigurationManager.getNormalSkinFactory();
   }
}
