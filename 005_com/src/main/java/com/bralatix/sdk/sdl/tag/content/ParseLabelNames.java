/*
 * Supplies label names to the inherited label names tag by parsing the rs attribute with the
 * context's rapid selector, against the project taken from scope or the journal request.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.iter.CollectionLabelNameIterator;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.LabelNamesTag;
import com.bralatix.sdk.tag.ProjectTag;
import com.bralatix.sdk.util.log.Debug;

import java.util.Arrays;

public class ParseLabelNames
                  extends LabelNamesTag {

  public static final String ATTR_RS = "rs";

  @Override
  public LabelNameIterator getLabelNameIterator(final Scope scope) {

    final String rs = getAttributeValue(ATTR_RS, scope);
    // A missing attribute logs a warning and returns the shared empty iterator rather than null.
    if (rs == null) {
      logMissingObjectWarning(scope, new NullPointerException("No rs= attribute."));
      return LabelNameIterator.EMPTY_LABEL_NAME_ITERATOR;
    } else {
      try {
        return new CollectionLabelNameIterator(Arrays.asList(
            scope.getContext().getRapidSelector().
                parseLabelNames(rs,
                                ProjectTag.
                                    getProjectFromScopeOrJournalRequest(scope))));
      } catch (final UnrecognizedLabelException e) {
        // An unrecognized label is only logged. The whole rs value then yields no names, not a
        // partial list.
        Debug.logWarning(Debug.sdl, e, "Unable to parse label names");
        return LabelNameIterator.EMPTY_LABEL_NAME_ITERATOR;
      }
    }
  }
}
