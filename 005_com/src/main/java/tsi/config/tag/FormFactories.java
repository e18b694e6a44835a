/*
 * Tag that iterates over the data factory's selectable form factories, ordered by getSorted for
 * the current scope, and leaves the scope unchanged for each element.
 */
package tsi.config.tag;

import com.bralatix.sdk.config.tag.ConfiguredElementsTag;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.sdl.Scope;

import tsi.config.ConfigurationManager;

public final class FormFactories extends ConfiguredElementsTag<FormFactory> {

   
   @Override
   protected final Iterable<? extends FormFactory> getValues(Scope scope, Scope localScope) {
      return getSorted(scope, ConfigurationManager.getDataFactory().getSelectableFormFactories());
   }
   
   
   @Override
   protected final void modifyScopeForElement(Scope scope, FormFactory factory) {}
}
