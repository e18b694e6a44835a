/*
 * Keeps one user's private drafts in that user's DraftTable and converts between the table's Draft
 * entries and PrivateDraftRecord. Saving writes a draft's saved values, its id and its autosave
 * flag as properties into an in-memory buffer, then hands the decoded text to DraftTable. Every
 * read loads the user's drafts, converts each one, drops any that convert to null, and then
 * filters by id or by the type derived from main type and subtype. Bulk deletion loads the table
 * once, removes each matching entry and its file, and saves the table at the end.
 */
package tsi.file;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.edit.PersonalDraftType;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.draft.PrivateDraftManager;
import core.traction.journal.draft.PrivateDraftUtil;
import core.traction.journal.record.PrivateDraftRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tsi.atom.TsiDbUser;
import tsi.ui.HtmlOutputStream;

public final class FileDraftManager implements PrivateDraftManager {

    /**
     * Owner of every draft this instance reads or writes; it is fixed at construction and passed
     * to each DraftTable call.
     */
    private final TsiDbUser user;

    private FileDraftManager(TsiDbUser user) {
        this.user = user;
    }

    /**
     * Builds a new instance on every call rather than reusing one per user.
     */
    public static final FileDraftManager getInstance(TsiDbUser user) {
        return new FileDraftManager(user);
    }

    /**
     * A null set means no filter, so every type matches; an empty set matches nothing.
     */
    private static final boolean matchesRequestedType(Set<PersonalDraftType> types, PersonalDraftType type) {
        if (types == null) {
            return true;
        }

        return types.contains(type);
    }

    @Override
    public final void saveDraft(Context context, PrivateDraftRecord draft) {
        ByteArrayOutputStream baos = null;
        HtmlOutputStream put = null;
        try {
            baos = new ByteArrayOutputStream();
            put = new HtmlOutputStream(baos);

            // The draft's own values are written first, so the draftid and autosave properties
            // follow any saved entries that have the same keys.
            for (Map.Entry<String, String> e : draft.getSavedValues().entrySet()) {
                put.putProperty(e.getKey(), e.getValue());
            }

            put.putProperty("draftid", draft.getId());
            put.putProperty("autosave", String.valueOf(draft.isAutoSave()));

            // The "mne_draft" saved value is passed as its own argument; if that key is absent,
            // the map lookup yields null.
            DraftTable.saveDraft(user, draft.getSavedValues().get("mne_draft"), draft.getId(),
                    baos.toString(Encoding.getInternalEncoding()));
        } catch (Exception e) {
            // Any failure while writing or storing is rethrown unchecked, wrapped in
            // TractionRuntimeException.
            throw new TractionRuntimeException(e);
        } finally {
            // Runs on success and on failure; the property stream is closed before the buffer it
            // writes into.
            FileUtil.close(put);
            FileUtil.close(baos);
        }
    }

    @Override
    public final void saveDrafts(Context context, Collection<PrivateDraftRecord> drafts) {
        // Each draft is saved on its own; if one throws, the loop stops and the drafts saved
        // before it stay stored.
        for (PrivateDraftRecord draft : drafts) {
            saveDraft(context, draft);
        }
    }

    @Override
    public final void deleteDraft(Context context, String id) {
        DraftTable.removeDraft(user, id);
    }

    @Override
    public final void deleteDrafts(Context context, Collection<String> ids) {
        for (String id : ids) {
            deleteDraft(context, id);
        }
    }

    @Override
    public final PrivateDraftRecord getDraft(Context context, String id) {
        // Returns null when the table has no draft with this id.
        Draft d = DraftTable.getDraft(user, id);
        if (d != null) {
            return d.toPrivateDraftRecord();
        }
        return null;
    }

    @Override
    public final List<PrivateDraftRecord> getDrafts(Context context, Set<String> ids) {
        // Loads all of the user's drafts and filters them in memory by uuid; for example, ids
        // {"a"} over stored drafts a and b returns only a.
        List<Draft> drafts = DraftTable.getDrafts(user);
        List<PrivateDraftRecord> ret = new ArrayList<PrivateDraftRecord>();
        for (Draft d : drafts) {
            PrivateDraftRecord rec = d.toPrivateDraftRecord();
            if (rec != null && ids.contains(rec.uuid)) {
                ret.add(rec);
            }
        }
        return ret;
    }

