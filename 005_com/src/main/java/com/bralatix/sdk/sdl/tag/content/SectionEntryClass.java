/*
 * Supplies the entry class configured on the current section as the configured element, ignoring
 * the requested element name and leaving the scope unchanged; with no section it logs a warning
 * and yields null.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.config.tag.ConfiguredElementTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.Section;

public class SectionEntryClass extends ConfiguredElementTag<EntryClass>
{
    @Override
    protected EntryClass getConfiguredElement(Scope scope, String elementName)
    {
        Section section = scope.getCurrentSection();
        if (section == null)
        {
            logMissingObjectWarning(scope, Section.class);
            return null;
        }
        return section.getEntryClass();
    }

    @Override
    protected void modifyScope(Scope scope, EntryClass configurationElement)
    {
        // nothing to do
    }
}
