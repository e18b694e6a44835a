/*
 * Feeds the selectable form factories from the configuration manager's data factory into a
 * configured-elements loop, sorted by getSortedIterator, with no scope changes per element.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ConfiguredElements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import tsi.config.ConfigurationManager;

public final class FormFactories extends ConfiguredElements<FormFactory> {

  public FormFactories(Configuration config) {
    super(config);
  }

  @Override
  protected final Iterator<? extends FormFactory> getConfiguredElements(Scope scope) {
    // The new ArrayList copies the array, so getSortedIterator gets a resizable list separate from
    // the returned array.
    return getSortedIterator(scope, new ArrayList<>(Arrays.asList(ConfigurationManager.getDataFactory().getSelectableFormFactories())));
  }

  @Override
  protected final void modifyScope(Scope scope, FormFactory element) {
    // no-op
  }
}
