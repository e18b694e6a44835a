/*
 * Holds the journal-wide admin write that migrates stored journal property names.
 * migratePropertyNames reads the journal's current properties and collects deletions and renames
 * into one settings-change record, stamped by getBaseAutoJournalSettingsRecord. If anything
 * changed, it sends the whole record to the data service in one call, wrapped in the
 * DataServiceManager start, failed and finish callbacks. initStandardJournalChangeListener only
 * registers the shared standard listener with the journal event manager.
 */
package core.traction.journal.admin;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.admin.event.JournalEventManager;
import core.traction.journal.atom.data.JournalDataService;
import core.traction.journal.record.JournalSettingsChangeRecord;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import tsi.admin.StandardAdminEventListeners;

abstract public class AbstractJournalManager<
	J extends JournalInfo<J>, 
	D, 
	S extends JournalDataService<J, ?, A>, 
	A
>
extends AbstractManager<
	J, 
	D, 
	J, 
	JournalEventManager<D, J>,
	S
>
implements
	JournalManager<D, J>
{
	/**
	 * Callback hooks that bracket each write; the value A returned by onStartDataServiceChanges is
	 * handed to the data service call and then to the failed or finish callback for the same
	 * record.
	 */
	private final DataServiceManager<? super JournalSettingsChangeRecord, A> dataServiceManager;
	
	
	/**
	 * Queues a rename from the dotted name to the two-argument form of the name. For example, with
	 * ns "customlabelactionset", name "active" and a stored value v under the dotted name, the map
	 * gets the dotted name mapped to null and the new name mapped to v. If the dotted name is
	 * absent, the map is left untouched.
	 */
	private static final void dotToUnderscore(String ns, String name, GetProperty source, Map<String, String> changes) {
		String dotPropName = SimplePropertyNameMapper.ns(ns, name, '.');
		
		String value = source.getProperty(dotPropName);
		if (value != null) {
			changes.put(dotPropName, null); // delete old dot-ed property
			changes.put(SimplePropertyNameMapper.ns(ns, name), value); // create new underscore property
		}
	}
	
	
	public AbstractJournalManager(
		J journalInfo,
		JournalEventManager<D, J> events,
		S dataService,
		DataServiceManager<? super JournalSettingsChangeRecord, A> dataServiceManager
	) {
		super(journalInfo, events, dataService);
		
		this.dataServiceManager = dataServiceManager;
	}
	
	
	/**
	 * Stamps the record with the automatic admin user and this journal's UUID; Objects.toString
	 * leaves journalUuid null, rather than the text "null", when the journal has no UUID.
	 */
	final private JournalSettingsChangeRecord getBaseAutoJournalSettingsRecord() {
		JournalSettingsChangeRecord r = new JournalSettingsChangeRecord();
		this.setBaseAutoAdminRecordProperties(r);
		
		r.journalUuid = Objects.toString(this.journalInfo.getUuid(), null);
		
		return r;
	}

	@Override
	final public void initStandardJournalChangeListener(final String[] propertyNames) {
		this.events.addJournalChangeListener(propertyNames, StandardAdminEventListeners.getJournalChangeListener());
	}
	
	
	@Override
	final public void migratePropertyNames() throws IOException {
		final JournalSettingsChangeRecord r = this.getBaseAutoJournalSettingsRecord();
		// The properties are read once up front; every change below is only queued in r's map and
		// written together later.
		final GetProperty journalProps = this.journalInfo.getJournalData().getProperties();
		
		// properties stored with the string value "null" are marked for deletion
		for (String propName : journalProps.getPropertyNames()) {
			String value = journalProps.getProperty(propName);
			if ("null".equals(value)) {
				r.getSettingsChangesForWrite().put(propName, null);
			}
		}
		
		// custom label actions settings
		// migrate the remaining dotted custom label action property names to underscore
		dotToUnderscore("customlabelactionset", "active", journalProps, r.getSettingsChangesForWrite());
		dotToUnderscore("customlabelactionset", "inactive", journalProps, r.getSettingsChangesForWrite());
		dotToUnderscore("customlabelactionset", "maxid", journalProps, r.getSettingsChangesForWrite());
		
		// only write if changes have been made
		if (CollectionsUtil.isNullOrEmpty(r.settingsChanges)) {
			return;
		}
		
		// Finish is reached only on success; on failure the failed callback runs and the exception
		// is passed on to the caller.
		final A auxiliary = this.dataServiceManager.onStartDataServiceChanges(r);
		try {
			this.dataService.changePropertiesForExistingJournal(r, auxiliary);
		} catch (Exception e) {
			this.dataServiceManager.onFailedDataServiceChanges(r, auxiliary);
			// Callers only ever see IOException: an IOException is rethrown as is, and any other
			// exception, runtime ones included, is wrapped.
			if (e instanceof IOException) {
				throw (IOException) e;
			}
			throw new IOException(e);
		}
		this.dataServiceManager.onFinishDataServiceChanges(r, auxiliary);
	}
}
