/*
 * Entry-type scoping that lists the wanted index entry types explicitly.
 * getRequestedIndexEntryTypes returns that set as stored, including null, and the template flag
 * goes to the base class.
 */
package com.bralatix.gwt.traction.client.rpc.query;

import java.util.HashSet;

@SuppressWarnings( { "JavaDoc" } )
public final class SpecificEntryTypesScoping extends EntryTypesScoping {

    public HashSet<String> indexEntryTypes;

    public SpecificEntryTypesScoping() {
    }

    public SpecificEntryTypesScoping( boolean includeTemplates, HashSet<String> indexEntryTypes ) {
        super( includeTemplates );
        this.indexEntryTypes = indexEntryTypes;
    }

    @Override
    public final HashSet<String> getRequestedIndexEntryTypes() {
        return indexEntryTypes;
    }

}
