/*
 * Supplies personal drafts ordered by relevance to an entry, a project and a user. Each of the
 * three is taken from the scope first; when the scope has none, it falls back to the journal
 * request or to the context view.
 */
package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.edit.tag.PersonalDraftsTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Comparator;

/**
 * A personal drafts tag that uses the current entry, project and user to order drafts
 * by relevance before they get returned for evaluation.
 */
public class ViewPersonalDraftsTag extends PersonalDraftsTag {

    public ViewPersonalDraftsTag(final Configuration configuration) {
        super(configuration);
    }

    /**
     * get the Iterable of drafts to iterate over
     */
    @Override
    protected final Iterable<? extends PersonalDraft> getDrafts(final Scope scope) {
        return scope.getContext()
                .getPersonal()
                .getPersonalDrafts()
                .getDraftsByRelevance(getCurrentEntry(scope),
                        getCurrentProject(scope),
                        getCurrentUser(scope),
                        false);
    }

    @Override
    protected final Comparator<PersonalDraft> getComparator(Scope scope) {
        return null;
    }

    protected Project getCurrentProject(final Scope scope) {
        Project fromScope = scope.getCurrentProject();
        if (fromScope != null) {
            return fromScope;
        }
        // Fallback is the current journal request's only project.
        return scope.getCurrentJournalRequest().getOnlyProject();
    }

    protected Entry getCurrentEntry(final Scope scope) {
        Entry fromScope = scope.getCurrentEntry();
        if (fromScope != null) {
            return fromScope;
        }
        // Fallback is the main entry of the context's view.
        return scope.getContext().getTractionView().getMainEntry();
    }

    protected User getCurrentUser(final Scope scope) {
        User fromScope = scope.getCurrentUser();
        if (fromScope != null) {
            return fromScope;
        }
        // Fallback is the current journal request's target user.
        return scope.getCurrentJournalRequest().getTargetUser();
    }

}
