package com.bralatix.sdk.iter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.bralatix.TractionServer;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;

import core.traction.sdk.BehindTheLicenceCheck;

/**
 * The reclassify filter of label names, in this JVM on the tests' journal, with the server's super user.
 */
class CanReclassifyLabelNameFilterTest {

    /** A label name of Demo that the user may reclassify with passes the filter. */
    @Test
    void keepsALabelNameTheUserMayReclassifyWith() throws Exception {
        BehindTheLicenceCheck.openJournal(TractionServer.newJournalHome().toFile());
        Context admin = BehindTheLicenceCheck.superUserContext();
        LabelName label = admin.getSdkFactory().createProject("Demo").getLabelNames(admin).getAll().next();
        assertTrue(admin.getSecurityManager().checkReclassifyQ(label));
        assertTrue(new CanReclassifyLabelNameFilter(admin.getSecurityManager()).test(label));
    }
}
