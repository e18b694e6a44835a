/*
 * Picks the skin a config tag renders with: without a name attribute it returns the view
 * assembly's current skin, otherwise it looks the named skin up in the digest or the normal skin
 * factory, chosen by the type attribute.
 */
package tsi.config.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.tag.ConfigSkin;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.skin.Skin;

import tsi.config.AbstractSkinFactory;
import tsi.config.ConfigurationManager;

public final class ConfigSkin_ extends ConfigSkin {

    
    public static final String ATTR_NAME = "name";
    public static final String ATTR_TYPE = "type";

    public static final String TYPE_SKIN = "skin";
    public static final String TYPE_DIGEST = "digest";
    
    public ConfigSkin_(Configuration config) {
        super(config);
    }


    @Override
    protected final Skin getSkin(Scope scope) {
        String name = getAttributeValue(ATTR_NAME, scope);
        if (name == null) {
            return scope.getContext().getViewAssembly().getSkin();
        }
        else {
            return getSkinFactory(scope).getSkinOrDefault(scope.getContext(), name);
        }
    }
    
    /**
     * Only the exact value "digest" selects the digest factory; a missing type, "skin" or any
     * other value falls through to the normal factory.
     */
    private final AbstractSkinFactory getSkinFactory(Scope scope) {
        if (TYPE_DIGEST.equals(getAttributeValue(ATTR_TYPE, scope))) {
            return ConfigurationManager.getDigestSkinFactory();
        }
        return ConfigurationManager.getNormalSkinFactory();
    }


}
