/*
 * Contract for creating a JournalInfo of the implementor's own type J, either from a creation
 * record or, for a rebuild, from context alone; both may throw JournalCreationException.
 */
package core.traction.journal;

import com.bralatix.sdk.admin.JournalCreationException;

import core.traction.journal.admin.JournalInfo;
import core.traction.journal.record.JournalCreationRecord;

import tsi.sdk.Context_;

public interface JournalInitializer<J extends JournalInfo<J>>
{
    public J createJournal(Context_ contextProvider, JournalCreationRecord journalCreationRecord)
    throws JournalCreationException;


    public J createJournalForRebuild(final Context_ contextProvider)
    throws JournalCreationException;
}
