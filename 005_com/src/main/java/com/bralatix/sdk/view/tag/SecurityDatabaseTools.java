package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.common.SecurityTag;

public final class SecurityDatabaseTools extends SecurityTag {

    /**
     * DB Tools requires server admin, and if the operation mode for the requested
     * tool is "maintenance" or "dev", also checks the browser id.
     */
    @Override
    protected final void doSecurityTest(Scope scope) throws AuthenticationException {
        Context context = scope.getContext();
        
        // always require server admin
        context.getSecurityManager().checkServerAdminX();

        // if maintenance or dev mode we also require the browserid
        switch (getOperationMode(context)) {
        case "maintenance":
        case "dev":
            context.getSecurityManager().checkBrowserIdX(context);
            break;
        default:
            // no additional checks needed
            break;
        }
    }

    private final String getOperationMode(Context context) {
        // An operation missing from the URL defaults to "menu" and is then classified like any
        // other value.
        String operation = SimpleProperties.loadString(context.getOriginalUrl(), "operation", "menu");
        Configuration viewOperationsConfig = context.getViewAssembly().getConfiguration().getNamespace("operations");
        // If an operation is in both sets, maintenance wins.
        if (SimpleProperties.loadSet(viewOperationsConfig, "maintenance").contains(operation)) {
            return "maintenance";
        }
        else if (SimpleProperties.loadSet(viewOperationsConfig, "dev").contains(operation)) {
            return "dev";
        }
        else {
            return "view";
        }
    }
}
