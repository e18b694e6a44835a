/*
 * Resolves a named daemon for the single-element base tag, which skips the child content when the
 * lookup fails or the daemon is ineligible. On success, the daemon is bound to a scope variable
 * and its display properties become the current property source.
 */
package com.bralatix.sdk.config.tag;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.config.Daemon;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.PropertyProvider;

/**
 * To obtain a Daemon and set it up for use with the proper configuration properties as well as a reference to
 * the Daemon.
 */
public class DaemonTag extends ConfiguredElementTag<Daemon>
{
  @Override
  protected Daemon getConfiguredElement(Scope scope, String name)
  {
    Daemon daemon = ServerConfiguration.getInstance()
        .getDaemonFactory()
        .getDaemon(name);

    if (daemon == null)
    {
      logMissingObjectWarning(scope, new ConfigurationException("No such daemon '" + name + "'."));
      return null;
    }

    return daemon;
  }

  @Override
  protected final String getElementTypeName()
  {
    return "daemon";
  }

  @Override
  protected void modifyScope(Scope scope, Daemon daemon)
  {
    // The set attribute chooses the variable name, defaulting to "daemon".
    scope.setVariable(getAttributeValue("set", scope, "daemon"), daemon);
    PropertyProvider.setCurrentGetProperty(scope, daemon.getDisplayProperties());
  }

  @Override
  protected final boolean isEligible(Scope scope, Daemon daemon)
  {
    // With requireenabled true, both the daemon and the server's daemon switch must be on;
    // otherwise any found daemon qualifies.
    if (requireEnabled(scope))
    {
      if (daemon.isEnabled() && scope.getContext().getServer().daemonsEnabled())
      {
        return true;
      }
      else
      {
        return false;
      }
    }

    return super.isEligible(scope, daemon);
  }
}
