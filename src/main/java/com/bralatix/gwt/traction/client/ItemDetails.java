/*
 * Content details for an item; every constructor just forwards to ContentDetails.
 */
package com.bralatix.gwt.traction.client;

import java.util.Date;

public class ItemDetails extends ContentDetails
{
    public ItemDetails()
    {
        super();
    }
    
    public ItemDetails(TractionId id, String contentText, User creator, Date created, int todoMask, String customEntryType)
    {
        super(id, contentText, creator, created, todoMask, customEntryType);
    }
    
    public ItemDetails(TractionId id)
    {
        super(id);
    }
}
