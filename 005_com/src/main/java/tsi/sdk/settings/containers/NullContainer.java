package tsi.sdk.settings.containers;

import com.bralatix.sdk.props.GetProperty;

/**
 * A settings container that ignores applied changes.
 */
public class NullContainer extends MapContainer {

   public NullContainer() {
      super();
   }

   /**
    * Submitted values are discarded.
    */
   @Override
   public void notifyApplyChanges(GetProperty result) {
      // NOP
   }
}
