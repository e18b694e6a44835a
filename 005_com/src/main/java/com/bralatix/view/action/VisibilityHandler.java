/*
 * Handles the visibility action by forwarding it to the traction view with the "visibility" type,
 * then redirecting the response to the URL that call returns.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;

class VisibilityHandler extends ViewActionHandler{

    public VisibilityHandler(){
        super();
    }

    public void execute() throws IOException{
        TractionUrl add = forwardActionToTractionView("visibility");
        TractionResponse res = context.getResponse();
        res.sendRedirect(add.toString());
    }

}
