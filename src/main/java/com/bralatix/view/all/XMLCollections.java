/*
 * Writes the current user's ID collections as a minimal XML document: a collections root holding
 * one collection element per collection, each carrying only its title, escaped for XML 1.0 so
 * markup characters in a title cannot break the structure.
 */
package com.bralatix.view.all;

import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.iter.CIdCollectionIterator;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;

import org.apache.commons.lang3.StringEscapeUtils;

public class XMLCollections
    extends TractionView
{
    public XMLCollections(ViewAssembly assembly)
    {
        super(assembly);
    }

    @Override
    public void generate()
        throws IOException
    {
        TractionOutputStream out = context.getOutputStream();

        out.println("<collections>");

        // Collections are fetched for the current user in this request context; an empty set
        // yields just the empty collections root element.
        IdCollectionSet set = context.getUser().getIdCollections(context);
        CIdCollectionIterator iter = set.getIdCollections();
        while (iter.hasNext()) {
            CIdCollection cur = iter.next();
            out.println("<collection>");
            out.print("<title>");
            out.print(StringEscapeUtils.escapeXml10(cur.getTitle()));
            out.println("</title>");
            out.println("</collection>");
        }

        out.println("</collections>");
    }

    @Override
    public int getVolumeIndex()
    {
        return 0;
    }
}
