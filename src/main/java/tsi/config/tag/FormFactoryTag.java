/*
 * Config tag that looks up one form factory by form name from the data factory and adds nothing to
 * the scope.
 */
package tsi.config.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.config.tag.ConfiguredElementTag;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.sdl.Scope;

import tsi.config.ConfigurationManager;

public final class FormFactoryTag extends ConfiguredElementTag<FormFactory>  {

    
    public FormFactoryTag(Configuration config) {
        super(config);
    }


    /**
     * The form name goes unchanged to the data factory lookup, and its result becomes the tag's
     * element.
     */
    @Override
    protected final FormFactory getConfiguredElement(Scope scope, String formName) {
        return ConfigurationManager.getDataFactory().getFormFactory(formName);
    }


    @Override
    protected final void modifyScope(Scope scope, FormFactory element) {
    }
    

}
