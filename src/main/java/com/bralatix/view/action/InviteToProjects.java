/*
 * Adds a tool entry whose visibility rests only on the invite permission. The display asks the
 * security manager whether the user may invite people, and the action supplies an
 * UnsupportedViewActionHandler instead of a handler of its own.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

/*
* This object is a small proteus widget dialog used for asking the user which
* project people should be invited to.
*/
public class InviteToProjects extends ViewAction {

    protected class InviteToProjectsDisplay extends ToolViewActionDisplay {

        public InviteToProjectsDisplay(Context context) {
            super(context);
        }

        /**
         * Returns -1 when checkInvitePeopleQ passes and 0 otherwise; no project or entry is
         * consulted.
         */
        @Override
        public final int showToolMode() {
            if (context.getSecurityManager().checkInvitePeopleQ()) {
                return -1;
            }
            else {
                return 0;
            }
        }
    }

    public InviteToProjects(Configuration config) {
        super(config);
    }

    @Override
    public ViewActionDisplay createActionDisplay(Context context) {
        return new InviteToProjectsDisplay(context);
    }

    @Override
    public ViewActionHandler createActionHandler(Context context) {
        return new UnsupportedViewActionHandler(context);
    }
    
}
