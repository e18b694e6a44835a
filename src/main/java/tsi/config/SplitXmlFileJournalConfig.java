/*
 * Configuration for a split-XML journal kept under a directory. The constructor asks for the
 * "path" property, getPath reads that property back, and exists() hands this whole config to
 * SplitXmlFileJournalInfo.journalApparentlyExists.
 */
package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.journal.admin.JournalInfo;

import tsi.journal.splitxml.admin.SplitXmlFileJournalInfo;
import tsi.journal.splitxml.admin.SplitXmlJournalInfo;

public final class SplitXmlFileJournalConfig extends AbstractSplitXmlJournalConfig {
	
	public static final String PROP_NAME_JOURNAL_DIRECTORY_ROOT_PATH = "path";
	
	public SplitXmlFileJournalConfig(Configuration configuration) {
		super(configuration);

		// The returned value is not kept; the call is made during construction, and getPath
		// reloads the same property on each later call.
		getRequiredNonBlankProperty(configuration, PROP_NAME_JOURNAL_DIRECTORY_ROOT_PATH);
	}

	@Override
	public final boolean exists() {
		return (SplitXmlFileJournalInfo.journalApparentlyExists(this));
	}

	@Override
	public final String getNewJournalFormatVersionIdentifier() {
		return "0.1";
	}

	@Override
	protected final SplitXmlJournalInfo createJournalInfo(JournalInfo.Mode journalMode) {
		throw new NotQuiteImplementedException();
	}

	@Override
	public final String getTypeAlias() {
		return "splitxml_file";
	}
	
	public final String getPath() {
		// Reads the property again from the configuration on every call rather than caching it,
		// passing null as the default argument.
		return (SimpleProperties.loadString(getConfiguration(), PROP_NAME_JOURNAL_DIRECTORY_ROOT_PATH, null));
	}
}
