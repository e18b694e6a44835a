/*
 * Base class for the worklist add and remove actions, which run through a GWT action rather than a
 * server handler. The display offers the action for entries only when the account may manage the
 * worklist and the entry is eligible. An entry is eligible when its class allows normal list
 * membership and its current worklist membership, found by evaluating an SDL template, equals the
 * status the subclass requires. Subclasses supply the GWT action key and that required status.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

public abstract class WorklistModify extends ViewAction {
    public WorklistModify(Configuration config) {
        super(config);
    }

    public final ViewActionDisplay createActionDisplay(Context context) {
        return new Display(context);
    }

    public final ViewActionHandler createActionHandler(Context context) {
        // Returns UnsupportedViewActionHandler because the display reports getUseGwtAction as true
        // and the work is done by the GWT action.
        return new UnsupportedViewActionHandler(context);
    }

    private static final String GWT_ACTION_KEY = "WorklistEdit";

    private static final String WORKLIST_CONTAINS_TEMPLATE_SPEC = "com.bralatix.sdl.tasks.worklist#contains";

    /**
     * Passes the fqid of the entry's original id to the contains template as a string variable
     * named "fqid". The result string is converted to a boolean with false as the default.
     */
    public static final boolean isInWorklist(Entry entry) {
        Context context = entry.getContext();
        SdlEvaluator eval = context.getSdlFactory().createSdlEvaluator(context,
                WORKLIST_CONTAINS_TEMPLATE_SPEC);
        eval.getScope().setVariable("fqid",
                NativeTypeConversion.longToString(entry.getOriginalId().getFqid()));

        return NativeTypeConversion.stringToBoolean(eval.eval(), false);
    }

    protected abstract String getGwtActionKey();

    /**
     * True when the entry must already be in the worklist, false when it must not be.
     */
    protected abstract boolean requiredWorklistMembershipStatus();

    private final class Display extends AbstractViewActionDisplay {
        public Display(Context context) {
            super(context);
        }

        public final String getToolDisplayName() {
            return WorklistModify.this.getDisplayName();
        }

        public final String getEntryDisplayName() {
            return WorklistModify.this.getDisplayName();
        }

        public final boolean showForItems() {
            return false;
        }

        public final boolean showForEntries() {
            // The permission check runs first, so accounts that cannot manage the worklist skip
            // the SDL evaluation inside getEligibleEntry.
            return (context.getPersonal().getAccountPermissions().canManageWorklist() //
                    && (getEligibleEntry() != null));
        }

        public final boolean showForView() {
            return false;
        }

        public final int showToolMode() {
            // Returns 1 when shown for entries, else 0; this runs the full check again, including
            // the SDL evaluation.
            return showForEntries() ? 1 : 0;
        }

        public final boolean getUseGwtAction() {
            return true;
        }

        public final String getGwtActionKey() {
            return WorklistModify.this.getGwtActionKey();
        }

        protected final void setGwtActionProperties(GetPutProperty gwtActionProps) {
            // Works out the eligible entry again; if there is none, no property is put.
            Entry entry = getEligibleEntry();
            if (entry == null) {
                return;
            }

            // Sent as a long here, while isInWorklist passes the same fqid as a string.
            gwtActionProps.putLongProperty("fqid", entry.getOriginalId().getFqid());
        }

        /**
         * Returns null when there is no entry or when either check fails; each call evaluates the
         * template again.
         */
        private final Entry getEligibleEntry() {
            Entry entry = getEntryFromScopeOrView();
            if (entry == null) {
                return null;
            }

            // The class check comes first, so entries of ineligible classes skip the template
            // evaluation.
            if (!entry.getEntryClass().isEligibleForNormalListMembership()
                    || !isInCorrectStateForModification(entry)) {
                return null;
            }

            return entry;
        }

        private final boolean isInCorrectStateForModification(Entry entry) {
            // For example, WorklistAdd requires false, so for an entry already in the worklist
            // this compares false == true, gives false, and hides the add action.
            return (requiredWorklistMembershipStatus() == isInWorklist(entry));
        }
    }
}
