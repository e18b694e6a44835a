package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.util.Map;

/**
 * Provides {@link GetProperty} stores via a scope variable.
 *
 * This can be used to retrieve properties that have previously been set via {@link #setCurrentGetProperty(Scope, GetProperty)}.
 */
public final class PropertyProvider implements ConfigProvider
{

  /**
   * Default scope variable name used to store the current {@link GetProperty}.
   */
  public static final String VAR_GETPROPERTY = "current.GetProperty";

  /**
   * Associates the input <code>prop</code> with the given <code>scope</code> using <b>{@value #VAR_GETPROPERTY}</b>.
   */
  public static final void setCurrentGetProperty(final Scope scope, final GetProperty prop)
  {
    // All one-argument accessors share this variable name.
    setCurrentGetProperty(scope, prop, VAR_GETPROPERTY);
  }

  /**
   * Retrieves the {@link GetProperty} as previously set by {@link #setCurrentGetProperty(Scope, GetProperty)}.
   *
   * @param scope The current scope object for the tag.
   */
  public static final GetProperty getCurrentGetProperty(final Scope scope)
  {
    return getCurrentGetProperty(scope, VAR_GETPROPERTY);
  }

  /**
   * Associates the input <code>prop</code> with the given <code>scope</code> using <code>variableName</code>.
   *
   * @param scope The current scope object for the tag.
   * @param prop The {@link GetProperty} to store.
   * @param variableName Use a custom variable name instead of {@value #VAR_GETPROPERTY}.
   */
  public static final void setCurrentGetProperty(final Scope scope, final GetProperty prop, final String variableName)
  {
    // Stored as a plain scope variable, so a later call with the same name replaces the earlier
    // store.
    scope.setVariable(variableName, prop);
  }

  /**
   * Retrieves the {@link GetProperty} as previously set by {@link #setCurrentGetProperty(Scope, GetProperty, String)} with the given <code>name</code>.
   *
   * @param current The current scope object for the tag.
   * @param name The name of the variable which has been used with {@link #setCurrentGetProperty(Scope, GetProperty, String)}.
   */
  public static final GetProperty getCurrentGetProperty(final Scope current, final String name)
  {
    // Typed lookup: a variable that holds a Map is not turned into a store here, unlike
    // getFromVariable.
    return current.getVariable(name, GetProperty.class);
  }

  /**
   * Returns a {@link GetProperty} from the given variable.
   *
   * If the variable holds a {@link GetProperty} it is returned as is; if it holds a {@link Map}, a read-only store is created from it.
   *
   * @param current The scope to fetch the variable from.
   * @param variable the variable name to retrieve.
   * @return a {@link GetProperty} instance, or <code>null</code> if the variable holds neither.
   */
  public static final GetProperty getFromVariable(final Scope current, final String variable)
  {
    // A Map is wrapped in a read-only store each time this is called; no wrapper is cached.
    final Object prop = current.getVariable(variable);
    if (prop instanceof GetProperty)
      return (GetProperty) prop;
    else if (prop instanceof Map)
      return MapPropertyStore.fromUnknownMap(variable, (Map<?, ?>) prop).toReadOnly();
    else
      return null;
  }

  /**
   * Retrieve the {@link GetProperty} configuration via the variable name given by the tag, defaulting to {@value #VAR_GETPROPERTY}.
   */
  @Override
  public final GetProperty getConfig(final Tag caller, final Scope current)
  {
    // Uses the variable name given on the calling tag, so that tag chooses which store is read.
    return getCurrentGetProperty(current, VariableTag.getVariableName(caller, VAR_GETPROPERTY));
  }
}
