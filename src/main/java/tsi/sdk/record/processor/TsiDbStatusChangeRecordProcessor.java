/*
 * Turns a status change record into a journal entry built only from the record's user id and a
 * database entry type derived from the record's action name, with zero for the two remaining
 * numeric arguments. The setup, other-settings and post-processing hooks are left empty, so no
 * operations or extra data are attached to the entry.
 */
package tsi.sdk.record.processor;

import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.edit.SubmitException;

import core.traction.journal.record.StatusChangeRecord;

import tsi.admin.TsiDbJournalInfo;
import tsi.entry;
import tsi.sdk.JournalRequest_;

/**
 * <p>TsiDbStatusChangeRecordProcessor processes StatusChangeRecord objects. No operations are set up,
 * so the resulting entry carries nothing but the status change given in the record.</p>
 */
public class TsiDbStatusChangeRecordProcessor extends TsiDbEntryRecordProcessor<StatusChangeRecord>
{
    public TsiDbStatusChangeRecordProcessor(final StatusChangeRecord record, 
    		final TsiDbJournalInfo journalInfo, 
    		final JournalRequest_ jreq)
    {
        super(record, journalInfo, jreq);
    }
    
    @Override
    protected final void setupOperations() throws SubmitException
    {
        
    }
    
    @Override
    protected final entry createTsiEntry()
    {
        // The action name is first resolved to a status change action. The mapping below then
        // throws a TractionRuntimeException if that action's entry type falls outside 8 to 13.
        return entry.newEntry(
        		record.user.id,
        		sdkType2newEntryDbType(NewStatusChange.StatusChangeAction.fromName(record.action)),
                0, 0);
    }
    
    @Override
    protected final void setOther() throws SubmitException
    {
        
    }
    
    @Override
    protected final void postProcess()
    {
        
    }
    
    /**
     * Maps the SDK entry type of a status change action to the database entry type.
     */
    public static final int sdkType2newEntryDbType(final NewStatusChange.StatusChangeAction sca)
    {
        final int type;
        // Each SDK entry type from 8 through 13 maps to the database type nine higher. For
        // example, 8 gives 17 and 13 gives 22.
        switch(sca.getEntryType())
        {
            case 8:
                type = 17;
            break;
            case 9:
                type = 18;
            break;
            case 10:
                type = 19;
            break;
            case 11:
                type = 20;
            break;
            case 12:
                type = 21;
            break;
            case 13:
                type = 22;
            break;
            default:
                // Any entry type not listed stops processing instead of writing an entry with an
                // unknown type.
                throw new TractionRuntimeException("No way to process status change action " + sca, 0);
        }
        return type;
    }
    
}
