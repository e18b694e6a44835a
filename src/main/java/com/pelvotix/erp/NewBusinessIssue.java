/*
 * A new-business-issue action whose display adds default "default_requirement" and
 * "default_scenario" values on top of the base class's "default_goal". getCurrent returns the
 * current entry when its class matches the requested type. When the current entry is a business
 * issue, it loads the entry of the first readable label of that type tagged on it. Both defaults
 * are written as the label name's rapid selector text, not as a numeric id.
 */
package com.pelvotix.erp;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.SequencedSet;

public final class NewBusinessIssue extends AbstractERPProjectAssociatedNewArticle
{
    // ======================================================================
    // declarations

    private final class Display extends AbstractDisplay
    {
        // ------------------------------------------------------------
        // constructors

        private Display(final Context context)
        {
            super(context);
        }

        // ------------------------------------------------------------
        // implemented/overridden parent methods

        @Override
        protected final void modifyErpProjectEntryAssociatedGwtActionProperties(final GetPutProperty gwtActionProps)
        {
            Entry requirement = getCurrentRequirement();
            if (requirement != null)
            {
                // A key is written only when a matching entry was found; if none is found the key
                // is left out, not set to an empty value.
                gwtActionProps.putProperty("default_requirement",
                    requirement.getTractionId().getLabelName().getRapidSelectorFormat());
            }

            Entry scenario = getCurrentScenario();
            if (scenario != null)
            {
                gwtActionProps.putProperty("default_scenario",
                    scenario.getTractionId().getLabelName().getRapidSelectorFormat());
            }
        }

        private final Entry getCurrentRequirement()
        {
            return getCurrent("requirement");
        }

        private final Entry getCurrentScenario()
        {
            return getCurrent("scenario");
        }

        private final Entry getCurrent(final String requestedCustomEntryType)
        {
            Entry main = getScopedOrMainEntry();
            if (main == null)
            {
                return null;
            }

            String entryClassName = main.getEntryClass().getName();
            // The class name is compared with the requested type string, so viewing a requirement
            // fills "default_requirement" but not "default_scenario".
            if (requestedCustomEntryType.equals(entryClassName))
            {
                return main;
            }
            else if ("businessissue".equals(entryClassName))
            {
                // ERPUtil checks the scope's entry on its own and returns null for anything but a
                // business issue, which the next check handles like an empty set.
                SequencedSet<TractionId> associatedIds = ERPUtil.getBusinessIssueEntryTaggedIds(
                    context.getCurrentScope(),
                    requestedCustomEntryType);

                if (CollectionsUtil.isNullOrEmpty(associatedIds))
                {
                    return null;
                }

                // Only the first tagged id is used; example: an issue tagged with two requirements
                // defaults to the one whose label comes first on its title item.
                TractionId associatedId = associatedIds.getFirst();
                try
                {
                    // The search-free request keeps an active search from hiding the tagged entry.
                    return context.getJournal().getEntry(
                        associatedId,
                        getCleanJournalRequest());
                }
                catch (AuthenticationException | JournalException e)
                {
                    // A load failure drops only this one default, while the other default and
                    // "default_goal" are still written.
                    Debug.logWarning(Debug.sdk, e, "Unable to load " + associatedId);
                    return null;
                }
            }
            else
            {
                return null;
            }
        }

    }

//----------------------------------------------------------------------------
    // constructor method(s)

    public NewBusinessIssue(final Configuration config)
    {
        super(config);
    }

//----------------------------------------------------------------------------
    // action methods

    @Override
    public final ViewActionDisplay createActionDisplay(final Context context)
    {
        // A new display is built on each call, tied to the caller's context.
        return new Display(context);
    }

}
