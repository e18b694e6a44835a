/*
 * HTML select tag that lists the selectable form factories of the configured data factory.
 * Rendering the options is handled by SelectConfiguredElement.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.html.SelectConfiguredElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tsi.config.ConfigurationManager;

public final class SelectFormFactory
    extends SelectConfiguredElement<FormFactory>
{

  public SelectFormFactory(Configuration config) {
    super(config);
  }

    protected final List<FormFactory> getConfiguredElements(Scope scope) {
        // Each call copies the array into a new modifiable ArrayList, so changes to that list do
        // not reach the configured array.
        return
            new ArrayList<FormFactory>(Arrays.asList(ConfigurationManager.getDataFactory().getSelectableFormFactories()));
    }

}
