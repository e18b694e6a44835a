package com.bralatix.sdk.edit;

import java.util.List;
import java.util.Map;

/**
 * The temporary data used to support a new entry.
 * @see PersonalDraft
 */
public interface NewPersonalDraft {

    /**
     * Accesses the ID of the personal draft.
     * @return the ID of the personal draft.
     */
   public String /* @Nonnull */ getID();
   
    /**
     * Accesses the display title for the personal draft. This may be an empty string.
     * @return the draft title, as a string. may be an empty string.
     */
   public String /* @Nonnull */ getDisplayTitle();
   
    /**
     * The type of the personal draft.
     */
   public PersonalDraftType getType();

    /**
     * A list of temp file paths relating to temp files attached to the Personal Draft.
     */
   public List<String> /* @Nonnull */ getTempFilePaths();

    /**
     * The properties of the initiating form.
     */
   public Map<String, String> /* @Nonnull */ getFormProperties();

    /**
     * The values, by field, of the initiating form.
     */
   public Map<String, String> /* @Nonnull */ getFormValues();

}
