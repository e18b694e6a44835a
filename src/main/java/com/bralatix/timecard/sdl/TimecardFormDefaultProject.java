/*
 * Chooses the project a new timecard form starts with. The journal's default project is tried
 * first, then the request's only project. Each candidate is accepted only if the current user may
 * both author in it and reclassify into it; otherwise the tag gets null.
 */
package com.bralatix.timecard.sdl;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;
import com.bralatix.timecard.TimecardUtil;

public final class TimecardFormDefaultProject extends AbstractProjectTag {

    @Override
    protected final Project getProject(final Scope scope) {
        final Project ret = TimecardUtil.getDefaultProject(scope.getContext());
        if (isValid(scope.getContext(), ret)) {
            return ret;
        }
        final Project single = scope.getCurrentJournalRequest().getOnlyProject();
        if (isValid(scope.getContext(), single)) {
            return single;
        }
        return null;
    }

    private final boolean isValid(final Context context, final Project project) {
        if (project == null) {
            return false;
        }
        final TractionSecurityManager security = context.getSecurityManager();
        // Both rights are required; a project the user can author in but not reclassify into is
        // rejected.
        if (security.checkAuthorQ(project) && security.checkReclassifyQ(project)) {
            return true;
        }
        return false;
    }

    public TimecardFormDefaultProject(final Configuration config) {
        super(config);
    }

}
