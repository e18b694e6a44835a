/*
 * Entry details for a goal: the full constructor passes the type name "goal" to EntryDetails, and
 * the id-only constructor leaves everything else to EntryDetails.
 */
package com.bralatix.gwt.traction.client;

import java.util.Date;

public final class Goal extends EntryDetails
{
    public Goal()
    {
        // Used by GWT RPC.
    }
    
    public Goal(TractionId goalId, String name, User author, Date date, int status)
    {
        super(goalId, name, author, date, status, "goal");
    }
    
    public Goal(TractionId goalId)
    {
        super(goalId);
    }
}
