/*
 * Fills in a placeholder view and writes its SPAN into the parent output. modifyViewData gives the
 * view a fresh id from GwtRpcForm.createUniqueId and a name, then prints the SPAN with that id, an
 * optional class and any output already in the view. After that it calls otherModifyViewData, an
 * empty hook that subclasses may override. Subclasses choose the name by overriding
 * getPlaceholderName.
 */
package com.bralatix.gwt.rpc.tag;

import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * A lightweight placeholder, written as a SPAN, for content that is
 * transferred to the client asynchronously.
 */
public abstract class GwtRpcPlaceholder
    extends GwtRpcView
{
    public final void modifyViewData (Scope scope,
                                      ViewData parent, PrintWriter pout,
                                      ViewData data, PrintWriter out)
        throws IOException
    {
        // The id is stored in the view data and written on the SPAN, so both carry the same value.
        String id = GwtRpcForm.createUniqueId(scope);
        data.putProperty("-id",   id);
        data.putProperty("name", getPlaceholderName(scope));

        String classname = getAttributeValue("class", scope);
        
        pout.print("<span id=\"");
        pout.print(id);
        // The class attribute is written only when the tag has one. For example, class=box gives
        // <span id="123-0" class="box">.
        if (classname != null)
        {
            pout.print("\" class=\"");
            pout.print(classname);
        }
        pout.print("\">");

        String content = data.getOutput();
        if (content != null)
        {
            pout.print(content);
        }

        pout.print("</span>");
        
        // The hook runs after the SPAN is closed, so anything it prints to pout follows the
        // placeholder.
        otherModifyViewData(scope, parent, pout, data, out);
    }
    
    
    
    protected void  otherModifyViewData (Scope scope,
                                         ViewData parent, PrintWriter pout,
                                         ViewData data, PrintWriter out)
            throws IOException
    {
        //  Placeholder (no implementation)
    }

    
    
    //-------------------------------------------------------------------------
    // GwtRpcPlaceholder
    //-------------------------------------------------------------------------
    protected String       getPlaceholderName (Scope scope)
    {
        return getPlaceholderNameFromNameAttriute(scope);
    }
    
    protected final String     getPlaceholderNameFromNameAttriute (Scope scope)
    {
        return getAttributeValue("name", scope, null);
    }
}
