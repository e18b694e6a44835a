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
import java.util.Set;

import tsi.admin.StandardAdminEventListeners;

/**
 * Abstract class implementing common methods for the JournalManager
 * 
 * @param <J> The class of JournalInfo being used in this api
 * @param <D> The Journal Change record
 * @param <S> The Journal Data Service
 * @param <A> Auxiliary data - extra data that can be used during specific actions
 */
public abstract class AbstractJournalManager<J extends JournalInfo<J>, D, S extends JournalDataService<J, ?, A>, A>
        extends AbstractManager<J, D, J, JournalEventManager<D, J>, S> implements JournalManager<D, J> {

    /**
     * Receives the start, failed and finish callbacks around every data service write made by this
     * manager. The auxiliary value it returns is passed through unchanged.
     */
    private final DataServiceManager<? super JournalSettingsChangeRecord, A> dataServiceManager;

    /**
     * If a record property uses a '.' in a propName, but we now use '_', change the record
     * @param namespace the namespace of the property
     * @param name the name of the property
     * @param properties the collection of properties from a record
     * @param changes map to store changes to settings in
     */
    private static final void dotToUnderscore(final String namespace, final String name, GetProperty properties,
            Map<String, String> changes) {
        //create propname with '.' delimiter
        String dotPropName = SimplePropertyNameMapper.ns(namespace, name, '.');
        //does old journal still use this
        String value = properties.getProperty(dotPropName);
        // A null result means the journal has no dot-delimited form of this property, so no change
        // is recorded for it. Setting the old name to null in the changes map marks it for
        // removal.
        if (value != null) {
            //remove '.' version
            changes.put(dotPropName, null);
            //set new property
            changes.put(SimplePropertyNameMapper.ns(namespace, name), value);
        }
    }

    public AbstractJournalManager(final J journalInfo, final JournalEventManager<D, J> events, S dataService,
            DataServiceManager<? super JournalSettingsChangeRecord, A> dataServiceManager) {
        super(journalInfo, events, dataService);
        this.dataServiceManager = dataServiceManager;
    }

    /**
     * Fetches the base of a settings change record
     * @return a new auto change settings record
     */
    private final JournalSettingsChangeRecord getBaseAutoJournalSettingsRecord() {
        JournalSettingsChangeRecord record = new JournalSettingsChangeRecord();
        setBaseAutoAdminRecordProperties(record);
        // Objects.toString with a null default keeps a missing UUID as null instead of the string
        // "null".
        record.journalUuid = Objects.toString(journalInfo.getUuid(), null);
        return record;
    }

    @Override
    public final void initStandardJournalChangeListener(Set<String> propertiesOfInterest) {
        // The listener is registered only for the property names in the given set.
        events.addJournalChangeListener(propertiesOfInterest, StandardAdminEventListeners.getJournalChangeListener());

    }

    @Override
    public final void migratePropertyNames() throws IOException {
        // Every change goes into one record, so a single write applies all of them or the failure
        // callback reverts all of them.
        JournalSettingsChangeRecord record = getBaseAutoJournalSettingsRecord();
        GetProperty journalProps = journalInfo.getJournalData().getProperties();
        //remove the settings whose value is the string "null"
        for (String propName : journalProps.getPropertyNames()) {
            String value = journalProps.getProperty(propName);
            // Only the literal four-character string "null" matches here. A property that is
            // actually absent returns null and is left alone.
            if ("null".equals(value)) {
                record.getSettingsChangesForWrite().put(propName, null);
            }
        }
        //rename the '.'-delimited custom label action set properties to '_'
        dotToUnderscore("customlabelactionset", "active", journalProps,
                record.getSettingsChangesForWrite());
        // Each call below adds to the same changes map. If the map stays empty, no data service
        // write is started at all.
        dotToUnderscore("customlabelactionset", "inactive", journalProps,
                record.getSettingsChangesForWrite());
        dotToUnderscore("customlabelactionset", "maxid", journalProps,
                record.getSettingsChangesForWrite());

        //remove the old properties if there are any
        if (!CollectionsUtil.isNullOrEmpty(record.settingsChanges)) {
            // The start callback runs only when there is at least one change to write.
            A auxiliary = dataServiceManager.onStartDataServiceChanges(record);
            try {
                //make changes
                dataService.changePropertiesForExistingJournal(record, auxiliary);
            } catch (Exception e) {
                //revert if we can't actually change properties
                dataServiceManager.onFailedDataServiceChanges(record, auxiliary);
                // A failure is reverted and then passed on to the caller, and the finish callback
                // is skipped.
                if (e instanceof IOException) {
                    throw (IOException) e;
                }
                throw new IOException(e);
            }
            // The finish callback runs only after the write succeeded.
            dataServiceManager.onFinishDataServiceChanges(record, auxiliary);
        }
    }

}
