/*
 * Journal configuration for file-backed journals. It delegates existence checks and journal info
 * creation to TsiDbFileJournalInfo and reports "file" as its type alias.
 */
package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.journal.admin.JournalInfo;
import core.traction.journal.record.JournalCreationRecord;

import tsi.admin.TsiDbFileJournalInfo;
import tsi.admin.TsiDbJournalInfo;

public class TsiDbFileJournalConfig extends AbstractTsiDbJournalConfig
{
	// Only meant for migrations.
	public static final TsiDbFileJournalConfig forMigration(Configuration config)
	{
		return new TsiDbFileJournalConfig(config);
	}
	
	public TsiDbFileJournalConfig(Configuration config) {
		super(config);
	}
	
	@Override
	public final boolean exists()
	{
		return TsiDbFileJournalInfo.journalApparentlyExists(this);
	}
	
	@Override
	protected final TsiDbJournalInfo createJournalInfo(JournalInfo.Mode mode)
	{
		return TsiDbFileJournalInfo.createInstance(this, mode);
	}
	
	@Override
	public final TsiDbFileJournalInfo createNewJournalInfoForCreation(JournalCreationRecord record)
	{
		// The first user name comes from first_user_name in the configuration if set. Otherwise it
		// is the record's first named user's name, or "admin" when the record has no first named
		// user.
		return TsiDbFileJournalInfo.newJournalForCreation(
				this, 
				record.displayName, 
				SimpleProperties.loadString(this.getConfiguration(), 
						"first_user_name", 
						record.firstNamedUser==null? "admin" : record.firstNamedUser.newUser.name));
	}

	@Override
	public final String getTypeAlias() {
		return "file";
	}
}
