/*
 * Marks an EntryResult that came from a labels-changed request, sorting it by the entry date that
 * tsiDb.Meta gives for its meta entry's source fqid.
 */
package tsi.sdk;

import core.traction.sdk.EntryResult;

import java.util.Date;

import tsi.meta_entry;
import tsi.tsiDb;

public interface TsiDbLabelsChangedEntryResult extends EntryResult {
    public abstract meta_entry getMetaEntry();
    public abstract TsiDbLabelsChangedRequest getLabelsChangedRequest();
    @Override
    public default java.util.Date getSortDate() {
        return tsiDb.Meta.getEntryDate(getMetaEntry().getSourceFqid());
    }
}
