package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.config.tag.ConfiguredElementTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.Section;

/**
 * Tag for the entry class of the current section.
 */
public class SectionEntryClass extends ConfiguredElementTag<EntryClass> {

    /**
     * Constructor. Sets the configuration for this object.
     *
     * @param configuration The configuration this tag should use.
     */
    public SectionEntryClass(final Configuration configuration) {

        super(configuration);
    }

    @Override
    protected EntryClass getConfiguredElement(final Scope scope, final String elementName) {

        final Section section = scope.getCurrentSection();
        if (section == null) {
            // Without a section the element is null, and nothing can be derived from it.
            logMissingObjectWarning(scope, Section.class);
            return null;
        }
        else {
            return section.getEntryClass();
        }
    }

    /**
     * Intentionally empty: the entry class is only read from the section, never pushed into the
     * scope.
     */
    @Override
    protected void modifyScope(final Scope scope, final EntryClass entryClass) {
        // Nothing to change in the scope.
    }
}
