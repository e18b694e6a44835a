package tsi.sdk.view.daemon;

import com.bralatix.sdk.view.TractionView;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.Engine;

import java.io.IOException;

import tsi.admin.BatchAccountActivityTracker;

/**
 * Daemon view that pushes queued account activity changes; it does nothing when the tracker does
 * not batch.
 */
public final class AccountActivityFlush extends TractionView {

   /**
    * Only if the tracker is a {@link BatchAccountActivityTracker}
    *
    * @return the batch tracker, or null if the tracker is of another kind
    */
   private static final BatchAccountActivityTracker tracker() {
      // Returns null rather than throwing when the tracker is not a batch tracker.
      return ObjectsUtil.castIfAssignmentCompatible(
            Engine.journal.accountActivityTracker(),
            BatchAccountActivityTracker.class);
   }

   @Override
   public final void generate() throws IOException {
      BatchAccountActivityTracker tracker = tracker();

      if( tracker != null ) {
         tracker.doQueuedChanges();
      }
   }

   @Override
   public final int getVolumeIndex() {
      return 0;
   }

}
