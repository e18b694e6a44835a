/*
 * Daemon view that removes temporary user profiles older than a maximum age: it reads the age from
 * the view assembly's max_age setting, logs it as a readable duration, and passes it with today's
 * date to the user manager's clean-up.
 */
package tsi.sdk.view.daemon;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.Engine;

import java.io.IOException;

public class CleanUpTempProfiles extends TractionView {

    /**
     * The max age for a guest profile (in milliseconds).
     * The smallest relevant measurement of time is a day, so use something like this:
     * 86400000 * {number of days)
     */
    public static final String MAX_TEMP_PROFILE_AGE_PROP_NAME = "max_age";
    /**
     * Fourteen days: 14 × 86400000 ms = 1,209,600,000 ms, used when max_age is not configured.
     */
    public static final long DEFAULT_MAX_TEMP_PROFILE_AGE = 14l * 86400000l;
    
    public CleanUpTempProfiles(ViewAssembly assembly) {
        super(assembly);
    }

    @Override
    public void generate() throws IOException {
        long maxAge = getMaxTempProfileAge();
        Debug.daemon.println("Going to delete temp files older than ", DurationFormats.getFormattedDuration(maxAge));
        Engine.admin.getUserManager().cleanUpTemporaryUserProfiles(context.getTodaysDate(), maxAge);
    }
    
    /**
     * Subclasses may override this; generate treats whatever it returns as milliseconds.
     */
    protected long getMaxTempProfileAge() {
        return SimpleProperties.loadLong(context.getViewAssembly().getConfiguration(),
                MAX_TEMP_PROFILE_AGE_PROP_NAME,
                DEFAULT_MAX_TEMP_PROFILE_AGE);
    }

    @Override
    public int getVolumeIndex() {
        return 0;
    }
}
