/*
 * Runs the page name operations tag from a section definition. Each getter prefers the tag's own
 * attribute and falls back to the current section's value, and the focus range always comes from
 * the section. eval first applies the sticky attributes of the page names tag to a journal
 * request, then hands that request to the inherited four-argument eval with true.
 */
package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

public class PageNameOperationsSectionTag
    extends PageNameOperationsTag {

    public PageNameOperationsSectionTag(final Configuration config) {
        super(config);
    }

    @Override
    public void eval(final Scope scope,
                     final PrintWriter out)
        throws IOException {
        eval(scope,
             out,
             PageNamesTag.applyStickyAttributesToJournalRequest(this,
                                                                scope),
             true);
    }

    @Override
    protected String getType(final Scope scope) {
        // The section type chooses the default operation. For example, "changepagenameoperations"
        // gives "renamed", while a null or unknown type gives "all". An explicit type attribute
        // overrides the choice.
        final String typeFromSection = switch (scope.getCurrentSection().getType()) {
            case "addpagenameoperations" -> "added";
            case "changepagenameoperations" -> "renamed";
            case "removepagenameoperations" -> "removed";
            case null, default -> "all";
        };
        return getAttributeValue("type",
                                 scope,
                                 typeFromSection);
    }

    @Override
    public int getMaxAttribute(final Scope scope) {
        // The max attribute wins, and the section's max is the default. A result of -1 means no
        // limit: for example, section max -1 with no attribute gives Integer.MAX_VALUE. Other
        // negative values pass through unchanged.
        int max = NativeTypeConversion.stringToInt(getAttributeValue("max", scope),
                                                   scope.getCurrentSection().getMax());
        if (max == -1) max = Integer.MAX_VALUE;
        return max;
    }

    @Override
    public DateRange getFocusRange(final Scope scope) {
        // There is no attribute override. The section computes the range relative to the context's
        // current date.
        return scope.getCurrentSection().getFocusRange(scope.getContext().getTodaysDate());
    }

    @Override
    public String getProj(final Scope scope) {
        return getAttributeValue("proj",
                                 scope,
                                 scope.getCurrentSection().getProj());
    }

    @Override
    public int getSort(final Scope scope) {
        // The sort attribute is converted with string2int, and the section's sort is the default.
        return NativeTypeConversion.string2int(getAttributeValue("sort",
                                                                 scope),
                                               scope.getCurrentSection().getSort());
    }

    @Override
    public String getTitle(final Scope scope) {
        return getAttributeValue("title",
                                 scope,
                                 scope.getCurrentSection().getTitle());
    }
}
