/*
 * Resolves a named event listener from the server notifier for the single-element base tag,
 * skipping child content when it is missing or ineligible. Otherwise, it binds the listener to a
 * scope variable and makes its display properties the current property source.
 */
package com.bralatix.sdk.config.tag;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.config.EventListener;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.PropertyProvider;

public class EventListenerTag extends ConfiguredElementTag<EventListener>
{
  public static final String ATTR_SET = "set";

  @Override
  protected EventListener getConfiguredElement(Scope scope, String name)
  {
    EventListener eventListener = ServerConfiguration.getInstance().getNotifier().getListener(name);

    if (eventListener == null)
    {
      logMissingObjectWarning(scope, new ConfigurationException("No such event listener '" + name + "'."));
      return null;
    }

    return eventListener;
  }

  @Override
  protected final String getElementTypeName()
  {
    return "event listener";
  }

  @Override
  protected void modifyScope(Scope scope, EventListener eventListener)
  {
    // The set attribute names the variable, defaulting to "listener".
    scope.setVariable(getAttributeValue(ATTR_SET, scope, "listener"), eventListener);
    PropertyProvider.setCurrentGetProperty(scope, eventListener.getDisplayProperties());
  }

  @Override
  protected final boolean isEligible(Scope scope, EventListener eventListener)
  {
    // When requireenabled is true, the listener and the server's event listener switch must both
    // be on; otherwise any found listener qualifies.
    if (requireEnabled(scope))
    {
      if (eventListener.isEnabled() && scope.getContext().getServer().eventListenersEnabled())
      {
        return true;
      }
      else
      {
        return false;
      }
    }

    return super.isEligible(scope, eventListener);
  }
}
