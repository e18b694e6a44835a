/*
 * Collects property changes for one journal and saves them as a single journal settings-change
 * record. Journals have no special properties, so every special-property hook reports none and all
 * changes travel through the ordinary local change set inherited from NamedAtomPropChanges. On
 * save, the record is filled with the journal's UUID, the admin user and those local changes, then
 * handed to the engine's processor. Any settings-change exception that the processor reports is
 * rethrown to the caller.
 */
package tsi.sdk.props;

import com.bralatix.sdk.admin.AdminRecord;
import com.bralatix.sdk.admin.SettingsChangeException;

import core.traction.Engine;
import core.traction.journal.atom.data.JournalData;
import core.traction.journal.record.JournalSettingsChangeRecord;
import core.traction.journal.record.processor.SettingsChangeRecordProcessor;
import core.traction.sdk.UserContext;

import java.util.Objects;

import tsi.sdk.Context_;

public final class JournalPropChanges extends NamedAtomPropChanges<String, JournalData<?>, JournalSettingsChangeRecord> {
    private final SpecialJournalChanges specialChanges = new SpecialJournalChanges();
    
    /**
     * The constructor is private, so instances come only from this factory.
     */
    public static final JournalPropChanges createReadWrite(JournalData<?> journalData, UserContext adminUserContext) {
        return new JournalPropChanges(journalData, adminUserContext);
    }
    
    private JournalPropChanges(JournalData<?> journalData, UserContext adminUserContext) {
        super(journalData, adminUserContext);
    }

    /**
     * These four hooks answer false or null because a journal has no special properties, leaving
     * every property to the ordinary change set.
     */
    @Override
    protected final boolean isSpecialPropertyName(String propName) {
        return false;
    }
    
    @Override
    protected final String getSpecialProperty(String propName) {
        return null;
    }
    
    @Override
    protected final boolean putSpecialProperty(String propName, String propValue) {
        return false;
    }
    
    @Override
    protected final boolean hasSpecialChanges() {
        return false;
    }
    
    @Override
    protected final void save(AdminRecord adminRec) throws SettingsChangeException {
        JournalSettingsChangeRecord record = new JournalSettingsChangeRecord();
        // A null UUID stays null in the record rather than becoming the text "null", because null
        // is given as the fallback.
        record.journalUuid = Objects.toString(data.getUuid(), null);
        applyAdminUser(record);
        specialChanges.applyToRecord(record);
        changes.getLocals().copyTo(record.getSettingsChangesForWrite());
        
        // The processor reports failure inside its result instead of throwing, so the exception is
        // raised here for the caller of save.
        SettingsChangeRecordProcessor.Result result = Engine.processors.processJournalSettingsChangeRecord(record);
        if (result.settingsChangeException() != null) {
            throw result.settingsChangeException();
        }
    }

    /**
     * No events are fired for journal changes.
     */
    @Override
    protected final void fireEvents(Context_ ctx) {
    }
    
    @Override
    protected final String specialChangesToString() {
        return specialChanges.toString();
    }
    
    /**
     * Has no state, so every instance equals every other and all share hash code 0, keeping equals
     * and hashCode consistent.
     */
    private static final class SpecialJournalChanges {
        // journals have no special changes to apply
        private final void applyToRecord(JournalSettingsChangeRecord record) {
        }
    
        @Override
        public final boolean equals(Object other) {
            if (other instanceof SpecialJournalChanges) {
                return true;
            }
            return false;
        }
        
        @Override
        public final int hashCode() {
            int ret = 0;
            return ret;
        }
    
        @Override
        public final String toString() {
            return "special journal changes";
        }
    }
}
