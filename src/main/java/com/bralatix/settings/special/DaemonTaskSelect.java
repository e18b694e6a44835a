/*
 * A select of configured elements whose choices are the daemons the server's daemon factory
 * returns.
 */
package com.bralatix.settings.special;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;

import java.util.Collection;

public class DaemonTaskSelect
  extends ConfiguredElementSelect<ConfiguredElement>
{
  // -------------------------------------------------------------------------
  // CONFIGURATION
  // -------------------------------------------------------------------------
  public DaemonTaskSelect(Configuration config) {
    super(config);
  }

  // -------------------------------------------------------------------------
  // BEHAVIOUR
  // -------------------------------------------------------------------------
  @Override
  protected final Collection<? extends ConfiguredElement> getElements(Context context) {
    // The context is not used; the list comes from the global ServerConfiguration, so every caller
    // sees the same daemons.
    return ServerConfiguration.getInstance().getDaemonFactory().getDaemons();
  }
}
