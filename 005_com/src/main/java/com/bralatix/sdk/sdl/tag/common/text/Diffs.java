/*
 * Compares the texts of the "old" and "new" attributes with Diff.compute, then evaluates the tag
 * body once for each resulting Difference. The Difference is exposed to the body as
 * "current.Difference". Change markers, context and minimum correlation come from attributes, each
 * with a default.
 */
package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;
import com.bralatix.sdk.util.Diff;
import com.bralatix.sdk.util.Difference;

import java.util.Arrays;

/**
 * Compute the differences between blocks of text, looping over each difference.
 */
public class Diffs extends SimpleIteratorLoopTag<Difference> {

    public static final String ATTR_OLD = "old";
    public static final String ATTR_NEW = "new";
    public static final String ATTR_TYPE = "type";
    public static final String ATTR_BEFORE_CHANGE = "beforeChange";
    public static final String ATTR_AFTER_CHANGE = "afterChange";
    public static final String ATTR_CONTEXT = "context";
    public static final String ATTR_MIN_CORRELATION = "minCorrelation";
    
    @Override
    protected Iterable<Difference> getValues(Scope baseScope, Scope iteratorScope) {

        // Missing texts default to the empty string, so Diff.compute always receives non-null
        // input.
        final String oldText = getAttributeValue(ATTR_OLD, baseScope, "");
        final String newText = getAttributeValue(ATTR_NEW, baseScope, "");

        Diff.Options options = new Diff.Options();
        // By default, each change is wrapped in a span with the class diff-change.
        options.beforeChange = getAttributeValue(ATTR_BEFORE_CHANGE, baseScope, "<span class=\"diff-change\">");
        options.afterChange = getAttributeValue(ATTR_AFTER_CHANGE, baseScope, "</span>");
        // Both numeric options fall back to 1 when the attribute is missing or isn't an integer.
        options.context = NativeTypeConversion.string2int(getAttributeValue(ATTR_CONTEXT, baseScope), 1);
        options.minCorrelation = NativeTypeConversion.string2int(getAttributeValue(ATTR_MIN_CORRELATION, baseScope), 1);
          
        // Arrays.asList wraps the computed array as a fixed-size list without copying it.
        return Arrays.asList(Diff.compute(oldText, newText, options));
    }

    /**
     * Only the current difference is exposed to the body, under the dotted variable name.
     */
    @Override
    protected void modifyScope(Scope scope, Iterable<? extends Difference> children, Difference current, int i) {

        // set the diff variable
        scope.setVariable("current.Difference", current);
        
    }

}
