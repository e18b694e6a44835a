/*
 * User data service bound to one split-XML journal info at construction. Every lookup, listing,
 * user creation, settings change, shareable change and migration method throws
 * NotQuiteImplementedException, so no user data can be read or written through this service.
 */
package tsi.journal.splitxml.atom.data;

import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.NotQuiteImplementedException;

import core.traction.journal.atom.data.AbstractUserDataService;
import core.traction.journal.record.NewUserRecord;
import core.traction.journal.record.UserSettingsChangeRecord;

import java.io.IOException;
import java.util.stream.Stream;

import tsi.journal.splitxml.admin.SplitXmlJournalInfo;

public final class SplitXmlUserDataService
        extends AbstractUserDataService<SplitXmlJournalInfo, SplitXmlUserData, Void> {

    public SplitXmlUserDataService(SplitXmlJournalInfo journalInfo) {
        super(journalInfo);
    }

    @Override
    public final SplitXmlUserData getUserData(int userId) throws IOException {
        throw new NotQuiteImplementedException();
    }

    /**
     * Throws as soon as it is called, before any stream is returned, so callers cannot defer the
     * failure to a terminal operation.
     */
    public final Stream<SplitXmlUserData> getAllNamedUserDatas() {
        throw new NotQuiteImplementedException();
    }

    @Override
    public final void setPropertiesForNewUser(NewUserRecord newUser, Void auxiliary) throws IOException {
        throw new NotQuiteImplementedException();
    }

    @Override
    public final void changePropertiesForExistingUser(UserSettingsChangeRecord changes, Void auxiliary) throws IOException {
        throw new NotQuiteImplementedException();
    }

    @Override
    protected void applyShareableChanges(SplitXmlUserData user, UserSettingsChangeRecord changes, Void auxiliary) throws IOException, UnsupportedOperationException {
        throw new NotQuiteImplementedException();
    }

    public final void performStorageMigrations() throws CannotInitializeException {
        throw new NotQuiteImplementedException();
    }

    public final void performPropertyMigrations(double lastRunWith) {
        throw new NotQuiteImplementedException();
    }
}
