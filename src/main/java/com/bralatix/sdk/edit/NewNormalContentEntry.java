package com.bralatix.sdk.edit;

import com.bralatix.sdk.AuthenticationException;

/**
 * A new standard Entry ({@link NewEntry}) or Edit ({@link NewEdit}).
 *
 */
public interface NewNormalContentEntry
   extends NewContentEntry {

    /**
     * The browser user's current personal draft.
     */
    public PersonalDraft /* @Nonnull */ getPersonalDraft();
    
    /**
     * @return the PersonalDraft object of the saved draft.
     */
    public PersonalDraft /* @Nonnull */ savePersonalDraft() throws AuthenticationException, PersonalDraftDataModificationException;
    
    /**
     * @return the currently stored personal draft id for the current entry. can be null.
     */
    public String /* @Nullable */ getPersonalDraftId();
    
    /**
     * Sets the personal draft id.
     */
    public void setPersonalDraftId(/* @Nullable */ String id) throws AuthenticationException;

}
