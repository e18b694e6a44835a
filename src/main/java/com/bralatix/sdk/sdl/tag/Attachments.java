/*
 * Loops over the current entry's attachments, chosen by the type attribute, and evaluates the
 * child tags once per attachment. Each pass runs in a child scope that is updated for that
 * attachment.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;
import com.bralatix.sdk.query.tag.Entries;

public class Attachments extends LoopTag
{
    public Attachments(Configuration config)
    {
        super(config);
    }

    public static final String ATTR_TYPE = "type";

    @Override
    public final void eval(Scope scope, PrintWriter out)
            throws IOException
    {
        int loopcounter = 0;
        Scope s = scope.create(this);
        // Attachments are looked up in the outer scope, not the child scope.
        AttachmentIterator iter = getAttachments(scope);
        if (iter != null)
        {
            applySkipAttribute(scope, iter);
            int max = getMaxAttribute(scope);
            while (iter.hasNext())
            {                
                // The child scope is updated before shouldContinueLoop decides whether to stop,
                // and the counter is incremented on every call.
                Entries.modifyScopeForDocument(s, iter.nextAttachment(), null, false);
                if (!shouldContinueLoop(loopcounter++, iter, s, max)) break;
                evalChildren(s, out);
            }
        }
        // The count stays 0 when there is no current entry or no attachments.
        evalNones(loopcounter, s, out);
    }

    protected AttachmentIterator getAttachments(Scope scope)
    {
        Entry curentry = scope.getCurrentEntry();
        if (curentry == null)
            return null;
        // The type defaults to "all"; any value other than "inline" or "noninline" returns every
        // attachment.
        String type = getAttributeValue(ATTR_TYPE, scope, "all");
        if ("inline".equals(type))
            return curentry.getInlineImages();
        else if ("noninline".equals(type))
            return curentry.getNonInlineAttachments();
        else
            return curentry.getAttachments();
    }


}
