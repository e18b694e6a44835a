package com.bralatix.gwt.traction.client;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.HashMap;

/**
 * Describes moving a list item between a predecessor and a successor.
 */
public class MoveListItemOperation implements IsSerializable
{
    public String selectedId;
    public String previousId;
    public String nextId;
    public HashMap<String, String> listDataAttributes;
    
    public MoveListItemOperation()
    {
    }

    /**
     * @param selectedId The id of the item which is moved.
     * @param previousId The id of the predecessor in the list or <code>null</code>
     * @param nextId The id of the successor of the item in the list or <code>null</code>
     */
    public MoveListItemOperation(String selectedId, String previousId, String nextId,
                                 HashMap<String, String> listDataAttributes)
    {
        this.selectedId = selectedId;
        this.previousId = previousId;
        this.nextId = nextId;
        this.listDataAttributes = listDataAttributes;
    }

    public String getListContext()
    {
        // Null when no attributes were sent or the "list-context" key is missing.
        return listDataAttributes != null ? listDataAttributes.get("list-context") : null;
    }
    
    public String toDebugString()
    {
        // Shows the item between its neighbours, as "previous < selected < next".
        return "data="+listDataAttributes+" "+previousId+" < "+selectedId+" < "+nextId;
    }
}
