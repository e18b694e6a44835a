/*
 * Holds per-journal data for a split-XML journal and is created on demand through the cache loader
 * that the journal data service installs. It exposes no property set, and applying settings
 * changes copies them without storing them anywhere.
 */
package tsi.journal.splitxml.atom.data;

import com.google.common.cache.CacheLoader;
import com.bralatix.sdk.props.GetProperty;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.atom.data.JournalData;
import core.traction.journal.record.JournalSettingsChangeRecord;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import tsi.journal.splitxml.admin.SplitXmlJournalInfo;

public final class SplitXmlJournalData extends JournalData<SplitXmlJournalInfo> {
    protected static final CacheLoader<SplitXmlJournalInfo, SplitXmlJournalData> getCacheLoader() {
        // Each load builds a fresh data object from the journal info; caching and reuse are left
        // to the CachingJournalDataService that receives this loader.
        return new CacheLoader<>() {
            @Override
            public final SplitXmlJournalData load(SplitXmlJournalInfo journalInfo) throws Exception {
                return new SplitXmlJournalData(journalInfo);
            }
        };
    }

    protected SplitXmlJournalData(SplitXmlJournalInfo journalInfo) {
        super(journalInfo);
    }

    @Override
    public final GetProperty getProperties() {
        return null;
    }

    public final void applyChanges(final JournalSettingsChangeRecord changes) throws IOException {
        // A null or empty settings map returns at once; a null changes record itself fails here
        // with a NullPointerException when its field is read.
        if (CollectionsUtil.isNullOrEmpty(changes.settingsChanges)) {
            return;
        }

        final Map<String, String> fileChanges = new HashMap<>(changes.settingsChanges);
        if (!fileChanges.isEmpty()) {
            // settings changes are not persisted
        }
    }
}
