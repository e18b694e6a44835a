package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.query.QueryBuilder;
import com.bralatix.sdk.query.tag.JournalRequestTag;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.Section;

/**
 * Special journal request tag for the current section that applies the sticky and local
 * journal request modifications of a {@link SectionEntries} tag with the same attributes.
 * <p/>
 * Attributes of this class:
 * <ul>
 *     <li>{@code local}: If true (the default), {@link SectionEntries#getLocalParameters(Scope)}
 *     are added to the journal request as well.</li>
 * </ul>
 */
public final class SectionJournalRequest extends JournalRequestTag {

    public static final String ATTR_LOCAL = "local";

    /**
     * A private SectionEntries is used only to compute the journal request changes, so it must see
     * the same attributes and source location as this tag.
     */
    private final SectionEntries sectionEntriesTag;

    public SectionJournalRequest(final Configuration configuration) {
        super(configuration);

        sectionEntriesTag = new SectionEntries(configuration);
    }

    @Override
    public final void addAttribute(final Attribute attribute) {

        // Every attribute goes to both tags; adding one only to this tag would make the computed
        // modifications ignore it.
        super.addAttribute(attribute);

        // Also add the attribute to the delegated tag, so that they behave identically
        sectionEntriesTag.addAttribute(attribute);
    }

    @Override
    public final void setFilename(final String filename) {
        super.setFilename(filename);

        // Also pass the filename to the delegated tag, so that it logs appropriately
        sectionEntriesTag.setFilename(filename);
    }

    @Override
    public final void setLineNumber(final int lineNumber) {
        super.setLineNumber(lineNumber);

        // Also pass the line number to the delegated tag, so that it logs appropriately
        sectionEntriesTag.setLineNumber(lineNumber);
    }

    /**
     * Modifies the journal request based on the current state, including the current section.
     * <p/>
     * First the sticky and, if enabled, local journal request modifications for the current
     * section are applied and then the defaults from
     * {@link JournalRequestTag#defaultModifyJournalRequest(Scope, JournalRequest)} are applied.
     * <p/>
     * If there is no current section, logs a warning and throws a {@link MissingObjectException}.
     * 
     * @param scope The {@link Scope} of the current iteration.
     * @param jreq The {@link JournalRequest} to modify.
     */
    @Override
    protected final void modifyJournalRequest(final Scope scope, final JournalRequest jreq) {
        final Section section = scope.getCurrentSection();

        if (section == null) {
            // missing current section
            logMissingObjectWarning(scope, Section.class);
            // Throwing here, instead of returning, stops an unfiltered journal request from being
            // used.
            throw new MissingObjectException("No section.");
        }

        // Sticky and local modifications may overwrite standard defaults
        QueryBuilder.applyStickyJournalRequestModifications(
                sectionEntriesTag.getStickyJournalRequestModifications(
                        scope, section.getType()), jreq, scope);
        // The caller may turn the local query string parameters off or on
        if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_LOCAL, scope, null), true)) {
            // local is true unless the attribute parses as false, and unparsable values count as
            // true.
            QueryBuilder.applyLocalAttributesToJournalRequest(
                    sectionEntriesTag.getLocalParameters(scope), jreq, scope);
        }

        // Set defaults if not set
        defaultModifyJournalRequest(scope, jreq);
    }
}
