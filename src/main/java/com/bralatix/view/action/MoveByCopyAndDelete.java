package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

/**
 * The <code>MoveByCopyAndDelete</code> class provides a view action that will
 * indicate to an end user that they may "Move" an entry from one project
 * to another. The move is done by copying the entry and then deleting the
 * original.
 */
public final class MoveByCopyAndDelete extends ViewAction {

    /**
     * A move done as copy into another project and then erase of the original.
     */
    private final class Display extends AbstractViewActionDisplay {

        public Display(Context context) {
            super(context);
        }

        @Override
        public final boolean showForItems() {
            // moving items is not offered
            return false;
        }

        @Override
        public final boolean showForEntries() {
            return canCopyAndDelete();
        }

        @Override
        public final boolean showForView() {
            return canCopyAndDelete();
        }

        /**
         * 1 shows the tool when allowed; 0 hides it.
         */
        @Override
        public final int showToolMode() {
            return canCopyAndDelete() ? 1 : 0;
        }

        @Override
        public final String getItemDisplayName() {
            return getEntryDisplayName();
        }

        @Override
        public final String getEntryDisplayName() {
            return getTargetEntryDisplayName("action_Move_entry",getToolDisplayName());
        }

        @Override
        public final String getViewDisplayName() {
            return getToolDisplayName();
        }

        @Override
        public final String getToolDisplayName() {
            return i18n.core("action_Move");
        }

        @Override
        public final String getGwtActionKey() {
            return "form";
        }

        @Override
        public final boolean getUseGwtAction() {
            return true;
        }

        /**
         * With no entry nothing is written, so the form gets no target.
         */
        @Override
        protected final void setGwtActionProperties(GetPutProperty props) {
            Entry entry = getEntryFromScopeOrView();
            if (entry == null)
                return;
            SimpleProperties.saveString(props, "form", "copyanddelete");
            // The id goes under the "copyanddelete" namespace, using the original entry's fqid as
            // in the permission checks.
            SimpleProperties.saveLong(props.getNamespace("copyanddelete"),
                    "fqid", entry.getTractionId().getOriginal().getFqid());
            String onsave = context.getUrl().getParameter("onsave");
            if (onsave != null) {
                SimpleProperties.saveString(props,"onsave",onsave);
            }
        }

        private final boolean canCopyAndDelete() {
            if (!skinSupportsGwtActions())
                return false;
            Entry entry = getEntryFromScopeOrView();
            if (entry == null)
                return false;
            if (canCopyAndDelete(entry))
                return true;
            return false;
        }

        /**
         * All checks use the original id, so rights are tested on the real entry rather than the
         * one viewed.
         */
        private final boolean canCopyAndDelete(Entry entry) {
            // the entry is copied into another project and then erased
            // where it was, so both steps must be permitted
            TractionId entryId = entry.getTractionId().getOriginal();
            if (!context.getSecurityManager().checkReadInModeQ(entryId))
                // we need to read
                return false;
            if (!context.getSecurityManager().checkEraseAllQ(entryId))
                // we need to be able to erase everything about this entry
                return false;
            if (!hasAuthorInOtherProject(entryId.getProject()))
                // we need author access in some other project
                return false;
            if (!Entry.Type.typeCanBeMoved(entry.getEntryType()))
                // this entry wouldn't work by the copy/delete method
                return false;
            if (!entry.getEntryClass().isNormalActionTarget())
                // can only pull this trick on a normal action target
                return false;
            return true;
        }

        /**
         * A read-only server never counts. One author project other than the entry's own is enough
         * to return true.
         */
        private final boolean hasAuthorInOtherProject(Project reference) {
            if (context.getServer().isReadOnly())
                return false;
            for (Project project : context.getProjects().getAuthor()) {
                if (!project.equals(reference)) {
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * Constructs a new instance of <code>MoveByCopyAndDelete</code> to the specified
     * <code>Configuration</code> <code>object</code>
     */
    public MoveByCopyAndDelete(Configuration config) {
        super(config);
    }

    @Override
    public final ViewActionDisplay createActionDisplay(Context context) {
        return new Display(context);
    }

    @Override
    public final ViewActionHandler createActionHandler(Context context) {
        // the action runs through the GWT action, so no handler is supported here
        return new UnsupportedViewActionHandler(context);
    }

}
