package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.view.ViewActionDisplay;

/**
 * Base class for Traction tools (actions for Views) that create or update an
 * entry.
 */
public abstract class AbstractCreateOrUpdateEntryFormLauncherViewAction extends AbstractEntryFormLauncherViewAction
{
    /**
     * Base class for {@link ViewActionDisplay}s for Traction tools (actions for
     * Views) that create or update an entry.
     */
    protected abstract class CreateOrUpdateEntryFormLauncherDisplay extends AbstractEntryFormLauncherDisplay
    {
        /**
         * @see AbstractFormLauncherDisplay#AbstractFormLauncherDisplay(Context)
         */
        protected CreateOrUpdateEntryFormLauncherDisplay(Context context)
        {
            super (context);
        }

        /**
         * @return true if this tool would act to update an existing entry or false if this tool
         *         would act to create a new entry
         */
        protected abstract boolean hasExistingEntry();
    }

    /**
     * @see AbstractEntryFormLauncherViewAction#AbstractEntryFormLauncherViewAction(Configuration)
     */
    public AbstractCreateOrUpdateEntryFormLauncherViewAction(Configuration config)
    {
        super (config);
    }

    /**
     * The view context is ignored; whichever display the subclass supplies is returned, and the
     * method is final so subclasses choose the display only through
     * getCreateOrUpdateEntryFormLauncherDisplay.
     */
    @Override
    public final ViewActionDisplay createActionDisplay(Context viewContext)
    {
        return getCreateOrUpdateEntryFormLauncherDisplay();
    }

    /**
     * @return the {@link CreateOrUpdateEntryFormLauncherDisplay} for this tool
     */
    protected abstract ViewActionDisplay getCreateOrUpdateEntryFormLauncherDisplay();
}
