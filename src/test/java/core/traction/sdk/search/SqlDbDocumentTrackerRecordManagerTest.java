package core.traction.sdk.search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.bralatix.TractionServer;
import com.bralatix.sdk.search.DocumentStatus;
import com.bralatix.sdk.search.DocumentTracker;
import com.bralatix.sdk.search.TrackedDocumentId;

import core.traction.Engine;
import core.traction.sdk.BehindTheLicenceCheck;

/**
 * The search document tracker's records in the tests' journal database.
 */
class SqlDbDocumentTrackerRecordManagerTest {

    @BeforeAll
    static void open() throws Exception {
        BehindTheLicenceCheck.openJournal(TractionServer.newJournalHome().toFile());
        Engine.journal.docStatusTrackerManager().init();
    }

    /** Retrying a document whose removal failed queues it for removal again, not for indexing. */
    @Test
    void retryOfAFailedRemovalQueuesTheRemoval() throws Exception {
        DocumentStatusTrackerRecordManager records = Engine.journal.docStatusTrackerManager();
        TrackedDocumentId id = TrackedDocumentId.createInstanceFromRecordData("1:7", DocumentTracker.SupportedDocumentType.ENTRY, 1, false);
        records.setStatus("retrytest", id, DocumentStatus.ERROR_REMOVE, null, null);
        records.retry("retrytest", List.of(id), null);
        assertEquals(DocumentStatus.NEEDS_REMOVE, records.getRecord("retrytest", id.getId()).getStatus());
    }
}
