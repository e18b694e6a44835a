/*
 * Offers a note action backed by the user's status project. The display shows it for items,
 * entries and as a tool only when that project exists, and never for the view. The project lookup
 * is done at most once per display. The note window URL records the original view type and whether
 * the current search was full-text. The handler redirects to the "note" forward-action URL.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

@Deprecated
public class Note extends ViewAction {

    public Note(Configuration config) {
        super(config);
    }

    public ViewActionDisplay createActionDisplay(Context context) {
        return new NoteDisplay(context);
    }

    
    public ViewActionHandler createActionHandler(Context context) {
        return new NoteHandler(context);
    }
    
    
    @Deprecated
    private final class NoteDisplay
        extends AbstractViewActionDisplay 
    {
        
        // 0 = not yet checked, 1 = has one, -1 = has none
        private int hasPersonalProject_ = 0;
        
        public NoteDisplay(Context context) { super(context); }
        
        /**
         * The first call queries getStatusProject and caches the answer as 1 or -1. Later calls
         * read only the field, so item, entry and tool checks share one lookup.
         */
        private boolean hasPersonalProject() {
            if (hasPersonalProject_ == 0) {
                // A non-null status project maps to 1 and null maps to -1, which leaves 0 meaning
                // not yet checked.
                hasPersonalProject_
                    = (context.getUser().getStatusProject(context) != null) ? 1 : -1;
            }
            return hasPersonalProject_ == 1;
        }
        
        
        public boolean showForItems() { return hasPersonalProject(); }
        public boolean showForEntries() { return hasPersonalProject(); }
        /**
         * Always false, so the note action is never offered for the whole view even when a
         * personal project exists.
         */
        public boolean showForView() { return false; }
        
        
        /**
         * Returns 1 to show the tool and 0 to hide it, following the same cached project check.
         */
        public int showToolMode() {
            return (hasPersonalProject()) ? 1 : 0;
        }        
        
        
        public String getItemDisplayName() { 
            return i18n.core("action_Note_item"); 
        }
        
        public String getEntryDisplayName() { 
            return i18n.core("action_Note_entry");
        }
        
        public String getViewDisplayName() { 
            return i18n.core("action_Note_view");
        }
        
        public String getToolDisplayName() { 
            return i18n.core("action_Note_tool");
        }
        
        
        public String getWindowUrl() {
            var search = context.getDefaultJournalRequest().getSearch();
            // A null search counts as not full-text, so wasContentSearch is false whenever the
            // default request has no search.
            boolean wasContentSearch = (search != null) && search.isFulltext();
            var tu = context.getUrl().copy();
            tu.setType("note");
            // The original view type is read from the uncopied context URL, because the copy's
            // type has just been replaced with "note".
            tu.setParameter("origtype", context.getUrl().getType());
            tu.setParameter("wasContentSearch", NativeTypeConversion.boolean2string(wasContentSearch));
            return tu.toString();
        }        
        
        
        public String getFormTarget() { return "NoteWindow"; }
        public String getFormTargetOpenJS() { return "showNote();"; }
        
        /**
         * Window features come from the user agent's comment-window properties for features, width
         * and height.
         */
        public String getWindowFeatures() {
            return ViewActionDisplay.findWindowFeatures(
                context.getUserAgent(),
                "modern_comment_window_features",
                "modern_comment_window_width",
                "modern_comment_window_height");
        }

    }
    
    
    @Deprecated
    private final class NoteHandler  
        extends RedirectViewActionHandler {
        
        public NoteHandler(Context context) { super(context); }
        
        /**
         * The redirect goes to the forward-action URL built for "note".
         */
        protected final String getRedirectUrl() {
            return getForwardActionToViewUrl("note").toString();
        }
        
    }
    
}
