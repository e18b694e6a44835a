package com.bralatix.sdk.token;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.SimpleEntrySet;

import java.io.PrintWriter;

/**
 * {@link EntryField} implementation that resolves to the root of the thread for
 * the specified {@link Entry}.  For entries that are not comments, there is
 * no root and thus no entries.  For entries that are comments, the entry of
 * the comment root is returned.
 **/
public final class ThreadRootEntryField extends AssociatedEntryField
{
    // ----------------------------------------------------------------------
    // Constructors

    /**
     * Creates an empty, unconfigured instance of this {@code EntryField}.
     */
    public ThreadRootEntryField()
    {
    }

    // ----------------------------------------------------------------------
    // Configuration

    @Override
    public final boolean validateConfiguration( final Configuration config,
            final PrintWriter errorStream )
    {
        // No properties are required; this returns false.
        return false;
    }

    // ----------------------------------------------------------------------

    @Override
    protected final EntrySet getAssociatedEntries( final Entry entry )
    {
        final Item item = entry.getCommentRoot();
        // A null comment root means the entry is not a comment, so an empty set is returned for
        // the entry's own journal request.
        if( item == null )
        {
            return SimpleEntrySet.createEmptyInstance(
                    entry.getJournalRequest() );
        }
        else
        {
            final Entry commentRoot = item.getEntry();
            // The set uses the root entry's own journal request, which may differ from the
            // commenting entry's.
            return SimpleEntrySet.createInstance(
                    commentRoot.getJournalRequest(), ImmutableSet.of( commentRoot ) );
        }
    }

}
// end of ThreadRootEntryField
