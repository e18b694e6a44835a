/*
 * Configures a database-backed journal: the constructor checks the jdbc_url property, and the
 * factory methods pass this config to DbJournalInfo and DbJournalInitializer, with the format
 * version taken from DbEngine.
 */
package tsi.config;

import com.bralatix.sdk.Configuration;

import core.traction.db.DbEngine;
import core.traction.db.DbJournalInitializer;
import core.traction.db.admin.DbJournalInfo;
import core.traction.journal.JournalInitializer;
import core.traction.journal.admin.JournalInfo;

public final class DbJournalConfig extends JournalConfig<DbJournalInfo>
{
    public static final String PROP_NAME_JDBC_URL = "jdbc_url";

    public DbJournalConfig(final Configuration providedConfig)
    {
        super(providedConfig);
        // Called only for its check during construction; any value it returns is not kept here.
        getRequiredProperty(providedConfig, PROP_NAME_JDBC_URL);
    }

    public final boolean exists()
    {
        return true;
    }

    @Override
    protected final DbJournalInfo createJournalInfo(final JournalInfo.Mode mode)
    {
        return new DbJournalInfo(this, mode);
    }

    public final JournalInitializer<DbJournalInfo> getJournalInitializer()
    {
        return DbJournalInitializer.createInstance(this);
    }

    public final String getNewJournalFormatVersionIdentifier()
    {
        return DbEngine.getFormatVersionIdentifier();
    }

    public final String getTypeAlias()
    {
        // Fixed alias naming this journal type.
        return "db";
    }

}
