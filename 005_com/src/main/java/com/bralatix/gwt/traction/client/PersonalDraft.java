package com.bralatix.gwt.traction.client;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.Date;

/**
 * Encapsulates a personal draft.
 */
public class PersonalDraft implements IsSerializable {

    /**
     * Public fields with a no-argument constructor keep this class serializable over GWT-RPC.
     */
    public String id;
    public String displayTitle;
    public boolean autoSave;
    public Date lastModified;
    public String lastModifiedDisplay;
    public boolean useFormFactory;

    /**
     * Empty constructor required for GWT-RPC serializable classes.
     */
    public PersonalDraft() {}

    /**
     * Constructs a personal draft.
     *
     * @param id    string identifier used to load the draft
     * @param displayTitle   display title of the draft
     * @param autoSave       whether the draft was saved automatically
     * @param lastModified   the last modified date
     * @param lastModifiedDisplay the last modified date, formatted for display
     * @param useFormFactory whether the draft uses the form factory
     */
    public PersonalDraft(
            final String id,
            final String displayTitle,
            final boolean autoSave,
            final Date lastModified,
            final String lastModifiedDisplay,
            final boolean useFormFactory)
    {
        this.id = id;
        this.displayTitle = displayTitle;
        this.autoSave = autoSave;
        this.lastModified = lastModified;
        this.lastModifiedDisplay = lastModifiedDisplay;
        this.useFormFactory = useFormFactory;
    }
}
