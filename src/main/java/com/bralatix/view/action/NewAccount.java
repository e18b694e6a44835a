/*
 * Adds a tool for creating a new user account, which returns -1 only when the security manager
 * allows creating users. A click is handed to client-side script chosen by skin. The handler
 * redirects to the "people" server setup page.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

public class NewAccount extends ViewAction {

    protected class NewAccountDisplay extends ToolViewActionDisplay {

        public NewAccountDisplay(Context context) {
            super(context);
        }

        @Override
        public int showToolMode() {
            if (context.getSecurityManager().checkCreateNewUserQ()) {
                return -1;
            }
            else {
                return 0;
            }
        }

        @Override
        public String getJavascript(String opttype) {
            // GWT RPC skins open the Proteus new-account dialog and return false. Other skins call
            // the YAHOO AdminController's newAccount when that controller exists, giving 1 if it
            // returns true and 0 otherwise, or 0 when the controller is absent.
            if (context.getViewAssembly().getSkin().isGwtRpcSkin())
                return "Proteus.showNewAccountDialog(); return false;";
            else
                return "(YAHOO.traction.AdminController)?(YAHOO.traction.AdminController.newAccount()?1:0):0";
        }

    }

    protected class NewAccountHandler extends RedirectViewActionHandler {

        public NewAccountHandler(Context context) {
            super(context);
        }

        @Override
        protected final String getRedirectUrl() {
            // Sets people_tab to "people-add" on a copy of the current URL, then asks that URL's
            // generator for the "people" server setup address.
            TractionUrl url = context.getUrl().copy();
            url.setParameter("people_tab", "people-add");
            return url.getUrlGenerator().serverSetup("people");
        }

    }

    public NewAccount(Configuration config) {
        super(config);
    }

    @Override
    public ViewActionDisplay createActionDisplay(Context context) {
        return new NewAccountDisplay(context);
    }

    @Override
    public ViewActionHandler createActionHandler(Context context) {
        return new NewAccountHandler(context);
    }

}
