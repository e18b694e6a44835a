/*
 * Journal record for moving a list of entries to a destination project, typed as an entry move.
 */
package core.traction.journal.record;

import java.util.ArrayList;
import java.util.HashMap;

public final class MoveEntriesRecord extends JournalRecord
{
    public ArrayList<TractionIdField> entries;
    public ProjectField destination;
    public HashMap<TractionIdField, TractionIdField> result;

    public final Type getType()
    {
        return Type.ENTRY_MOVE;
    }
}
