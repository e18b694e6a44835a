package tsi.sdk;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.bralatix.TractionServer;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.list.StandardListType;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.Engine;
import core.traction.sdk.BehindTheLicenceCheck;
import tsi.http.NoHttpServletRequest;
import tsi.view.URLspec;

/**
 * The project edit checks, in this JVM on the tests' journal: a new user holds own-edit (EDIT_OWN) but not edit
 * (EDIT) in Demo.
 */
class EditChecksTest {

    /** A project's goals list is ordered by those who may edit the project: the throwing check refuses as the query does. */
    @Test
    void projectGoalsListNeedsEditNotOwnEdit() throws Exception {
        BehindTheLicenceCheck.openJournal(TractionServer.newJournalHome().toFile());
        Context admin = BehindTheLicenceCheck.superUserContext();
        BehindTheLicenceCheck.submit((core.traction.sdk.AbstractJournalOperation<?, ?>) admin.getSdkFactory()
                .createNewUser("ownedit", "ownedit-password", true, false, null, null, SimpleProperties.emptyGetProperty()));
        Context user = NoHttpServletRequest.createInitializedInstance(new URLspec(), Engine.atoms.getUser("ownedit")).ctx;
        Project demo = user.getSdkFactory().createProject("Demo");
        ListContext goals = user.getSdkFactory().createListContext(StandardListType.GOALS, String.valueOf(demo.getId()));
        assertFalse(goals.checkEditQ(user));
        assertThrows(AuthenticationException.class, () -> goals.checkEditX(user));
        assertTrue(goals.checkEditQ(admin));
        goals.checkEditX(admin);
    }
}
