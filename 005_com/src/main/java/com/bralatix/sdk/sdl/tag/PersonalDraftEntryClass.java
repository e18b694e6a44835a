package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;

/**
 * Sets the <code>EntryClass</code> of the current editor's <code>PersonalDraft</code> as the current entry class.
 * 
 * @sdl.tag name="PersonalDraft.EntryClass"
 */
public final class PersonalDraftEntryClass extends ConfiguredElementTag<EntryClass> 
{
    public PersonalDraftEntryClass(Configuration config)
    {
        super(config);
    }

    /**
     * Returns the <code>EntryClass</code> for the current editor's <code>PersonalDraft</code>.
     * @see ConfiguredElementTag#getConfiguredElement(Scope, String)
     */
    @Override
    protected final EntryClass getConfiguredElement(final Scope scope, final String id)
    {
        // Returns null when there is no current draft; the id argument is not used.
        final PersonalDraft pd = Drafts.getCurrentPersonalDraft(scope);
        
        if (pd == null)
        {
            return null;
        }
        else
        {
            return pd.getEntryClass();
        }
    }

    /** Sets no additional variables on the child scope. */
    @Override
    protected final void modifyScope(final Scope s, final EntryClass ec) { }
}
