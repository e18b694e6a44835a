/*
 * Base configuration for split-XML journals, typed to SplitXmlJournalInfo, that passes the
 * Configuration straight to JournalConfig; getJournalInitializer is final, so subclasses cannot
 * replace it.
 */
package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.NotQuiteImplementedException;

import core.traction.journal.JournalInitializer;

import tsi.journal.splitxml.admin.SplitXmlJournalInfo;

public abstract class AbstractSplitXmlJournalConfig extends JournalConfig<SplitXmlJournalInfo> {

	protected AbstractSplitXmlJournalConfig(Configuration config) {
		super(config);
	}

	@Override
	public final JournalInitializer<SplitXmlJournalInfo> getJournalInitializer() {
		throw new NotQuiteImplementedException(); // FIXME
	}

}
