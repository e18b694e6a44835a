/*
 * Offers an add-term tool whose popup window and redirect handler both lead to the "newterm" view
 * type, reached by changing only the type on a copy of the current URL. The display decides the
 * tool mode from an author check. The window's size and chrome come from configuration, with a
 * fixed default. No target entry is involved, so the handler has no failure branch.
 */
package com.bralatix.glossary.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

public final class NewGlossaryTerm extends ViewAction {
    
    /**
     * Shared by getRedirectUrl and getWindowUrl, so both open the same page.
     */
    public static final String NEW_GLOSSARY_TERM_VIEW_TYPE = "newterm";
    
    public NewGlossaryTerm(Configuration config) {
        super(config);
    }    

    public ViewActionDisplay createActionDisplay(Context context) {
        return new Display (context);
    }    

    public ViewActionHandler createActionHandler(Context context) {
        return new Handler (context);
    }    
    
    private final class Handler extends RedirectViewActionHandler {
        
        private Handler(Context context) {
            super (context);
        } 
        
        protected String getRedirectUrl() {
                // Every other parameter of the current URL is kept; only the type is replaced.
                TractionUrl url = context.getUrl().copy();
                url.setType (NewGlossaryTerm.NEW_GLOSSARY_TERM_VIEW_TYPE);
                return url.toString();
        }
    }    
    
    private final class Display extends ToolViewActionDisplay {
        
        private Display(Context context) {
            super (context);
        }
        
        public int showToolMode() {
            // The author check is made with a null id because the term does not exist yet; true
            // gives mode -1, false gives 0.
            return context.getSecurityManager().checkAuthorQ(null) ? 
                -1 : 0;
        }        
        
        public String getToolDisplayName() {
            return "Add New Glossary Term";
        }
        
        public String getWindowUrl() {
            TractionUrl url = context.getUrl().copy();
            url.setType (NewGlossaryTerm.NEW_GLOSSARY_TERM_VIEW_TYPE);
            return url.toString();
        }
        
        public String getWindowFeatures() {
            // A configured "windowfeatures" value replaces the whole default string rather than
            // being merged with it.
            return SimpleProperties.loadString(getAction().getConfiguration(),
                "windowfeatures",
                "scrollbars=no," +
                "titlebar=no," +
                "resizable=yes," +
                "alwaysRaised=yes," +
                "menubar=no," +
                "location=no," +
                "status=no," +
                "toolbar=no," +
                "directories=no," +
                "width=520," +
                "height=600");
        }   
    }
}
