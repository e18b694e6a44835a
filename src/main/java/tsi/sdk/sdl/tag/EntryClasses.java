/*
 * Feeds the inherited ConfiguredElements iteration with the selectable entry classes from
 * ConfigurationManager. These are ordered by the superclass's getSortedIterator for the given
 * scope.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ConfiguredElements;

import java.util.Iterator;

import tsi.config.ConfigurationManager;

/**
 * Iterates over the selectable entry classes.
 */
public final class EntryClasses extends ConfiguredElements<EntryClass>
  {

  public EntryClasses(Configuration config) {
    super(config);
  }

  /**
   * @see com.bralatix.sdk.sdl.tag.ConfiguredElements#getConfiguredElements(Scope)
   */
  protected final Iterator<? extends EntryClass> getConfiguredElements(Scope scope)
    {
    // Sorting is left to the superclass's getSortedIterator. The per-element modifyScope hook
    // below leaves each element's scope unchanged.
    return
      getSortedIterator(scope, 
          ConfigurationManager.getEntryClasses().getSelectableEntryClasses());
    }

  /**
   * @see com.bralatix.sdk.sdl.tag.ConfiguredElements#modifyScope(com.bralatix.sdk.sdl.Scope, java.lang.Object)
   */
  protected final void modifyScope(Scope scope, EntryClass element)
    {
    }
  
 
  }
