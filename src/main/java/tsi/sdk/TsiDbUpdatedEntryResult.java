package tsi.sdk;

import core.traction.sdk.EntryResult;

import java.util.Date;

/**
 * An entry result that is for an updated entry that is returned from an {@link TsiDbUpdatedRequest}.
 */
public interface TsiDbUpdatedEntryResult
    extends EntryResult
{
    /**
     * Fqid of the update itself. getFqid gives the entry that was updated.
     */
    public long getUpdateFqid();

    @Override
    public Date getSortDate();
}
