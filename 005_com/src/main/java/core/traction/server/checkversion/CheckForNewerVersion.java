package core.traction.server.checkversion;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;
import java.util.Objects;

/**
 * Compares the running TeamPage version to the date of the latest published version and stores the results of that
 * comparison for later use.
 *
 */
public final class CheckForNewerVersion extends TractionView {

    /**
     * Checks for a newer version of the software.
     *
     * @throws IOException
     */
    @Override
    public final void generate() throws IOException {
        // The URL parameter wins; the view configuration value is only the fallback default, and
        // both absent means a timed check.
        if (SimpleProperties.loadBoolean(context.getUrl(), "now",
                SimpleProperties.loadBoolean(viewConfiguration(), "now", false))) {
            checkNow();
        } else {
            checkIfReady();
        }
    }

    private final void checkNow() throws IOException {
        try {
            // A forced check bypasses the one-day interval, and a license failure here propagates
            // instead of being logged.
            CheckVersionUtil.checkVersion(context);

            /* Give the caller the description of the available version, if any. */
            context.getWriter().print(Objects.toString(
                    CheckVersionUtil.getAvailableUpdateVersionDescriptionHtml(
                            context.getTodaysDate()), ""));
        } catch (AuthenticationException e) {
            e.bail(context);
        }
    }

    private final void checkIfReady() throws IOException {
        try {
            // License problems are only logged on the scheduled path so a daemon run does not fail
            // on an unlicensed server.
            CheckVersionUtil.checkVersionIfTime(context);
        } catch (AuthenticationException e) {
            e.bail(context);
        } catch (LicenseException e) {
            Debug.logWarning(Debug.daemon, e, "Skipping version update check");
        }
    }

    @Override
    public final int getVolumeIndex() {
        return 0;
    }
}
