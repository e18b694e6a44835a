/*
 * Opens an entry's share directory by sending the browser to it. The display gives the tool the
 * same localized label in every place and targets a new window. The handler resolves the target
 * entry, reads its share, and redirects to the share's direct URL. It turns an authentication
 * failure into a bail-out and a load failure into a MessageException. isApplicable and
 * getCandidateEntry both reject entries whose share is not valid, so the action is only offered
 * for, and only acts on, entries that have one.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Allows you to open an entry share directory
 */
public class OpenEntryShare extends AbstractSingleExistingEntryFormLauncherViewAction {

    protected class OpenEntryShareDisplay extends AbstractSingleExistingEntryFormLauncherDisplay {

        protected OpenEntryShareDisplay() {
            super();
        }

        @Override
        public String getItemDisplayName() {
            return i18n.core("action_Open_Entry_Share");
        }

        @Override
        public String getEntryDisplayName() {
            return i18n.core("action_Open_Entry_Share");
        }

        @Override
        public String getViewDisplayName() {
            return i18n.core("action_Open_Entry_Share");
        }

        @Override
        public String getToolDisplayName() {
            return i18n.core("action_Open_Entry_Share");
        }

        /**
         * "_blank" makes the form open the share in a new browser window instead of replacing the
         * current page.
         */
        @Override
        public String getFormTarget() {
            return "_blank";
        }

    }

    protected class OpenEntryShareHandler extends AbstractSingleExistingEntryHandler {

        protected OpenEntryShareHandler() {
            super();
        }

        @Override
        protected Entry getCandidateEntry() throws AuthenticationException, DocumentLoadFailedException, MessageException {
            // Any AuthenticationException or DocumentLoadFailedException from the base lookup or
            // from getShare() passes straight to the caller, as the throws clause allows.
            Entry entry = super.getCandidateEntry();
            if (entry.getShare().isValid()) {
                return entry;
            }
            // A missing share is reported as not-found and names the entry by its original id.
            throw new GenericNotFoundMessageException("No entry share folder for " + entry.getOriginalId());
        }

        @Override
        public final void execute() throws IOException {
            // get the entry share:
            final File share;
            {
                Entry entry;
                try {
                    entry = this.getTargetEntry();
                } catch (AuthenticationException e) {
                    // After bail handles the failed login, the ViewCompleteException leaves
                    // execute so the redirect below is never reached.
                    e.bail(this.context);
                    throw new ViewCompleteException();
                } catch (DocumentLoadFailedException e) {
                    // A load failure is rethrown as a MessageException carrying only its message
                    // text.
                    throw new MessageException(e.getMessage());
                }
                try {
                    share = entry.getShare();
                } catch (AuthenticationException e) {
                    e.bail(this.context);
                    throw new ViewCompleteException();
                } catch (DocumentLoadFailedException e) {
                    throw new MessageException(e.getMessage());
                }
            }
            // A null argument is passed to getDirectURL. The response is a redirect, so nothing
            // else is written to it.
            this.context.getHttpResponse().sendRedirect(share.getDirectURL(null));
        }

    }

    @Override
    public boolean validateConfiguration(Configuration configuration, PrintWriter errorStream) {
        return false;
    }

    @Override
    public ViewActionDisplay createActionDisplay() {
        return new OpenEntryShareDisplay();
    }

    @Override
    public ViewActionHandler createActionHandler() {
        return new OpenEntryShareHandler();
    }

    @Override
    protected final boolean isApplicable(Entry entry) {
        // can't open a share if one doesn't exist/can't be found.
        try {
            // An AuthenticationException is caught before the general Exception and logged only at
            // info level, since lacking read rights is expected; any other failure is logged as a
            // warning. Both cases hide the action.
            if (!entry.getShare().isValid()) {
                return false;
            }
        } catch (AuthenticationException e) {
            Debug.logInfo(Debug.action, e, "User isn't allowed to read entry share for " + entry);
            return false;
        } catch (Exception e) {
            Debug.logWarning(Debug.action, e, "Failed to load entry share for " + entry);
            return false;
        }
        return true;
    }
}
