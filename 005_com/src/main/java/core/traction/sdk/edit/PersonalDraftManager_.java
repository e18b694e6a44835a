package core.traction.sdk.edit;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.edit.PersonalDraftManager;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.record.PrivateDraftRecord;
import core.traction.sdk.edit.draft.PersonalDraftUtil;
import core.traction.sdk.util.PersonalDraftSort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tsi.sdk.Context_;

/**
 * Implementation of PersonalDraftManager.
 */
public final class PersonalDraftManager_ implements PersonalDraftManager {

    private final Context_ ctx;
    
    public PersonalDraftManager_(final Context_ ctx) {
        this.ctx = ctx;
    }
    
    @Override
    public PersonalDraft getDraft(final String draftId) {
        // Asks the user's private draft store held by the context; a missing id gives null here
        // rather than an exception.
        final PrivateDraftRecord record = ctx.user().getPrivateDraftManager().getDraft(ctx, draftId);
        if(record == null) {
            Debug.edit.println("No draft could be found for id ", draftId);
            return null;
        }
        else {
            return PersonalDraftUtil.fromPrivateDraftRecord(ctx, record);
        }
    }

    @Override
    public final List<? extends PersonalDraft> getDrafts() {
        final List<PrivateDraftRecord> allDraftRecords = ctx.user().getPrivateDraftManager().getAllDrafts(ctx);
        // Drafts whose record cannot be converted are dropped, so the result may be shorter than
        // the record list.
        final List<PersonalDraft> ret = new ArrayList<PersonalDraft>(allDraftRecords.size());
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
            final Project currentProject, final User currentTargetUser) {
        // getDrafts returns a fresh list on each call, so sorting it in place does not disturb any
        // shared state.
        final List<? extends PersonalDraft> drafts = getDrafts();
        Collections.sort(drafts, PersonalDraftSort.getComparatorForViewRelevance(ctx, 
            currentEntry, currentProject, currentTargetUser));
        return drafts;
    }

    @Override
    public boolean removeDraft(final String draftId) {
        // The result of the delete is not checked, so this reports true even when no draft had
        // that id.
        ctx.user().getPrivateDraftManager().deleteDraft(ctx, draftId);
        return true;
    }
}
