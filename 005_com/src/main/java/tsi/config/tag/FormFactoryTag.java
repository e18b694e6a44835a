/*
 * Tag that looks up one form factory by the form name it is given and adds nothing to the scope
 * for it.
 */
package tsi.config.tag;

import com.bralatix.sdk.config.tag.ConfiguredElementTag;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.sdl.Scope;

import tsi.config.ConfigurationManager;

public final class FormFactoryTag extends ConfiguredElementTag<FormFactory> {

   @Override
   protected final FormFactory getConfiguredElement(Scope scope, String formName) {
      return ConfigurationManager.getDataFactory().getFormFactory(formName);
   }

   @Override
   protected final void modifyScope(Scope scope, FormFactory factory) {}
}
