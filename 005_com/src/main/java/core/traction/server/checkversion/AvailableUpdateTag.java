package core.traction.server.checkversion;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Implements an SDL tag that tells whether an update is available.
 *
 */
public final class AvailableUpdateTag extends BooleanTag {

    /**
     * {@inheritDoc }.
     *
     * Sets up <b>description</b> scope variable with description HTML for to display for available version.
     *
     * @param scope
     * @return
     */
    @Override
    public final boolean isTrue(Scope scope) {
        // Non-admins always get false before any cached update data is read, so no description
        // leaks into their scope.
        if (!scope.getContext().getSecurityManager().checkServerAdminQ()) {
            /* Do not reveal information to non-sudoers. */
            return false;
        }

        // Null covers three cases: no cache, no usable version details, or an update the admin hid
        // or skipped.
        String descHtml = CheckVersionUtil.getAvailableUpdateVersionDescriptionHtml(scope.getContext().getTodaysDate());
        if (descHtml == null) {
            return false;
        }

        // The variable is set only on the true path, so template content guarded by this tag can
        // rely on it.
        scope.setVariable("description", descHtml);

        return true;
    }

}
