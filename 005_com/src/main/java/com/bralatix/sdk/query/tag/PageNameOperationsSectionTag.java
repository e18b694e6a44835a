/*
 * Variant for use inside a section. It sets its journal request on the child scope, and each
 * getter below falls back to a value from the current section when the tag has no attribute of its
 * own.
 */
package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

public class PageNameOperationsSectionTag extends PageNameOperations {

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        eval(scope, out, PageNames.applyStickyAttributesToJournalRequest(this, scope), true);
    }

    @Override
    protected String getType(Scope scope) {
        // Maps the section type back to a loop type; these are the view type names
        // PageNameOperations assigns. Null or any other type gives all.
        String typeFromSection = switch (scope.getCurrentSection().getType()) {
        case "addpagenameoperations" -> TYPE_ADDED;
        case "changepagenameoperations" -> TYPE_RENAMED;
        case "removepagenameoperations" -> TYPE_REMOVED;
        case null, default -> TYPE_ALL;
        };
        // An explicit type attribute still wins over the section's type.
        return getAttributeValue(ATTR_TYPE, scope, typeFromSection);
    }

    @Override
    public int getMaxAttribute(Scope scope) {
        // The max attribute wins, then the section's max. A -1 from either means no limit, e.g. a
        // section max of -1 becomes Integer.MAX_VALUE.
        int max = NativeTypeConversion.stringToInt(getAttributeValue("max", scope), scope.getCurrentSection()
                .getMax());

        if (max == -1) {
            max = Integer.MAX_VALUE;
        }

        return max;
    }

    @Override
    public DateRange getFocusRange(Scope scope) {
        // The range is computed from the section relative to the context's today date.
        return scope.getCurrentSection().getFocusRange(scope.getContext().getTodaysDate());
    }

    @Override
    public String getProj(Scope scope) {
        return getAttributeValue("proj", scope, scope.getCurrentSection().getProj());
    }

    @Override
    public int getSort(Scope scope) {
        // Falls back to the section's sort when the attribute is missing or unparseable.
        return NativeTypeConversion.string2int(getAttributeValue("sort", scope), scope.getCurrentSection().getSort());
    }

    @Override
    public String getTitle(Scope scope) {
        return getAttributeValue("title", scope, scope.getCurrentSection().getTitle());
    }
}
