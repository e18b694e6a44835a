/*
 * Supplies the label-name iterator for a label-names loop tag. It parses the rs attribute with the
 * context's rapid selector, against the project taken from the scope or the journal request. A
 * missing attribute or an unrecognized label logs a warning and yields the shared empty iterator,
 * so the loop body then runs zero times.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelNameSet;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.iter.CollectionLabelNameIterator;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

import java.util.Arrays;

/**
 * Iterates over the label names parsed from the Rapid Selector string given in the
 * <code>rs</code> attribute.
 */
public class ParseLabelNames extends LabelNamesTag 
{
    public ParseLabelNames(Configuration config) {
        super(config);
    }


    /** Attribute: <code>rs</code>; required; Rapid Selector search string to parse for label names */
    public static final String ATTR_RS = "rs";
    
    @Override
    public LabelNameIterator getLabelNameIterator(Scope scope, LabelNameSet labelNameSet) {
        String rs = getAttributeValue(ATTR_RS, scope, null);
        // With no rs attribute the tag warns and returns nothing, instead of parsing a null
        // string.
        if (rs == null) {
            Debug.logWarning("The required " + ATTR_RS + "= attribute is missing on this " + getName() + " tag.");         
            return LabelNameIterator.EMPTY_LABEL_NAME_ITERATOR;
        }
        try {
            final Project project = ProjectTag.getProjectFromScopeOrJournalRequest(scope);
            // The parsed label names come back as an array, which is wrapped as a list for the
            // collection iterator.
            return new CollectionLabelNameIterator(Arrays.asList(
                scope.getContext().getRapidSelector().parseLabelNames(rs, project)
           ));
        }
        catch (UnrecognizedLabelException e) {
            Debug.logWarning(Debug.sdl, e, "Unable to parse label names");
            return LabelNameIterator.EMPTY_LABEL_NAME_ITERATOR;
        }
    }

}
