/*
 * Offers an edit action for the view's main entry: the display decides whether the action appears
 * and builds a popup window URL, and the handler redirects the request to the same "editterm" view
 * type. Both inner classes are created per request from the Context given to the create methods.
 * Both build their URL by editing the copy returned by copy() rather than the context's own URL.
 */
package com.bralatix.glossary.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

public final class EditGlossaryTerm extends ViewAction {
    
    /**
     * Both getWindowUrl and getRedirectUrl switch to this type, so the popup and the redirect open
     * the same page.
     */
    public static final String EDIT_GLOSSARY_TERM_VIEW_TYPE = "editterm";
    
    public EditGlossaryTerm(Configuration config) {
        super(config);
    }
    
    public ViewActionDisplay createActionDisplay(Context context) {
        return new Display (context);
    }
    
    public ViewActionHandler createActionHandler(Context context) {
        return new Handler (context);
    } 
    
    private final class Display extends AbstractViewActionDisplay {
        
        private Display(Context context) {
            super (context);
        }
        
        /**
         * Items never get this action; entries, the view and the tool bar all depend on canEdit.
         */
        public boolean showForItems() {
            return false;
        }
        
        public boolean showForEntries() {
            return canEdit ();   
        }
        
        public boolean showForView() {
            return canEdit ();
        }
        
        public int showToolMode() {
            // Mode 1 only when canEdit passes, 0 otherwise.
            return canEdit() ? 1 : 0;
        }        
        
        public String getItemDisplayName() {
            return "Edit Glossary Term";
        }
        
        public String getEntryDisplayName() {
            return "Edit Glossary Term";
        }
        
        public String getViewDisplayName() {
            return "Edit Glossary Term";
        }
        
        public String getToolDisplayName() {
            return "Edit Glossary Term";
        }        
        
        public String getWindowUrl() {
            
            String windowtype = EditGlossaryTerm.EDIT_GLOSSARY_TERM_VIEW_TYPE;
            
            TractionUrl url = context.getUrl().copy();
            // The current type is saved under "origtype" before the next line overwrites it;
            // swapping the two steps would record "editterm" instead.
            url.setParameter("origtype", context.getUrl().getType());
            url.setType(windowtype);
            return url.toString();
        }
        
        public String getWindowFeatures() {
            // A "windowfeatures" value in the action's configuration replaces this whole default
            // string, including the 520 by 600 size.
            return SimpleProperties.loadString(
                getAction().getConfiguration(), 
                "windowfeatures",
                "scrollbars=no," + "titlebar=no,"+ "resizable=yes,"+ 
                "alwaysRaised=yes,"+ "menubar=no," + "location=no,"+ 
                "status=no,"+ "toolbar=no,"+ "directories=no,"+ 
                "width=520," + "height=600");
        }   
        
        private boolean canEdit() {
            TractionId id = null;
            // With no main entry the id stays null and is still passed to checkEditQ, so the
            // answer for that case rests on the security manager.
            Entry entry = context.getTractionView().getMainEntry();
            if (entry != null)
                id = entry.getTractionId();
            return context.getSecurityManager().checkEditQ(id);
        }
    }
    
    private final class Handler extends RedirectViewActionHandler {
        
        private Handler(Context context) {
            super (context);
        }
        
        protected String getRedirectUrl() {
            // Unlike the window URL, the redirect adds no "origtype" parameter; only the type is
            // changed.
            TractionId targetId = getTargetId();
            if (targetId != null) {
                TractionUrl url = context.getUrl().copy();
                url.setType (EditGlossaryTerm.EDIT_GLOSSARY_TERM_VIEW_TYPE);
                return url.toString();
            }
            else {
                // A missing target id becomes a localized MessageException instead of a redirect.
                throw new MessageException(i18n.core("action_Update_no_entry_to_update_exception"));
            }
        }
    }
}
