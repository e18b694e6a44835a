/*
 * Groups entries by the reference that links each one to a focus entry, using a map that supplies
 * each entry's reference, per-type and per-direction counts, and the focus entry itself.
 * getEntryGroup picks an entry's group from its reference's type and direction.
 * modifyScopeForCurrentIteration then loads that type, direction, count and focus id into the
 * scope and records the reference as current. Both methods look up the entry's reference in the
 * map and use it directly, so the map is expected to hold a reference for every entry iterated.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.iter.GroupedEntryIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.content.ReferencesByType;
import com.bralatix.sdk.sdl.tag.content.ReferencesByTypeEntries;

public class ReferenceTypeEntryGrouper extends AbstractEntryGrouper {

    private final ReferencesByTypeEntries.ReferencesByTypeMap data;

    public ReferenceTypeEntryGrouper(ReferencesByTypeEntries.ReferencesByTypeMap data){
        this.data = data;
    }

    @Override
    public final EntryGroup getEntryGroup(Entry entry, GroupedEntryIterator iter) {
        Reference entryRef = this.getReference(entry);
        // DIRECTION_INCOMING is an incoming reference
        boolean incoming = entryRef.getDirection() == Reference.DIRECTION_INCOMING;
        ReferenceType type = entryRef.getType();
        // Groups are keyed by the type's local name and the direction, so incoming and outgoing
        // references of one type form separate groups with their own display names.
        return new SimpleEntryGroup(
                type.getLocalName() + "/" + entryRef.getDirection(),
                incoming ? type.getPassiveName(): type.getActiveName());
    }


    /**
     * The final methods reach the map only through these three protected lookups, so a subclass
     * can override them to change the data source.
     */
    protected Reference getReference(Entry entry){
        return this.data.getReference(entry);
    }


    protected int getReferenceCount(ReferenceType type, int direction){
        return this.data.getCount(type, direction);
    }


    protected Entry getFocusEntry(){
        return this.data.getFocusEntry();
    }


    @Override
    public final void modifyScopeForCurrentIteration(Scope scope, GroupedEntry groupedEntry) {
        Reference entryRef = this.getReference(groupedEntry.getEntry());
        int direction = entryRef.getDirection();
        ReferenceType type = entryRef.getType();
        ReferencesByType.modifyScopeForReferenceType(
                scope,
                this.getReference(groupedEntry.getEntry()).getType(),
                direction,
                this.getFocusEntry().getTractionId(),
                scope.getCurrentUrlGenerator(),
                this.getReferenceCount(
                        type,
                        direction));
        // Stores this entry's reference in the scope so that content rendered for the entry can
        // reach it.
        scope.setCurrentReference(entryRef);
    }

}
