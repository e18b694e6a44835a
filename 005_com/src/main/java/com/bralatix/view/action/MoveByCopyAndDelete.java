/*
 * Moves an entry by copying it and erasing the original, done entirely by a GWT form. Visibility
 * rests on one chain: GWT skin support, and an entry in scope or view. It also needs read and
 * erase-all rights on the entry's original id, and an author project other than the entry's own on
 * a writable server. Finally, the entry type and class must allow a move. The GWT properties pass
 * the original's fqid under the copyanddelete namespace, plus any onsave parameter. The handler
 * refuses server-side execution.
 */
package com.bralatix.view.action;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;
import java.io.PrintWriter;

@Beta
public final class MoveByCopyAndDelete extends ViewAction {

    private static final class Display extends ViewActionDisplay {
        
        public final boolean showForItems() { return false; }
        public final boolean showForEntries() { return canCopyAndDelete(); }
        public final boolean showForView() { return canCopyAndDelete(); }
        /**
         * Returns 1 when the action applies and 0 otherwise, using the same test as the entry and
         * view checks.
         */
        public final int showToolMode() { return canCopyAndDelete() ? 1 : 0; }
        
        public final String getItemDisplayName() { return this.getEntryDisplayName(); }        
        public final String getEntryDisplayName() { return getTargetEntryDisplayName("action_Move_entry", getToolDisplayName()); }
        public final String getViewDisplayName() { return this.getToolDisplayName(); }
        public final String getToolDisplayName() { return i18n.core("action_Move"); }
        
        public final String getGwtActionKey() {
            return "form";
        }
                
        public final boolean getUseGwtAction() {
            // This must return true b/c there is no other method for
            //  implementing this action
            return true; 
        }
        
        /**
         * With no entry nothing is written, so the form receives neither its name nor an fqid.
         */
        protected final void setGwtActionProperties(GetPutProperty gwtActionProps) {
            Entry entry = this.getEntryFromScopeOrView();
            if(entry == null) {
                // nothing to point the form at
                return;
            }
            SimpleProperties.saveString(gwtActionProps, "form", "copyanddelete");
            // The fqid comes from the original id, the same id the permission checks used.
            SimpleProperties.saveLong(gwtActionProps.getNamespace("copyanddelete"), "fqid", 
                    entry.getTractionId().getOriginal().getFqid());
            String onsave = context.getUrl().getParameter("onsave");
            if(onsave != null) {
                SimpleProperties.saveString(gwtActionProps, "onsave", onsave);
            }
        }
                
        private final boolean canCopyAndDelete() {
            if (!skinSupportsGwtActions()) return false;
            Entry entry = this.getEntryFromScopeOrView();
            if(entry == null) {
                return false;
            } else {
                if(this.canCopyAndDelete(entry)) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        
        private final boolean canCopyAndDelete(Entry entry) { 
            
            // Checks run in order: rights first, then the project scan, then type and class. The
            // first failure returns false.
            TractionId id = entry.getTractionId().getOriginal();
            
            // only readable, erase-able (all) are allowed
            if(!(context.getSecurityManager().checkReadQ(id) && 
                    context.getSecurityManager().checkEraseAllQ(id))) {
                return false;
            }
            
            if(!hasAuthorInOtherProject(id.getProject())) {
                return false;
            }
            
            return (Entry.Type.typeCanBeMoved(entry.getEntryType()) &&
                    entry.getEntryClass().isNormalActionTarget());
        }
        
        /**
         * A read-only server rules out the action. Otherwise the loop returns true at the first
         * author project that is not the entry's. For example, author rights in the entry's own
         * project alone give false.
         */
        private final boolean hasAuthorInOtherProject(Project targetProject) {
            if(context.getServer().isReadOnly()) return false;
            
            for(Project p : context.getProjects().getAuthor()) {
                if(!p.equals(targetProject)) return true;
            }
            return false;
        }
        
    }


    private static final class Handler extends ViewActionHandler {
        public final void execute() throws IOException {
            // This action is only handled through the GWT action form
            throw new UnsupportedOperationException();
        }
    }

    public final boolean validateConfiguration(Configuration props, PrintWriter errStream) {
        return false;
    }

    public final ViewActionDisplay createActionDisplay() {
        return new Display();
    }

    public final ViewActionHandler createActionHandler() {
        return new Handler();
    }

}
