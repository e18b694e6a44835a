/*
 * Loops over the current entry's normal labels whose short names fully match a regex. It runs the
 * tag's children once per label, with that label as the child scope's current label. The static
 * filter is also used by EditMilestone.
 */
package com.solsavia.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FilteredEntryLabels extends LoopTag {
  public static final String ATTR_PATTERN = "pattern";

  public FilteredEntryLabels(Configuration config) {
    super(config);
  }

  public void eval(Scope scope, PrintWriter out)
    throws IOException
  {
    int loopcounter = 0;
    Scope childScope = scope.create(this);

    Entry entry = scope.getCurrentEntry();
    if (entry != null) {
      // The pattern comes from the tag attribute, else from the configuration, else the empty
      // string, which matches only an empty short name.
      String s = getAttributeValue(ATTR_PATTERN, scope, null);
      if(s == null)
        s = SimpleProperties.loadString(getConfiguration(), ATTR_PATTERN, "");

      Iterator<Label> filteredIter = getFilteredEntryLabels(entry, s).iterator();

      // Skip and max act on the filtered list, not on all of the entry's labels.
      applySkipAttribute(scope, filteredIter);
      int max = getMaxAttribute(scope);	// cache this

      while (filteredIter.hasNext()) {
        Label label = filteredIter.next();
        childScope.setCurrentLabel(label);
        if (!shouldContinueLoop(loopcounter++, filteredIter, childScope, max))
          break;
        evalChildren(childScope, out);
      }
    }
    // This runs even when there is no current entry, and then the count is zero.
    evalNones(loopcounter, childScope, out);
  }

  public static final List<Label> getFilteredEntryLabels(Entry msg, String pattern) {
    LabelIterator iter = msg.getAllLabels().getNormal();

    ArrayList<Label> filteredList = new ArrayList<Label>();

    while(iter.hasNext()) {
      Label cur = iter.nextLabel();
      if(cur.getLabelName().getShortName().matches(pattern))
        filteredList.add(cur);
    }

    return filteredList;
  }
}
