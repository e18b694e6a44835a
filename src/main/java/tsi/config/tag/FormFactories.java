/*
 * Config tag that iterates over the data factory's selectable form factories in sorted order and
 * adds nothing to the scope for each one.
 */
package tsi.config.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.config.tag.ConfiguredElementsTag;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.sdl.Scope;

import tsi.config.ConfigurationManager;

public final class FormFactories extends ConfiguredElementsTag<FormFactory>  {

    
    public FormFactories(Configuration config) {
        super(config);
    }

    @Override
    protected final Iterable<? extends FormFactory> getValues(Scope scope, Scope localScope) {
        return getSorted(scope, ConfigurationManager.getDataFactory().getSelectableFormFactories());
    }

    /**
     * Left empty, so iterating a form factory leaves the scope unchanged.
     */
    @Override
    protected final void modifyScopeForElement(Scope scope, FormFactory element) {
    }
    

}
