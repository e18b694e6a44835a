/*
 * Adapts the journal's private draft store to the SDK personal draft interface for the user held
 * by the context. Every store call passes ctx.user(), so reads, saves and deletes all act on that
 * user's drafts. Reads turn each PrivateDraftRecord into a PersonalDraft through
 * PersonalDraftUtil, while saveDraft builds a record from a NewPersonalDraft and converts it back.
 * IOExceptions become UncheckedIOException on reads and PersonalDraftDataModificationException on
 * writes.
 */
package core.traction.sdk.edit;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.edit.NewPersonalDraft;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.edit.PersonalDraftDataModificationException;
import com.bralatix.sdk.edit.PersonalDraftManager;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.draft.PrivateDraftUtil;
import core.traction.journal.record.PrivateDraftRecord;
import core.traction.sdk.edit.draft.PersonalDraftUtil;
import core.traction.sdk.util.PersonalDraftSort;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import tsi.sdk.Context_;

/**
 * Implementation of PersonalDraftManager.
 */
public final class PersonalDraftManager_ implements PersonalDraftManager {

    /**
     * The context supplies the user for every store call; it is fixed at construction.
     */
    private final Context_ ctx;
    
    public PersonalDraftManager_(final Context_ ctx) {
        this.ctx = ctx;
    }
    
    @Override
    public PersonalDraft getDraft(final String draftId, final boolean includeFiles) {
        // Asks the journal's private draft store for this user's draft; a missing id gives null
        // here rather than an exception.
        final PrivateDraftRecord record;
        try {
            record = Engine.journal.privateDraftManager().getDraft(ctx.user(), draftId, includeFiles);
        } catch (IOException e) {
            // getDraft declares no checked exception, so read failures are rethrown unchecked with
            // the IOException as cause.
            throw new UncheckedIOException(e);
        }
        if(record == null) {
            Debug.edit.println("No draft could be found for id ", draftId);
            return null;
        }
        else {
            // Unlike getDrafts, no null check follows the conversion, so whatever
            // PersonalDraftUtil returns goes straight to the caller.
            return PersonalDraftUtil.fromPrivateDraftRecord(ctx, record);
        }
    }

    @Override
    public final List<? extends PersonalDraft> getDrafts(final boolean includeFiles) {
        final Iterable<PrivateDraftRecord> allDraftRecords;
        try {
            // includeFiles is forwarded unchanged, so whether file data is loaded is decided by
            // the store.
            allDraftRecords = Engine.journal.privateDraftManager().getAllDrafts(ctx.user(), includeFiles);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Drafts whose record cannot be converted are dropped, so the result may be shorter than
        // the record list.
        final List<PersonalDraft> ret = new ArrayList<PersonalDraft>();
        for(PrivateDraftRecord record : allDraftRecords) {            
            final PersonalDraft draft = PersonalDraftUtil.fromPrivateDraftRecord(ctx, record);
            if(draft != null) {
                ret.add(draft);
            }
        }
        return ret;
    }

    @Override
    public List<? extends PersonalDraft> getDraftsByRelevance(final Entry currentEntry, 
            final Project currentProject, final User currentTargetUser, final boolean includeFiles) {
        // getDrafts returns a fresh list on each call, so sorting it in place does not disturb any
        // shared state.
        final List<? extends PersonalDraft> drafts = getDrafts(includeFiles);
        // The comparator is built from the current entry, project and target user;
        // Collections.sort is stable, so equally relevant drafts keep the order getDrafts returned
        // them in.
        Collections.sort(drafts, PersonalDraftSort.getComparatorForViewRelevance(ctx, 
            currentEntry, currentProject, currentTargetUser));
        return drafts;
    }

    @Override
    public boolean deleteDraft(final String draftId) throws PersonalDraftDataModificationException {
        // The result of the delete is not checked, so this reports true even when no draft had
        // that id.
        try {
            Engine.journal.privateDraftManager().deleteDraft(ctx.user(), draftId);
        } catch (IOException e) {
            // Write failures are wrapped in the checked PersonalDraftDataModificationException,
            // unlike reads, which use UncheckedIOException.
            throw new PersonalDraftDataModificationException(e);
        }
        return true;
    }

    @Override
    public void deleteDrafts(final Iterable<String> draftIds) throws PersonalDraftDataModificationException {
        try {
            // The whole id collection goes to the store in one call rather than through repeated
            // deleteDraft calls.
            Engine.journal.privateDraftManager().deleteDrafts(ctx.user(), draftIds);
        } catch (IOException e) {
            throw new PersonalDraftDataModificationException(e);
        }
    }

    @Override
    public void deleteAllDrafts() throws PersonalDraftDataModificationException {
        try {
            // Only the context user is passed, so this clears that user's drafts alone.
            Engine.journal.privateDraftManager().deleteAllDrafts(ctx.user());
        } catch (IOException e) {
            throw new PersonalDraftDataModificationException(e);
        }
    }

    @Override
    public void deleteDraftsOlderThan(final Date cutoff) throws PersonalDraftDataModificationException {
        try {
            // The cutoff is passed through as given; which drafts count as older is judged by the
            // store.
            Engine.journal.privateDraftManager().deleteDraftsOlderThan(ctx.user(), cutoff);
        } catch (IOException e) {
            throw new PersonalDraftDataModificationException(e);
        }
    }

    @Override
    public PersonalDraft saveDraft(final NewPersonalDraft draft) throws PersonalDraftDataModificationException {
        // The draft keeps its own id, so saving again overwrites the earlier record.
        final PrivateDraftRecord record = PrivateDraftUtil.newPrivateDraftRecord(ctx.user(),
            PersonalDraftUtil.getValidatedId(draft.getID()));
        // The draft's single type object is split into the record's separate main and sub type
        // fields.
        record.mainType = draft.getType().getType();
        record.subType = draft.getType().getSubType();
        record.displayTitle = draft.getDisplayTitle();
        // The HashMap copy gives the record its own map, so later changes to the caller's map do
        // not reach the saved record.
        record.formProperties = new HashMap<String, String>(draft.getFormProperties());
        record.setSavedValuesWithContent(draft.getFormValues());
        // The record keeps bare temp file names, as DraftSaver does.
        record.associatedTempFileNames = new ArrayList<String>();
        // Only the stripped form of each path is stored, in the order the draft lists them.
        for (String path : draft.getTempFilePaths()) {
            record.associatedTempFileNames.add(JavaFileUtil.stripPath(path));
        }
        try {
            Engine.journal.privateDraftManager().saveDraft(record);
        } catch (IOException e) {
            throw new PersonalDraftDataModificationException(e);
        }
        // The result is rebuilt from the saved record, so it shows the validated id and stripped
        // file names rather than echoing the input object.
        return PersonalDraftUtil.fromPrivateDraftRecord(ctx, record);
    }
}
