/*
 * A tree node: an entry's details plus its child nodes, held in public fields that callers fill
 * directly; children starts as null.
 */
package com.bralatix.gwt.traction.client;

import java.util.ArrayList;

public class EntryDetailsNode implements ViewContent
{
    public EntryDetails details;
    public ArrayList<EntryDetailsNode> children;

    public EntryDetailsNode()
    {
        // Really only used by GWT RPC.
    }

    public EntryDetailsNode(EntryDetails details)
    {
        this.details = details;
    }

    @Override
    public String toString()
    {
        // Prints the entry's id name and then the children list, e.g. {Plan:null} for a node whose
        // children were never set; details must be non-null.
        return "{" + details.getId().getName() + ":" + children + "}";
    }
}
