/*
 * Writes the current user's id collections as a small XML document: a collections root with one
 * collection element per collection, each holding only its escaped title.
 */
package com.bralatix.view.all;

import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.iter.CIdCollectionIterator;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;

import org.apache.commons.lang3.StringEscapeUtils;

public class XMLCollections extends TractionView {

    /**
     * Overridden with an empty body, so the superclass's init setup does not run for this view.
     */
    protected void init(Context context) {
    }

    public void generate()
        throws IOException
    {
        TractionOutputStream out = context.getOutputStream();
        // With no collections, the output is just the opening and closing collections tags.
        out.println("<collections>");

        IdCollectionSet set = context.getUser().getIdCollections(context);
        CIdCollectionIterator iter = set.getIdCollections();

        while(iter.hasNext()) {
            CIdCollection cur = iter.nextIdCollection();
            out.println("<collection>");
            out.print("<title>");
            // escapeXml10 escapes markup characters and drops characters invalid in XML 1.0, so a
            // title cannot break the document.
            out.print(StringEscapeUtils.escapeXml10(cur.getTitle()));
            out.println("</title>");
            out.println("</collection>");
        }

        out.println("</collections>");
    }

    public int getVolumeIndex()
    {
        return 0;
    }

}
