/*
 * Single shared service that hands out cached SplitXmlJournalData for each journal and routes
 * settings changes to the right journal. A change is matched to its journal by comparing the
 * record's uuid with each known split-XML journal's configured journal_guid, and the changes are
 * then applied to that journal's data object. Creating data for a new journal throws
 * NotQuiteImplementedException.
 */
package tsi.journal.splitxml.atom.data;

import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.data.CachingJournalDataService;
import core.traction.journal.record.JournalCreationRecord;
import core.traction.journal.record.JournalSettingsChangeRecord;

import java.io.IOException;
import java.util.Collections;

import tsi.admin.ServerAdmin;
import tsi.journal.splitxml.admin.SplitXmlJournalInfo;

public final class SplitXmlJournalDataService extends CachingJournalDataService<SplitXmlJournalInfo, SplitXmlJournalData, Void> {

    private static final SplitXmlJournalInfo getTargetJournalInfo(String journalID) {
        // Scans only journals of the "splitxml" kind and returns the first one whose journal_guid
        // equals journalID. A journal with no guid configured yields null from loadString and
        // never matches, and null is returned when nothing matches.
        for (JournalInfo<?> ji : ServerAdmin.getDbList().getKnownDbs(Collections.singleton("splitxml"))) {
            if (journalID.equals(SimpleProperties.loadString(ji.getJournalConfig().getConfiguration(), "journal_guid", (String) null))) {
                // The cast depends on the "splitxml" filter returning only SplitXmlJournalInfo
                // objects.
                return (SplitXmlJournalInfo) ji;
            }
        }

        return null;
    }

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static final SplitXmlJournalDataService instance = new SplitXmlJournalDataService();

    public static final SplitXmlJournalDataService getInstance() {
        return instance;
    }

    private SplitXmlJournalDataService() {
        super(SplitXmlJournalData.getCacheLoader());
    }

    @Override
    public final void changePropertiesForExistingJournal(final JournalSettingsChangeRecord changes, final Void notUsed) throws IOException {
        // The uuid is checked before the lookup because the lookup calls equals on it and would
        // otherwise fail inside the loop.
        if (changes.uuid == null) {
            throw new NullPointerException("GUID");
        }
        SplitXmlJournalInfo journalInfo = getTargetJournalInfo(changes.uuid);
        if (journalInfo == null) {
            throw new IllegalArgumentException("Unknown XmlFileJournalInfo GUID '" + changes.uuid + "'");
        }
        // getJournalData goes through the cache, so the first change to a journal also triggers
        // the loader that creates its data object.
        getJournalData(journalInfo).applyChanges(changes);
    }

    @Override
    public final SplitXmlJournalData saveNewJournalData(final JournalCreationRecord newJournal, final Void notUsed) throws IOException {
        throw new NotQuiteImplementedException();
    }
}
