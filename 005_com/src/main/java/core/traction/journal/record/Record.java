package core.traction.journal.record;

import com.bralatix.sdk.db.JdbcUtil;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/** Base class for Journal records. */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class Record {
    /** All types of Journal records, each with the class used for it. */
    public enum Type {
        /**
         * Declaration order fixes each constant's ordinal, which ordinal2type maps back from;
         * inserting or reordering constants changes the type that a stored ordinal resolves to.
         */
        Journal,
        NewUser,
        NewProject,
        JournalSettingsChange,
        ServerSettingsChange,
        UserSettingsChange,
        ProjectSettingsChange,
        LabelNameManagement,
        ProjectDeletion,
        Article,
        Edit,
        SingleReclassify,
        MultiReclassify,
        StatusChange,
        Erasure,
        RebuildNameHistory,
        PrivateDraft,
        TempFile,
        ProfilePicture,
        IdCollection,
        MoveEntries,
        LabelNameSettingsChange,
        NewLabelName;

        /** Returns the Type corresponding to the given ordinal, or null if the input is negative or too large to
         * correspond to a valid Type. */
        public static final Type ordinal2type(final int ord) {
            // Both negative and too-large ordinals yield null rather than an exception, so callers
            // must check for null.
            if (ord < 0)
                return null;

            final Type[] values = values();
            if (ord >= values.length)
                return null;

            return values[ord];
        }

        /** Returns the class that this record type uses, or null if it has none. */
        public final Class<? extends Record> getRecordClass() {
            // A constant added to Type without a case here falls through to default and has no
            // record class.
            switch (this) {
                case Journal:
                    return JournalRecord.class;
                case NewUser:
                    return NewUserRecord.class;
                case NewProject:
                    return NewProjectRecord.class;
                case JournalSettingsChange:
                    return JournalSettingsChangeRecord.class;
                case ServerSettingsChange:
                    return ServerSettingsChangeRecord.class;
                case UserSettingsChange:
                    return UserSettingsChangeRecord.class;
                case ProjectSettingsChange:
                    return ProjectSettingsChangeRecord.class;
                case LabelNameManagement:
                    return LabelNameManagementRecord.class;
                case ProjectDeletion:
                    return ProjectDeletionRecord.class;
                case Article:
                    return NewContentEntryRecord.class;
                case Edit:
                    return ContentEntryEditRecord.class;
                case SingleReclassify:
                    return SingleReclassifyRecord.class;
                case MultiReclassify:
                    return MultiReclassifyRecord.class;
                case StatusChange:
                    return StatusChangeRecord.class;
                case Erasure:
                    return ErasureRecord.class;
                case RebuildNameHistory:
                    return RebuildNameHistoryRecord.class;
                case PrivateDraft:
                    return PrivateDraftRecord.class;
                case TempFile:
                    return TempFileRecord.class;
                case ProfilePicture:
                    return ProfilePictureRecord.class;
                case IdCollection:
                    return IdCollectionRecord.class;
                case MoveEntries:
                    return MoveEntriesRecord.class;
                case LabelNameSettingsChange:
                    return LabelNameSettingsChangeRecord.class;
                // NewLabelName has no case above, so it reaches this branch and returns null.
                default:
                    return null;
            }
        }
    }

//================================================================================
// Properties
//================================================================================

    /** The UUID with which the record is identified. */
    public String uuid;

    /** The UUID of this record's parent record. */
    public String parentUuid;

    /** The date of the record. */
    public Date date;

    /** The user who created the record. */
    public UserField user;

//================================================================================
// Constructors
//================================================================================

    public Record() {
        // Only the no-argument constructor generates a fresh UUID; date and user stay null until
        // set, e.g. by RecordUtil.setBasicRecordFields.
        this.uuid = JdbcUtil.newIdString();
    }

    /**
     * Takes the UUID as given; date and user are left null.
     */
    public Record(String uuid) {
        this.uuid = uuid;
    }

    public Record(String uuid, Date date, UserField user) {
        this.uuid = uuid;
        this.date = date;
        this.user = user;
    }

//================================================================================
// Methods
//================================================================================

    // toString /////////////////////////////////////////////////////////////////////

    /** Returns the Java class name of this record type followed by the record's UUID and date. */
    @Override
    public String toString() {
        return recordTypeToString() + ": " + basicRecordToString();
    }

    /** Returns the Java class name of this record type. */
    protected final String recordTypeToString() {
        return this.getClass().getName();
    }

    /** Returns the record's UUID and date. */
    protected final String basicRecordToString() {
        // A null date prints as "null", e.g. " (abc@null)"; the leading space is part of the
        // returned text.
        return " (" + uuid + "@" + date + ")";
    }

//================================================================================
// API
//================================================================================

    /** Returns the type of the Record. */
    public abstract Type getType();
}
