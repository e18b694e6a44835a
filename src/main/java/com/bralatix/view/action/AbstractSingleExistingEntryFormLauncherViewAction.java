package com.bralatix.view.action;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.view.ViewAction;

import java.io.IOException;

/**
 * Base class for Traction tools (Actions for Views) that edit one existing entry
 */
public abstract class AbstractSingleExistingEntryFormLauncherViewAction extends AbstractEntryFormLauncherViewAction
{
    /**
     * Base class for {@link ViewActionDisplay}s for Traction tools (Actions for Views) that edit
     * one existing entry
     */
    protected abstract class AbstractSingleExistingEntryFormLauncherDisplay extends AbstractEntryFormLauncherDisplay
    {
        /**
         * @see AbstractEntryFormLauncherDisplay#AbstractEntryFormLauncherDisplay(Context)
         */
        protected AbstractSingleExistingEntryFormLauncherDisplay(Context context)
        {
            super (context);
        }

        @Override
        public boolean showForItems()
        {
            return false;
        }

        @Override
        public boolean showForEntries()
        {
            if (hasEntry())
            {
                return true;
            }
            return false;
        }

        @Override
        public boolean showForView()
        {
            if (hasEntry())
            {
                return true;
            }
            return false;
        }

        @Override
        public int showToolMode()
        {
            if (hasEntry())
            {
                // Tool mode 1 when there is an entry to act on, 0 to hide the tool otherwise.
                return 1;
            }
            return 0;
        }

        /**
         * @return true if there is an applicable entry to act on
         */
        protected final boolean hasEntry()
        {
            if (getEntry() == null)
            {
                return false;
            }
            return true;
        }

        /**
         * @return the {@link Entry} to act on or null
         */
        protected final Entry getEntry()
        {
            Entry entry = getCandidateEntry();
            // Preview entries are never acted on, whatever isApplicable would say.
            if (entry == null || entry.isPreview())
            {
                return null;
            }
            if (isApplicable(entry))
            {
                return entry;
            }
            return null;
        }

        /**
         * @return getEntryFromScopeOrView()
         */
        protected Entry getCandidateEntry()
        {
            return getEntryFromScopeOrView();
        }
    }

    /**
     * Utility handler that looks up the potentially affected article.
     */
    protected abstract class AbstractSingleExistingEntryHandler extends ViewAction.AbstractViewActionHandler
    {
        /**
         * @see ViewAction.AbstractViewActionHandler#AbstractViewActionHandler(Context)
         */
        public AbstractSingleExistingEntryHandler(Context context)
        {
            super (context);
        }

        /**
         * @return the {@link Entry} to act on or null if none was found or it is not applicable
         * @throws AuthenticationException
         * @throws DocumentLoadFailedException
         * @throws MessageException
         */
        protected final Entry getEntry() throws AuthenticationException, DocumentLoadFailedException, MessageException
        {
            // Unlike the display, this lookup does not reject preview entries; it relies on
            // isApplicable alone.
            Entry entry = getCandidateEntry();
            if (entry == null)
            {
                return null;
            }
            if (isApplicable(entry))
            {
                return entry;
            }
            return null;
        }

        /**
         * @return The entry (if any) targeted by the url, looked up in exact mode if the url's
         *         exact property is set
         * @throws AuthenticationException
         * @throws DocumentLoadFailedException
         */
        protected Entry getCandidateEntry() throws AuthenticationException, DocumentLoadFailedException
        {
            // Exact mode is off unless the url sets the "exact" property.
            return getTargetEntry(context.getUrl().getBooleanProperty(GWT_ACTION_PROP_NAME_EDIT_EXACT, false));
        }
    }

    /**
     * {@link ViewActionHandler}s which simply try to get an entry and then redirect based on either
     * success or failure.
     */
    protected abstract class AbstractSingleExistingEntryRedirectHandler extends AbstractSingleExistingEntryHandler
    {
        /**
         * Provides the ability for this handler to have a redirect
         */
        private final RedirectViewActionHandler redirectHandler;

        /**
         * @see ViewAction.RedirectViewActionHandler
         */
        public AbstractSingleExistingEntryRedirectHandler(Context context)
        {
            super (context);

            // Redirecting is delegated to a private RedirectViewActionHandler, since this class
            // already extends the single-entry handler and cannot extend both.
            this.redirectHandler = new DelegateHandler(context);
        }

        /**
         * Provides an url redirect based on whether or not an article was obtainable
         * 
         * @return url on succesful retrieval of an entry or null if no entry could be retrieved
         * @throws AuthenticationException
         */
        protected abstract String getRedirectUrl() throws AuthenticationException;

        /**
         * @see RedirectViewActionHandler#execute()
         */
        @Override
        public final void execute() throws IOException
        {
            redirectHandler.execute();
        }

        /**
         * Simple internal {@link ViewActionHandler} delegate
         */
        private final class DelegateHandler extends RedirectViewActionHandler
        {
            /**
             * @see ViewAction.RedirectViewActionHandler#RedirectViewActionHandler(Context)
             */
            private DelegateHandler(Context context)
            {
                super (context);
            }

            /**
             * @see ViewAction.RedirectViewActionHandler#getRedirectUrl()
             */
            @Override
            protected final String getRedirectUrl() throws AuthenticationException
            {
                // Passes the call back to the outer handler's abstract getRedirectUrl so
                // subclasses give only the url.
                return AbstractSingleExistingEntryRedirectHandler.this.getRedirectUrl();
            }
        }
    }

    /**
     * @see AbstractEntryFormLauncherViewAction#AbstractEntryFormLauncherViewAction(Configuration)
     */
    public AbstractSingleExistingEntryFormLauncherViewAction(Configuration config)
    {
        super (config);
    }

    /**
     * @param entry The entry in question; not null
     * @return true if this view action should allow action on this entry
     */
    protected abstract boolean isApplicable(Entry entry);
}
