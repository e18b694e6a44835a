/*
 * Entry-type scoping fixed to the single index entry type "goal", as used by GoalQueryParameters.
 */
package com.bralatix.gwt.traction.client.rpc.query;

public final class GoalEntryTypesScoping extends ImplicitEntryScoping
{
    public GoalEntryTypesScoping()
    {
    }

    public GoalEntryTypesScoping(boolean includeTemplates)
    {
        super(includeTemplates);
    }

    @Override
    protected final String getSingleIndexEntryType()
    {
        return "goal";
    }
}
