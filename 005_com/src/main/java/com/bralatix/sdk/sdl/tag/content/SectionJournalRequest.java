/*
 * Modifies a journal request using the current section. A private SectionEntries tag receives the
 * same configuration, attributes, filename and line number as this tag, so its
 * attribute-then-section lookups see the same input. The section's sticky modifications are
 * applied first, then the local parameters unless local is false, and finally the default
 * modifications.
 */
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

public final class SectionJournalRequest extends JournalRequestTag
{
    /**
     * Optional.  Whether to apply the section's local parameters.  (Default: "true".)
     */
    public static final String ATTR_LOCAL = "local";

    /**
     * Kept in step with this tag by each setter override below; a setter that skipped it would
     * leave this helper's lookups without that setting.
     */
    private final SectionEntries sectionEntriesTag = new SectionEntries();

    @Override
    public final void setConfiguration(Configuration configuration)
    {
        super.setConfiguration(configuration);
        sectionEntriesTag.setConfiguration(configuration);
    }

    @Override
    public final void addAttribute(Attribute attribute)
    {
        super.addAttribute(attribute);
        sectionEntriesTag.addAttribute(attribute);
    }

    @Override
    public final void setFilename(String filename)
    {
        super.setFilename(filename);
        sectionEntriesTag.setFilename(filename);
    }

    @Override
    public final void setLineNumber(int lineNum)
    {
        super.setLineNumber(lineNum);
        sectionEntriesTag.setLineNumber(lineNum);
    }

    @Override
    protected final void modifyJournalRequest(Scope scope, JournalRequest jreq)
    {
        final Section section = scope.getCurrentSection();
        if (section == null)
        {
            logMissingObjectWarning(scope, Section.class);
            // throw this to keep defaultModifyJournalRequest from having any effect.
            throw new MissingObjectException("No section.");
        }

        QueryBuilder.applyStickyJournalRequestModifications(sectionEntriesTag.getStickyJournalRequestModifications(scope, section.getType()), jreq, scope);
        // The attribute defaults to true, so local parameters apply unless it parses as false.
        if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_LOCAL, scope, null), true))
        {
            QueryBuilder.applyLocalAttributesToJournalRequest(sectionEntriesTag.getLocalParameters(scope), jreq, scope);
        }
        defaultModifyJournalRequest(scope, jreq);
    }
}
