/*
 * Answers an administrator's update-manager Ajax request with a JSON reply. It first checks the
 * browser id and admin rights, then dispatches on the "method" URL parameter. The request either
 * records a skip or snooze for the version date in the "date" parameter, or forces a fresh check
 * and returns notification HTML or an up-to-date message.
 */
package core.traction.server.checkversion;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.JSONUtil;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * View generates the results of Ajax calls from the update manager.
 */
public class AjaxUpdateManager extends TractionView {

    /**
     * Generates the HTTP content for this view.
     *
     * @throws IOException
     */
    @Override
    public final void generate() throws IOException {
        // This runs before the admin check, and any exception it raises is not caught here.
        context.getSecurityManager().checkBrowserIdX(context);
        try {
            context.getSecurityManager().checkServerAdminX();
        } catch (AuthenticationException e) {
            e.bail(context);
        }

        // A missing method parameter yields an empty string, which matches no case and falls to
        // the MessageException in the default branch.
        String method = SimpleProperties.loadString(context.getUrl(), "method", "");
        switch (method) {
            case "skipVersion":
                // The date is read before anything is stored, so a missing date throws first. A
                // date that differs from the latest known update is only logged by
                // CheckVersionUtil, and the reply still says success.
                CheckVersionUtil.skipAvailableUpdate(context, getVersionDateX());
                JSONUtil.printObject(context.getWriter(), Collections.singletonMap("success", "true"));
                break;
            case "remindMeLater":
                CheckVersionUtil.remindMeAvailableUpdateLater(context, getVersionDateX());
                JSONUtil.printObject(context.getWriter(), Collections.singletonMap("success", "true"));
                break;
            case "checkForUpdateNow":
                try {
                    // This ignores the last-check time, and when an update exists it clears any
                    // stored skip or snooze.
                    boolean updateAvailable = CheckVersionUtil.forceCheckForNewVersion(context);
                    Map<String, String> map = new HashMap<>();
                    map.put("updateAvailable", NativeTypeConversion.booleanToString(updateAvailable));
                    if (updateAvailable) {
                        // The HTML is rendered after the check, so it reflects the newly
                        // downloaded cache.
                        map.put("cvInnerHtml", getUpdateAvailableInfo(context));
                    } else {
                        map.put("message", "Your Traction TeamPage installation is already up to date.");
                    }
                    JSONUtil.printObject(context.getWriter(), map);
                } catch (AuthenticationException e) {
                    e.bail(context);
                }
                break;
            default:
                throw new MessageException("No such method '" + method + "'");
        }
    }

    @Override
    public final int getVolumeIndex() {
        return 0;
    }

    /**
     * A null result means the "date" parameter was absent, and that becomes an
     * IllegalArgumentException.
     */
    private final Date getVersionDateX() {
        Date versionDate = SimpleProperties.loadDate(context.getUrl(), "date", null);
        if (versionDate == null) {
            throw new IllegalArgumentException("No version date specified.");
        }
        return versionDate;
    }

    private final String getUpdateAvailableInfo(Context context) {
        return context.getSdlFactory().createSdlEvaluator(context, "com.bralatix.sdl.admin.setup#available-update-notification-inner").eval();
    }
}
