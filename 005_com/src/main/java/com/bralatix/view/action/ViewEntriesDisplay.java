/*
 * Display settings for the view-entries action: it is offered on entries and on the view but not
 * on items. A display name passed to the constructor replaces both localized labels.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.ViewActionDisplay;

class ViewEntriesDisplay extends ViewActionDisplay{
    private String displayname = null;
    
    public ViewEntriesDisplay(String displayname){
        super();
        this.displayname = displayname;
    }

    public boolean showForItems(){
        return false;
    }

    public boolean showForEntries(){
        return true;
    }
    
    public boolean showForView() {
        return true;
    }

    public String getItemDisplayName(){
        return null;
    }

    public String getEntryDisplayName(){
        // A null name falls back to separate i18n keys, one for the entry label and one for the
        // view label.
        return (displayname!=null) ? displayname : i18n.core("action_ViewEntries_entry");
    }

    public String getViewDisplayName(){
        return (displayname!=null) ? displayname : i18n.core("action_ViewEntries_view");
    }
}
