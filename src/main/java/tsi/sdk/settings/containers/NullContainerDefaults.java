/*
 * A final subclass of NullContainer that changes nothing; it behaves exactly like its parent.
 */
package tsi.sdk.settings.containers;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;

public final class NullContainerDefaults extends NullContainer {
  public NullContainerDefaults(Context context, Configuration config) {
    super(context, config);
  }
}
