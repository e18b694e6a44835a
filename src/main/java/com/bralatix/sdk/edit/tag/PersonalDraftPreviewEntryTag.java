/*
 * Previews a personal draft in two steps that PreviewEntryTag runs in order. setup finds the draft
 * id, looks the draft up among the current user's personal drafts and publishes it on the scope.
 * getPreview then loads that same draft and builds the preview entry from the scope's current
 * journal request.
 */
package com.bralatix.sdk.edit.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.edit.PersonalDraftLoadFailedException;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;

public final class PersonalDraftPreviewEntryTag extends PreviewEntryTag<PersonalDraft>
{
    public PersonalDraftPreviewEntryTag(Configuration config)
    {
        super(config);
    }

    @Override
    protected final PersonalDraft setup(Scope scope)
        throws IOException, AuthenticationException
    {
        PersonalDraft draft = getDraft(scope);
        if (draft == null) {
            // This is thrown during setup, so the base tag's tryToLoadResource catches it and
            // returns a failed SETUP result instead of a preview.
            throw new GenericNotFoundMessageException("Failed to retrieve a personal draft to preview.");
        }
        scope.setCurrent(PersonalDraft.class, draft);
        return draft;
    }

    @Override
    protected Entry getPreview(Scope scope, PersonalDraft draft)
        throws PersonalDraftLoadFailedException, AuthenticationException
    {
        return draft.load().getPreview(scope.getCurrentJournalRequest());
    }
    
    /**
     * Retrieves the PersonalDraft object either from the id attribute 
     * of the tag or from the id parameter of the current URL.
     */
    private final PersonalDraft getDraft(Scope scope)
    {
        String draftId = getAttributeValue("id", scope);
        if (draftId == null) {
            // The tag's own id attribute takes precedence, and the URL parameter is only consulted
            // when the attribute is absent.
            draftId = scope.getContext().getUrl().getParameter("id");
        }
        return scope.getContext().getPersonal().getPersonalDrafts().getDraft(draftId, true);
    }

}
