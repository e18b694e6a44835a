/*
 * Copies the author and date of a simple admin record onto an AdminRecord, on top of the shared
 * details and "admin" description from AdmRecordDetails.
 */
package core.traction.util.journal;

import core.traction.journal.record.AdminRecord;
import core.traction.journal.record.UserField;

/**
 * Encapsulates the details for various simple Admin records.
 */
public final class AdminRecordDetails extends AdmRecordDetails {

    public AdminRecordDetails(TsiDbReader<?, ?, ?> reader) {
        super(reader);
    }

    public final void copyToRecord(AdminRecord rec) {
        rec.user = UserField.fromUser(getAuthorUser());
        rec.date = getDate();
    }
}
