/*
 * Previews one personal draft: setup looks the draft up by id and records it as the scope's
 * current personal draft, and getPreview loads that draft and builds its preview entry from the
 * scope's current journal request. PreviewEntryTag calls setup before it loads its journal request
 * and calls getPreview after.
 */
package com.bralatix.sdk.edit.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;

public final class PersonalDraftPreviewEntryTag extends PreviewEntryTag<PersonalDraft>
{
    @Override
    protected final PersonalDraft setup(Scope scope) throws IOException, AuthenticationException
    {
        PersonalDraft draft = getDraft(scope);
        // A missing draft is thrown here, and PreviewEntryTag reports it as a failed SETUP result.
        if (draft == null)
            throw new GenericNotFoundMessageException("Failed to retrieve a personal draft to preview.");
        else
        {
            PersonalDraftsTag.setCurrentPersonalDraft(scope, draft);
            return draft;
        }
    }

    @Override
    protected Entry getPreview(Scope scope, PersonalDraft item) throws IOException, AuthenticationException
    {
        return item.load().getPreview(scope.getCurrentJournalRequest());
    }

    // Private

    private final PersonalDraft getDraft(Scope scope)
    {
        // The tag's "id" attribute takes priority, and the request URL's "id" parameter is used
        // only when the attribute is absent.
        String draftIdString = getAttributeValue("id", scope);
        if (draftIdString == null)
            draftIdString = scope.getContext().getUrl().getParameter("id");
        return scope.getContext().getPersonal().getPersonalDrafts().getDraft(draftIdString, true);
    }
}
