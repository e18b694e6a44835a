/*
 * Configures a TSI database journal stored as files, handing existence checks and journal-info
 * creation to TsiDbFileJournalInfo and reporting its type alias as "file".
 */
package tsi.config;

import com.bralatix.sdk.props.SimpleProperties;

import core.traction.journal.admin.JournalInfo;
import core.traction.journal.record.JournalCreationRecord;

import tsi.admin.TsiDbFileJournalInfo;
import tsi.admin.TsiDbJournalInfo;

/**
 * Configuration of a file-type TSI database journal.
 */
public class TsiDbFileJournalConfig extends AbstractTsiDbJournalConfig
{
    public static final TsiDbFileJournalConfig forMigration()
    {
        // A bare instance, with no further setup before it is returned.
        return new TsiDbFileJournalConfig();
    }
    
    @Override
    public final boolean
    exists()
    {
        return TsiDbFileJournalInfo.journalApparentlyExists(this);
    }

    @Override
    protected final TsiDbJournalInfo
    createJournalInfo(final JournalInfo.Mode mode)
    {
        return TsiDbFileJournalInfo.createInstance(this, mode);
    }

    @Override
    public final TsiDbFileJournalInfo
    createNewJournalInfoForCreation(final JournalCreationRecord create)
    {
        // The first user name comes from the "first_user_name" property; when that is absent, the
        // creation record's first named user's name is used, or "admin" when the record has no
        // first named user.
        return TsiDbFileJournalInfo.newJournalForCreation(this, create.displayName,
                SimpleProperties.loadString(getConfiguration(), "first_user_name",
                        (create.firstNamedUser == null) ?
                                "admin" :
                                    create.firstNamedUser.newUser.name));
    }

    @Override
    public final String getTypeAlias()
    {
        return "file";
    }
}
