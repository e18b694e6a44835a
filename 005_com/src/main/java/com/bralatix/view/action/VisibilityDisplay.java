/*
 * Display settings for the visibility action. It is offered on entries and as a tool, and both
 * depend on the VISIBILITY permission. It opens in a separate window whose URL is the request URL
 * with its type set to "visibility", sized by user-agent-specific features.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.view.ViewActionDisplay;

class VisibilityDisplay extends ViewActionDisplay{

    public VisibilityDisplay(){
        super();
    }

    public int showToolMode(){
        // Returns -1 only when the view has a main entry and the user holds VISIBILITY permission;
        // otherwise it returns 0.
        return (context.getTractionView().getMainEntry()!=null && context.getSecurityManager().checkPermissionQ(Permission.VISIBILITY)) ? -1 : 0;
    }

    public String getToolDisplayName(){
        return i18n.core("action_Visibility_tool");
    }

    public boolean showForItems(){
        return false;
    }

    public boolean showForEntries(){
        return context.getSecurityManager().checkPermissionQ(Permission.VISIBILITY);
    }
    
    public boolean showForView() {
        return false;
    }

    public String getItemDisplayName(){
        return null;
    }

    public String getEntryDisplayName(){
        return i18n.core("action_Visibility_entry");
    }
    
    public String getViewDisplayName(){
        return null;
    }

    public String getWindowUrl(){
        // The type is changed on the copy, so the context's URL object itself is not modified
        // here.
        TractionUrl url = context.getUrl().copy();
        url.setType("visibility");
        return url.toString();
    }

    public String getWindowFeatures(){
        // Features are looked up by user agent using three visibility-specific keys: features,
        // width and height.
        return FormUtil.findWindowFeatures(context.getUserAgent(),"visibility_window_features","visibility_window_width","visibility_window_height");
    }

}
