/*
 * A map-backed container whose apply step adds nothing of its own, so any effect of submitted
 * values comes only from the base container.
 */
package tsi.sdk.settings.containers;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;

public class NullContainer extends MapContainer {

  public NullContainer(Context context, Configuration config) {
    super(context, config);
  }

  /**
   * Empty on purpose: submitted results are accepted without being saved anywhere.
   */
  @Override
  public void notifyApplyChanges(GetProperty result) {
    // just fake it
  }

}
