/*
 * Variant of the new-article action for timecards. Entries cannot be created from a view, and its
 * display shows the tool only to members of the timecard allowed group. The parent's tool mode is
 * kept, and the group check only ever turns it off.
 */
package com.bralatix.timecard.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.timecard.TimecardUtil;
import com.bralatix.view.action.NewArticle;

public final class NewTimecard extends NewArticle {

    @Override
    public final ViewActionDisplay createActionDisplay(final Context context) {
        return new NewTimecardDisplay(context);
    }

    public NewTimecard(final Configuration config) {
        super(config);
    }

    @Override
    protected final boolean supportsViewBasedEntryCreation() {
        return false;
    }

    private final class NewTimecardDisplay extends NewArticleDisplay {

        private NewTimecardDisplay(final Context context) {
            super(context);
        }

        @Override
        public final int showToolMode() {
            final int ret = super.showToolMode();
            // The parent's mode passes through only when it is nonzero and the user is in the
            // group, so the group lookup is skipped whenever the parent already returns zero.
            if ((ret != 0) && TimecardUtil.userIsInAllowedGroup(context)) {
                return ret;
            }
            return 0;
        }

    }

}