    @Override
    public final List<PrivateDraftRecord> getDrafts(Context context, PersonalDraftType type) {
        List<PrivateDraftRecord> all = new ArrayList<PrivateDraftRecord>(getAllDrafts(context));

        List<PrivateDraftRecord> ret = new ArrayList<PrivateDraftRecord>();

        for (PrivateDraftRecord record : all) {
            // The type comes from the record's main type and subtype, so records are matched on
            // that derived value.
            PersonalDraftType recType = PrivateDraftUtil.getDraftType(record.getMainType(), record.getSubType());
            // The requested type is the receiver here, so it must not be null.
            if (type.equals(recType)) {
                ret.add(record);
            }
        }

        return ret;
    }

    @Override
    public final Map<PersonalDraftType, List<PrivateDraftRecord>> getDraftsByType(Context context) {
        // A null type set matches every draft type
        return getDraftsByType(context, null);
    }

    @Override
    public final Map<PersonalDraftType, List<PrivateDraftRecord>> getDraftsByType(Context context, Set<PersonalDraftType> types) {
        List<PrivateDraftRecord> all = new ArrayList<PrivateDraftRecord>(getAllDrafts(context));

        Map<PersonalDraftType, List<PrivateDraftRecord>> ret = new HashMap<PersonalDraftType, List<PrivateDraftRecord>>();
        for (PrivateDraftRecord record : all) {
            PersonalDraftType type = PrivateDraftUtil.getDraftType(record.getMainType(), record.getSubType());

            if (matchesRequestedType(types, type)) {
                // Each type's list is created the first time that type is seen; for example, two
                // records of type X and one of type Y give a map of X to 2 records and Y to 1
                // record.
                List<PrivateDraftRecord> forType = ret.get(type);
                if (forType == null) {
                    forType = new ArrayList<PrivateDraftRecord>();
                    ret.put(type, forType);
                }

                forType.add(record);
            }
        }

        return ret;
    }

    @Override
    public final List<PrivateDraftRecord> getAllDrafts(Context context) {
        List<Draft> drafts = DraftTable.getDrafts(user);
        List<PrivateDraftRecord> ret = new ArrayList<PrivateDraftRecord>(drafts.size());
        for (Draft d : drafts) {
            PrivateDraftRecord rec = d.toPrivateDraftRecord();
            if (rec != null) {
                ret.add(rec);
            }
        }
        return ret;
    }

    @Override
    public void deleteAllDrafts(Context context) {
        // A null cutoff makes the age test pass for every existing draft, so all of them are
        // removed.
        deleteDraftsOlderThan(context, null);
    }

    @Override
    public void deleteDraftsOlderThan(Context context, Date cutOffDate) {
        DraftTable table = DraftTable.loadTable(user);
        File draftFile;
        boolean removed;
        boolean removedAny = false;

        for (Draft draft : table.getAllDrafts()) {
            if (draft != null && draft.exists()) {
                // The test uses a strict before, so a draft last modified exactly at the cutoff is
                // kept.
                if (cutOffDate == null || draft.getLastModified().before(cutOffDate)) {
                    // The file is deleted only after the table reports that the entry was removed,
                    // so a failed removal leaves both the entry and its file in place.
                    removed = table.removeDraftWithID(draft.getId(), true);

                    if (removed) {
                        draftFile = draft.getFile();
                        FileUtil.deleteOrDeleteOnExit(draftFile);
                        Debug.file.println("Successfully deleted private draft local file ", draftFile);
                    }

                    if (!removedAny && removed) {
                        removedAny = true;
                    }

                    if (removed) {
                        Debug.drafts.println("Successfully removed draft \"", draft, "\" belonging to user ", user, ".");
                    }
                }
            }
        }

        // The table is written back once, after the loop, whether or not any draft was removed.
        table.saveTable();
    }

    @Override
    public final void importDraft(Context context, PrivateDraftRecord record) {
        // Every call throws, so callers cannot import records through this manager.
        throw new UnsupportedOperationException("FileDraftManager does not support importing private draft records.");
    }
}
