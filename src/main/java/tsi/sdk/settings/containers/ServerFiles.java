/*
 * Reuses the inherited settings editing as it is, adding only a constructor.
 */
package tsi.sdk.settings.containers;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;

public final class ServerFiles extends TractionDotProperties {

  public ServerFiles(Context context, Configuration config) {
    super(context, config);
  }

}
