/*
 * Parses the rs attribute into label names and hands them back as an iterator for the inherited
 * label-names tag. Names are resolved against the project found through scope or the journal
 * request.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.iter.CollectionLabelNameIterator;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.LabelNamesTag;
import com.bralatix.sdk.tag.ProjectTag;
import com.bralatix.sdk.util.log.Debug;

public class ParseLabelNames extends LabelNamesTag {

   public static final String ATTR_RS = "rs";

   public ParseLabelNames(Configuration config) {
      super(config);
   }

   @Override
   public LabelNameIterator getLabelNameIterator(Scope scope) {
      String rs = getAttributeValue(ATTR_RS, scope);
      // A missing attribute is logged as a missing object and yields the shared empty iterator
      // rather than null, so callers can iterate without a null check.
      if(rs == null) {
         logMissingObjectWarning(scope, new NullPointerException("No rs= attribute."));
         return LabelNameIterator.EMPTY_LABEL_NAME_ITERATOR;
      }
      try {
         return new CollectionLabelNameIterator(
                  scope.getContext().getRapidSelector().parseLabelNames(rs, ProjectTag.getProjectFromScopeOrJournalRequest(scope)));
      } catch(UnrecognizedLabelException e) {
         Debug.logWarning(Debug.sdl, e, "Unable to parse label names");
         return LabelNameIterator.EMPTY_LABEL_NAME_ITERATOR;
      }

   }

}
