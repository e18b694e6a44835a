/*
 * Serves journal settings as a cached view of the "setting" namespace of the journal
 * configuration. The configuration is obtained through a supplier instead of being captured when
 * the object is built.
 */
package tsi.atom.data;

import com.bralatix.sdk.props.DynamicForwardingGetProperty;
import com.bralatix.sdk.props.GetProperty;

import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.data.JournalData;

import java.util.function.Supplier;

public class AbstractJournalConfigurationJournalData<J extends JournalInfo<J>> extends JournalData<J> {

	/**
	 * journalInfo is read only when the lambda runs, and it is already set by super(journalInfo)
	 * before field initializers execute.
	 */
	private final Supplier<GetProperty> fromJournalData = ()->{ return journalInfo.getJournalConfig().getConfiguration(); };
	private final GetProperty propsWithCache = DynamicForwardingGetProperty.wrap(fromJournalData)
			.getNamespace("setting")
			.withCache();

	public AbstractJournalConfigurationJournalData(J journalInfo) {
		super(journalInfo);
	}


	@Override
	public final GetProperty getProperties() {
		return propsWithCache;
	}

}
