/*
 * Base for every journal record; each record carries a UUID, an optional parent UUID, a date and
 * the acting user, and names its kind through Type. Type converts ordinals to constants and maps
 * each kind to the class that holds it. The no-arg constructor, which JAXB and the subclasses use,
 * gives each record a fresh UUID.
 */
package core.traction.journal.record;

import com.bralatix.sdk.db.JdbcUtil;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Date;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class JournalRecord {
    
    /**
     * Each constant's position is its ordinal, which ordinal2type relies on, so inserting or
     * reordering constants changes which kind a number yields.
     */
    public enum Type {
        JOURNAL_CREATION,
        USER_CREATION, PROJECT_CREATION,
        JOURNAL_SETTINGS_CHANGE, SERVER_SETTINGS_CHANGE, USER_SETTINGS_CHANGE, PROJECT_SETTINGS_CHANGE,
        LABEL_NAME_MANAGEMENT, PROJECT_DELETION,
        CONTENT_ENTRY_CREATION, ENTRY_EDIT, SINGLE_RECLASSIFY, MULTI_RECLASSIFY, ENTRY_STATUS_CHANGE, ENTRY_ERASURE,
        PAGE_NAME_HISTORY_REBUILD,
        PRIVATE_DRAFT,
        TEMP_FILE, PROFILE_PICTURE,
        ID_COLLECTION,
        ENTRY_MOVE,
        LABEL_NAME_SETTINGS_CHANGE,
        LABEL_NAME_CREATION,
        NO_OP,
        ;
        
        public static final Type ordinal2type(int ord) {
            // Out-of-range input returns null instead of throwing: 0 gives JOURNAL_CREATION, while
            // -1 or 24 give null.
            if (ord<0) return null;
            Type[] values = values();
            if (ord>=values.length) return null;
            else return values[ord];
        }
        
        public final Class<? extends JournalRecord> getRecordClass() {
            Class<? extends JournalRecord> ret;
            // LABEL_NAME_CREATION and NO_OP have no case and fall to default, so they yield null.
            switch (this) {
            case JOURNAL_CREATION:          ret = JournalCreationRecord.class;          break;
            case USER_CREATION:             ret = NewUserRecord.class;                  break;
            case PROJECT_CREATION:          ret = NewProjectRecord.class;               break;
            case JOURNAL_SETTINGS_CHANGE:   ret = JournalSettingsChangeRecord.class;    break;
            case SERVER_SETTINGS_CHANGE:    ret = ServerSettingsChangeRecord.class;     break;
            case USER_SETTINGS_CHANGE:      ret = UserSettingsChangeRecord.class;       break;
            case PROJECT_SETTINGS_CHANGE:   ret = ProjectSettingsChangeRecord.class;    break;
            case LABEL_NAME_MANAGEMENT:     ret = LabelNameManagementRecord.class;      break;
            case PROJECT_DELETION:          ret = ProjectDeletionRecord.class;          break;
            case CONTENT_ENTRY_CREATION:    ret = NewContentEntryRecord.class;          break;
            case ENTRY_EDIT:                ret = ContentEntryEditRecord.class;         break;
            case SINGLE_RECLASSIFY:         ret = SingleReclassifyRecord.class;         break;
            case MULTI_RECLASSIFY:          ret = MultiReclassifyRecord.class;          break;
            case ENTRY_STATUS_CHANGE:       ret = StatusChangeRecord.class;             break;
            case ENTRY_ERASURE:             ret = ErasureRecord.class;                  break;
            case PAGE_NAME_HISTORY_REBUILD: ret = RebuildNameHistoryRecord.class;       break;
            case PRIVATE_DRAFT:             ret = PrivateDraftRecord.class;             break;
            case TEMP_FILE:                 ret = TempFileRecord.class;                 break;
            case PROFILE_PICTURE:           ret = ProfilePictureRecord.class;           break;
            case ID_COLLECTION:             ret = IdCollectionRecord.class;             break;
            case ENTRY_MOVE:                ret = MoveEntriesRecord.class;              break;
            case LABEL_NAME_SETTINGS_CHANGE: ret = LabelNameSettingsChangeRecord.class; break;
            default: ret = null; break;
            }
            return ret;
        }
    }

    
    // constructors
    
    public JournalRecord() {
        // A new record gets a fresh UUID at once; date, user and parent stay null until set.
        this.uuid = JdbcUtil.newIdString();
    }

    public JournalRecord(String uuid) {
        this.uuid = uuid;
    }
    
    public JournalRecord(String uuid, Date date, UserField user) {
        this.uuid = uuid;
        this.date = date;
        this.user = user;
    }
    

    // other methods
    
    @Override
    public String toString() {
        // For a record with UUID u and no date, this prints the class name, ": ", then "
        // (u@null)", leaving two spaces after the colon.
        return recordTypeToString() + ": " + basicRecordToString();
    }

    public abstract Type getType();

    protected final String recordTypeToString() {
        // Uses the runtime class, so each subclass reports its own fully qualified name.
        return getClass().getName();
    }

    protected final String basicRecordToString() {
        return " (" + uuid + "@" + date + ")";
    }
    

    // fields

    public String uuid;
    /**
     * None of the constructors here set this.
     */
    public String parentUuid;
    public Date date;
    public UserField user;
}
