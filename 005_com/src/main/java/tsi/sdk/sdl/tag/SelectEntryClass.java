/*
 * HTML select tag whose options are the selectable entry classes from the global configuration
 * manager. Rendering the options is left to SelectConfiguredElement.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.html.SelectConfiguredElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tsi.config.ConfigurationManager;

public final class SelectEntryClass
extends SelectConfiguredElement<EntryClass>
{

  public SelectEntryClass(Configuration config) {
    super(config);
  }

    protected final List<EntryClass> getConfiguredElements(Scope scope) {
        // Copies the array into a new ArrayList, so each call returns a fresh modifiable list that
        // callers can change without touching the configured array.
        return new ArrayList<EntryClass>(Arrays.asList
                                         (ConfigurationManager.
                                          getEntryClasses().
                                          getSelectableEntryClasses()));
    }

}
