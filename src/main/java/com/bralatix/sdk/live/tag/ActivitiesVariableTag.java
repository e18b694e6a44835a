/*
 * Takes the activities from a template variable instead of querying the registry, while keeping
 * ActivitiesTag's per-item scope handling.
 */
package com.bralatix.sdk.live.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.live.Activity;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.VariableTag;

import java.util.Iterator;

public final class ActivitiesVariableTag extends ActivitiesTag {

  public ActivitiesVariableTag(final Configuration config) {
    super(config);
  }

  @Override
  protected final Iterable<Activity> getValues(final Scope scope, final Scope localScope) {
    final Object activities = VariableTag.getVariableValue(this, scope);

    return switch (activities) {
      case null -> {
        logMissingObjectWarning(scope, new MissingObjectException("Collection/Iterator of Activity"));
        yield null;
      }
      // An Iterable is cast without checking its elements.
      case Iterable<?> collection -> (Iterable<Activity>) collection;
      // The lambda returns the same Iterator on every call, so a second traversal finds it already
      // exhausted.
      case Iterator<?> iterator -> () -> (Iterator<Activity>) iterator;
      // Any other type is logged with its class name and gives null, so the loop has nothing to
      // visit.
      default -> {
        logWarning(scope,
                    new ClassCastException(activities.getClass().getName()),
                    VariableTag.getVariableName(this) + " does not appear to be an Iterable/Iterator of Activity.");
        yield null;
      }
    };
  }
}
