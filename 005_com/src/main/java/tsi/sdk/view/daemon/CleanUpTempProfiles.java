package tsi.sdk.view.daemon;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;

import core.traction.Engine;

import java.io.IOException;

public class CleanUpTempProfiles extends TractionView {
   
   public static final String MAX_TEMP_PROFILE_AGE_PROP_NAME = "max_age";
   
   /**
    * Defaults to 14 days.
    */
   public static final long DEFAULT_MAX_TEMP_PROFILE_AGE = 1000l * 60l * 60l * 24l * 14l;

   @Override
   public void generate() throws IOException {
      long maxAge = getMaxTempProfileAge();
      // The message says temp files, but the call below cleans up temporary user profiles.
      Debug.daemon.println("Going to delete temp files older than ", DurationFormats.getFormattedDuration(maxAge));
      // The age is measured back from the context's date, not from the system clock.
      Engine.admin.getUserManager().cleanUpTemporaryUserProfiles(context.getTodaysDate(), maxAge);
   }
   
   /**
    * Return the max age of a temporary profile before it needs to be permanently deleted.  This value should be returned in ms.
    */
   protected long getMaxTempProfileAge() {
      // Read from the view assembly's configuration in milliseconds, so max_age=86400000 means one
      // day.
      return SimpleProperties.loadLong(context.getViewAssembly().getConfiguration(), MAX_TEMP_PROFILE_AGE_PROP_NAME, DEFAULT_MAX_TEMP_PROFILE_AGE);
   }

   @Override
   public int getVolumeIndex() {
      return 0;
   }
}
