/*
 * Offers an action that opens an entry's share folder, available only for an existing entry whose
 * share is valid. Every placement uses the same localized label, and the launched form targets a
 * new browser window. The handler re-checks the share when it picks its candidate entry, then
 * redirects to the share's direct URL. isApplicable and getCandidateEntry apply the same validity
 * test, so an entry that loses its share between rendering and clicking yields a not-found message
 * instead of a redirect.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

public class OpenEntryShare extends AbstractSingleExistingEntryFormLauncherViewAction
{
    public OpenEntryShare(Configuration config)
    {
        super(config);
    }

    public ViewActionDisplay createActionDisplay(Context context)
    {
        return new OpenEntryShareDisplay(context);
    }

    public ViewActionHandler createActionHandler(Context context)
    {
        return new OpenEntryShareHandler(context);
    }

    /**
     * A failure to read the share hides the action instead of propagating. A permission failure is
     * logged at info level and any other exception as a warning; both return false.
     */
    @Override
    protected final boolean isApplicable(Entry entry)
    {
        try
        {
            File share = entry.getShare();
            return share.isValid();
        }
        catch (AuthenticationException ex)
        {
            Debug.logInfo(Debug.action, ex, "User isn't allowed to read entry share for " + entry);
            return false;
        }
        catch (Exception ex)
        {
            Debug.logWarning(Debug.action, ex, "Failed to load entry share for " + entry);
            return false;
        }
    }

    protected class OpenEntryShareDisplay extends AbstractSingleExistingEntryFormLauncherDisplay
    {
        protected OpenEntryShareDisplay(Context context)
        {
            super(context);
        }

        public String getItemDisplayName()
        {
            return i18n.core("action_Open_Entry_Share");
        }

        public String getEntryDisplayName()
        {
            return i18n.core("action_Open_Entry_Share");
        }
        
        public String getViewDisplayName()
        {
            return i18n.core("action_Open_Entry_Share");
        }

        public String getToolDisplayName()
        {
            return i18n.core("action_Open_Entry_Share");
        }
        
        /**
         * "_blank" makes the launched form open in a new browser window or tab.
         */
        public String getFormTarget()
        {
            return "_blank";
        }
    }

    protected class OpenEntryShareHandler extends AbstractSingleExistingEntryRedirectHandler
    {
        public OpenEntryShareHandler(Context context)
        {
            super(context);
        }

        /**
         * Rejects the entry chosen by the superclass when its share is not valid, and puts the
         * entry's original id in the not-found message.
         */
        protected Entry getCandidateEntry() throws AuthenticationException, DocumentLoadFailedException
        {
            Entry entry = super.getCandidateEntry();
            if (!entry.getShare().isValid())
            {
                throw new GenericNotFoundMessageException("No entry share folder for " + entry.getOriginalId());
            }
            return entry;
        }
        
        /**
         * Load failures of the target entry or of its share are rethrown as MessageException with
         * the same message text. AuthenticationException passes through to the caller unchanged.
         */
        protected final String getRedirectUrl() throws AuthenticationException
        {
            Entry entry;
            try
            {
                entry = getTargetEntry();
            }
            catch (DocumentLoadFailedException ex)
            {
                throw new MessageException(ex.getMessage());
            }
            File share;
            try
            {
                share = entry.getShare();
            }
            catch (DocumentLoadFailedException ex)
            {
                throw new MessageException(ex.getMessage());
            }
            return share.getDirectURL(null);
        }
    }

}
