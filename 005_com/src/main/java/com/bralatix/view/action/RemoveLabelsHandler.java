/*
 * Removes a chosen set of labels from every item of the target entry and then sends the browser
 * back to the cancel page. execute opens one NewSingleReclassify for the entry, loads the entry
 * through a copied default request, and walks each item's labels. Each label goes through
 * processLabel and shouldRemove, which queue a removal only when the label's name is in the
 * configured list. All queued removals are submitted together before the redirect is built.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.view.EntryFormat;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;
import java.util.List;

class RemoveLabelsHandler
    extends ViewActionHandler
{
    /**
     * Equal to RemoveLabels.SCOPE_ALL_PROJECTS means names are resolved in each label's own
     * project; any other value resolves them in the default request's project.
     */
    private final int scope;
    /**
     * Matched with List.contains, so a name must equal an entry exactly, including case.
     */
    private final List<String> labels;

    public RemoveLabelsHandler(int scope, List<String> labels)
    {
        this.scope = scope;
        this.labels = labels;
    }

    @Override
    public void execute() throws IOException
    {
        com.bralatix.sdk.Project project = context.getDefaultJournalRequest().getProject();
        TractionId target = getTargetEntry();
        SdkFactory sdk = context.getSdkFactory();
    
        try
        {
            NewSingleReclassify recat = sdk.createNewSingleReclassify(target, context);
            
            JournalRequest jreq = context.getDefaultJournalRequest().copy();
            jreq.setVolume('n');
            jreq.setSearchActive(false);
            jreq.setEntryFormat(new EntryFormat());
            Entry msg = context.getJournal().getEntry(target,jreq);
            
            ItemIterator iter = msg.getItems();
            while(iter.hasNext())
            {
                Item cur = iter.nextItem();
                // This local LabelIterator hides the labels field only inside the loop;
                // shouldRemove still reads the field.
                LabelIterator labels = cur.getLabels();
                while(labels.hasNext())
                    processLabel(cur.getItemId(), project, labels.nextLabel(), recat);
            }

            // Removals are only queued during the loop; if processLabel throws
            // AuthenticationException, this submit is never reached and nothing is removed.
            recat.submit();
    
            String returnto = context.getViewGenUtil().getCancelURL(context,true);
            
            // Replace any existing avoidcache parameter with a fresh one
            int i = returnto.indexOf("avoidcache=");
            // For example "list?a=1&avoidcache=5&b=2": substring(0, i-1) also drops the '&' before
            // the name, and the tail from the next '&' is kept, giving "list?a=1&b=2".
            if(i != -1)
            {
                int j = returnto.indexOf("&", i);
                if(j != -1)
                    returnto = returnto.substring(0, i-1) + returnto.substring(j);
                else
                    returnto = returnto.substring(0, i-1);
            }
            // The current time makes the value differ on each redirect, e.g.
            // "list?a=1&b=2&avoidcache=1700".
            returnto += "&avoidcache=" + context.getTodaysDate().getTime();
            TractionResponse res = context.getResponse();
            res.sendRedirect(returnto);
        }
        catch(SubmitException e)
        { throw new TractionRuntimeException(e); }
        catch(JournalException e)
        { throw new TractionRuntimeException(e); }
        catch(AuthenticationException e)
        { e.sendRedirect(context); }
    }
    
    /**
     * For a label in project B while the request is on project A, scope all projects takes its
     * name as seen from B, otherwise as seen from A, and that string is the one looked up.
     */
    private final boolean shouldRemove(com.bralatix.sdk.Project curproj, LabelName label)
    {
        String test;
        if(scope == RemoveLabels.SCOPE_ALL_PROJECTS)
            test = label.getName(label.getProject());
        else
            test = label.getName(curproj);
        
        return labels.contains(test);
    }
    
    /**
     * itemId is the item the label came from, so the removal applies only to that item and not to
     * the entry's other items.
     */
    private final void processLabel(int itemId, com.bralatix.sdk.Project curproj, Label label, NewSingleReclassify recat) throws AuthenticationException
    {
        LabelName ln = label.getLabelName();
        if(shouldRemove(curproj, ln))
            recat.remove(itemId, ln);
    }

}
