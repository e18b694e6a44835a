/*
 * Defines an entry-level view action that opens a separate visibility window for the current URL.
 * It is shown only when the user passes the address-book access check. The display half decides
 * when the action appears and builds the window URL and window features. The handler half answers
 * a submitted action by redirecting to the view with the "visibility" type. Both halves are built
 * per request from the given Context.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

public class Visibility extends ViewAction {
    public Visibility(Configuration config) {
        super(config);
    }

    public ViewActionDisplay createActionDisplay(Context context) {
        return new VisibilityDisplay(context);
    }

    public ViewActionHandler createActionHandler(Context context) {
        return new VisibilityHandler(context);
    }

    private final class VisibilityDisplay extends AbstractViewActionDisplay {
        public VisibilityDisplay(Context context) {
            super(context);
        }

        /**
         * Both showToolMode and showForEntries use this one access check, so the tool and the
         * entry listing agree.
         */
        private final boolean canSeeVisibility() {
            return context.getSecurityManager().checkAccessAddressBookQ();
        }

        /**
         * Returns -1 only when the view has a main entry and the access check passes, otherwise 0.
         * Because && binds tighter than ?:, the whole condition picks the value.
         */
        public int showToolMode() {
            return ((context.getTractionView().getMainEntry() != null) //
                    && canSeeVisibility() ? -1 //
                            : 0);
        }

        public String getToolDisplayName() {
            return i18n.core("action_Visibility_tool");
        }

        public boolean showForItems() {
            return false;
        }

        public boolean showForEntries() {
            return canSeeVisibility();
        }

        public boolean showForView() {
            return false;
        }

        public String getItemDisplayName() {
            return null;
        }

        public String getEntryDisplayName() {
            return i18n.core("action_Visibility_entry");
        }

        public String getViewDisplayName() {
            return null;
        }

        /**
         * Sets the type to "visibility" on the result of copy() and keeps the rest of the current
         * URL, so the window shows the same location under the visibility type.
         */
        public String getWindowUrl() {
            TractionUrl url = context.getUrl().copy();
            url.setType("visibility");
            return url.toString();
        }

        /**
         * The features come from findWindowFeatures, which is given the user agent plus the
         * setting keys for features, width and height.
         */
        public String getWindowFeatures() {
            return ViewActionDisplay.findWindowFeatures(context.getUserAgent(), "visibility_window_features",
                    "visibility_window_width", "visibility_window_height");
        }
    }

    private final class VisibilityHandler extends RedirectViewActionHandler {
        public VisibilityHandler(Context context) {
            super(context);
        }

        /**
         * Redirects through getForwardActionToViewUrl with "visibility", the same type that
         * getWindowUrl sets.
         */
        protected final String getRedirectUrl() {
            return getForwardActionToViewUrl("visibility").toString();
        }
    }
}
