/*
 * Entry-type scoping that always limits a query to the single index entry type "milestone" and
 * hands the template flag to the implicit-scoping base.
 */
package com.bralatix.gwt.traction.client.rpc.query;

@SuppressWarnings( { "JavaDoc" } )
public final class MilestoneEntryTypesScoping extends ImplicitEntryScoping {

    public MilestoneEntryTypesScoping() {
    }

    public MilestoneEntryTypesScoping( boolean includeTemplates ) {
        super( includeTemplates );
    }

    @Override
    protected final String getSingleIndexEntryType() {
        return "milestone";
    }

}
