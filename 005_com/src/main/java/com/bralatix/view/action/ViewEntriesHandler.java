/*
 * Redirects after the view-entries action to a page chosen by how many entries the request URL
 * marks as selected.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;

class ViewEntriesHandler extends ViewActionHandler{

    public ViewEntriesHandler(){
        super();
    }

    public void execute() throws IOException{
        TractionId[] targets = context.getUrl().getEntriesSelected();
        TractionUrlGenerator gen = context.getUrl().getUrlGenerator();
        TractionResponse res = context.getResponse();
        // With one selected id it goes to the single-entry page, with two or more to the
        // multiple-entries page, and with none to the current user's start page.
        if (targets.length>0){
            if (targets.length==1){
                res.sendRedirect( gen.singleEntry(targets[0]) );
            }else{
                res.sendRedirect( gen.multipleEntries(targets));
            }
        }else{
            res.sendRedirect(gen.startpage(context.getUser()));
        }
    }

}
