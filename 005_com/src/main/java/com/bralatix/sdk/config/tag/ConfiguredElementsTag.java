package com.bralatix.sdk.config.tag;

import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.PropertyProvider;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;

import java.util.Collections;
import java.util.List;

/**
 * Base class for tags that provide access to ConfiguredElement looping. Provides support for setting the current
 * ConfiguredElement in the scope as well as initializing the scope with the element's configuration.
 */
public abstract class ConfiguredElementsTag<C extends ConfiguredElement> extends SimpleIteratorLoopTag<C>
{
  public static final String ATTR_SORT = "sort";

  public static final void setCurrentConfiguredElement(Scope scope, ConfiguredElement configuredElement)
  {
    scope.setCurrent(ConfiguredElement.class, configuredElement);
    // Makes the element's configuration the property source for child tags, replacing any set by
    // an enclosing tag.
    PropertyProvider.setCurrentGetProperty(scope, configuredElement.getConfiguration());
  }
  public static final ConfiguredElement getCurrentConfiguredElement(Scope scope)
  {
    return scope.getCurrent(ConfiguredElement.class);
  }

  @Override
  protected final void modifyScope(Scope scope, Iterable<? extends C> values, C value, int loops)
  {
    setCurrentConfiguredElement(scope, value);

    modifyScopeForElement(scope, value);
  }

  @Override
  protected abstract Iterable<? extends C> getValues(Scope scope, Scope parentScope);

  /**
   * Modify the current scope prior to rendering this tag's child tag contents.
   * @param scope the current scope
   * @param configuredElement the current ConfiguredElement
   */
  protected abstract void modifyScopeForElement(Scope scope, C configuredElement);

  /**
   * Determine the default value for the sort attribute, which may be used to override the default behavior. Default
   * is true, but may be overridden by a subclass.
   */
  protected boolean getSortByDefault(Scope scope)
  {
    return true;
  }

  protected final boolean shouldSort(Scope scope)
  {
    // An absent sort attribute falls back to getSortByDefault, which subclasses may change.
    return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_SORT, scope, null), getSortByDefault(scope));
  }

  /**
   * If shouldSort returns true, sort the given list of configured elements.
   * @param scope the current scope
   * @param entryClasses the unsorted list of elements
   * @return the given list, sorted if requested.
   */
  protected final Iterable<? extends C> getSorted(Scope scope, List<C> entryClasses)
  {
    if (shouldSort(scope))
    {
      // Sorts the passed list in place using the elements' natural ordering, so the caller's list
      // is changed.
      Collections.sort(entryClasses);
    }

    return entryClasses;
  }
}
