/*
 * Behaves exactly like TsiDbFileJournalConfig, adding only a constructor.
 */
package tsi.config;

import com.bralatix.sdk.Configuration;

public final class TsiDbJournalConfig extends TsiDbFileJournalConfig
{
	public TsiDbJournalConfig(Configuration config) {
		super(config);
	}
}
