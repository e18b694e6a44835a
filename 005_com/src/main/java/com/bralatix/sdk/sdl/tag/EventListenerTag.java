package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

/**
 * Fetches the named notification listener and validates it based on
 * the optional {@code requireenabled} attribute. 
 *
 */
public class EventListenerTag extends BooleanScopeTag {
    public EventListenerTag(Configuration config) {
        super(config);
    }


  /**
   * Determines if access to the notification listener is availablie, and if so, places
   * it in the scope under the {@code set} attribute variable name.
   * @param scope the current scope 
   * @return {@code true} if access to the named listener was granted.
   */
  @Override
  public boolean isTrue(Scope scope) {
    ConfiguredElement listener = null;
    // A missing or blank name leaves the listener null, so the tag is false and nothing is set in
    // scope.
    String listenerName = getAttributeValue(ATTR_LISTENER_NAME, scope, null);
    if (listenerName != null && !"".equals(listenerName.trim())) {
      listener = scope.getContext().getNotifier().getListener(listenerName);
      if (listener != null) {
        // A listener that exists but fails the enabled check is dropped here, so the result is the
        // same as when it was not found.
        if (!validateListener(this, listener, scope)) {
          listener = null;
        }
      }
    }
    if (listener != null) {
      // Store the listener in the scope under the requested variable name.
      scope.setVariable(getAttributeValue(ATTR_SET, scope, "listener"),
      listener);
      return true;
    }
    return false;
  }

  /**
   * Validate a listener, given that we may need to enforce listener properties.
   * 
   * @param tag
   *            the tag whose attributes are consulted
   * @param listener
   *            the listener to validate
   * @param scope
   *            the current scope
   * @return true if the listener is acceptable, false otherwise
   */
  public static final boolean validateListener(Tag tag, ConfiguredElement listener, Scope scope) {
    // When requireenabled is absent or not true, every found listener passes. Otherwise the
    // listener itself and server-wide listeners must both be enabled.
    return !NativeTypeConversion.stringToBoolean(tag.getAttributeValue(EventListenerTag.ATTR_REQUIRE_ENABLED,
        scope, null), false)
        || (scope.getContext().getNotifier().isEnabled(listener.getName()) && scope.getContext().getServer()
            .eventListenersEnabled());
  }
  
  public static final String ATTR_LISTENER_NAME = "name";

  public static final String ATTR_REQUIRE_ENABLED = "requireenabled";

  public static final String ATTR_SET = "set";

}
