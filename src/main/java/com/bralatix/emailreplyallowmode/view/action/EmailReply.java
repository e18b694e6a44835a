/*
 * Registers an entry-level view action that opens an email-reply window. The action creates a
 * Display, which decides visibility and labels, and a Handler, which redirects to the emailreply
 * view type. The action shows only when the SMTP server setting is non-blank and canEmailReply
 * passes. That check rejects visitors, non-authors, and missing or proxy main entries, then defers
 * to the configured allow mode.
 */
package com.bralatix.emailreplyallowmode.view.action;

import com.bralatix.emailreplyallowmode.EmailReplyAllowMode;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

public final class EmailReply extends ViewAction {
    private final class Display extends AbstractViewActionDisplay {
        protected Display(Context context) {
            super(context);
        }

        public boolean smtpAvailable() {
            // A missing or whitespace-only smtpserver setting counts as no SMTP. Because the
            // default is empty, an absent key also makes the action unavailable.
            return !"".equals(SimpleProperties.loadString(context.getServer().getSettings(),"smtpserver","").trim());
        }

        public boolean showForItems() {
            return false;
        }

        public boolean showForEntries() {
            return smtpAvailable() && canEmailReply();
        }

        public boolean showForView() {
            return false;
        }

        public int showToolMode() {
            // 1 shows the tool, 0 hides it
            return smtpAvailable() && canEmailReply() ? 1 : 0;

        }

        protected boolean canEmailReply() {
            // Visitors and users who fail the author check are refused before the main entry or
            // settings are read.
            if (context.getUser().isVisitor() || !context.getSecurityManager().checkAuthorQ(null)) {
                return false;
            } else {
                Entry main = context.getTractionView().getMainEntry();
                // A missing or proxy main entry refuses the action before the allow mode is looked
                // up.
                if(main == null || main.isProxy()) {
					return false;
				}
                // An absent setting falls back to Always. A stored value that matches no constant
                // name makes valueOf throw IllegalArgumentException.
                return EmailReplyAllowMode.valueOf(
                        SimpleProperties.loadString(context.getServer().getSettings(), "emailreply_allowmode", "Always")
                ).allowed(context);
            }
        }

        public String getItemDisplayName() {
            return null;
        }

        public String getEntryDisplayName() {
            return i18n.core("action_EmailReply_entry");
        }

        public String getViewDisplayName() {
            return i18n.core("action_EmailReply_view");
        }

        public String getToolDisplayName() {
            return i18n.core("action_EmailReply_tool");
        }

        public String getWindowUrl() {
            // Works on a copy, so the context's own URL keeps its original type.
            TractionUrl url = context.getUrl().copy();
            url.setType("emailreply");
            return url.toString();
        }

        public String getWindowFeatures() {
            return findWindowFeatures(context.getUserAgent(), "modern_email_window_features", "modern_email_window_width", "modern_email_window_height");
        }
    }

    private final class Handler extends RedirectViewActionHandler {
        private Handler(Context context) {
            super(context);
        }

        protected final String getRedirectUrl() {
            return getForwardActionToViewUrl("emailreply").toString();
        }
    }

    public EmailReply(Configuration config) {
        super(config);
    }

    /**
     * Builds a reply URL for any given target entry. It copies the supplied URL, sets the
     * emailreply type, and passes the target as the curentry parameter.
     */
    final public static String url(TractionUrl url, TractionId target) {
        TractionUrl work = url.copy();
        work.setType("emailreply");
        work.setParameter("curentry", target.toString());
        return work.toString();
    }

    final public ViewActionDisplay createActionDisplay(Context context) {
        return new Display(context);
    }

    final public ViewActionHandler createActionHandler(Context context) {
        return new Handler(context);
    }
}
