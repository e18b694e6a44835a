package core.traction.util.journal;

/**
 * Encapsulates the details for simple Admin records.
 */
public abstract class AdmRecordDetails extends RecordDetails {

    public AdmRecordDetails(TsiDbReader<?, ?, ?> reader) {
        super(reader);
    }

    @Override
    public final String desc() {
        // The description is fixed to the record date, and the method is final, so subclasses
        // cannot change how admin records are described.
        return "admin " + getDate();
    }
}
