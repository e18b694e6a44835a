/*
 * Loops over active label names that fully match a pattern and exposes each one to the children as
 * current.LabelName, which LabelNameRSFormat reads. The names come from the scope's
 * current.LabelGroup when it holds one, otherwise from the current journal request's project.
 */
package com.solsavia.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelNameSet;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

public class FilteredLabelNamesTag extends LoopTag {

  public static final String ATTR_PATTERN = "pattern";

  public FilteredLabelNamesTag(Configuration config) {
    super(config);
  }

  public void eval(Scope scope, PrintWriter out)
    throws IOException
  {
    LabelNameSet set = null;
    LabelGroup group = null;

    // A current.LabelGroup of another type is ignored, and the project's names are used instead.
    try {
      group = (LabelGroup)scope.getVariable("current.LabelGroup");
    } catch (ClassCastException e) { }

    if (group != null)
      set = group.getLabels();
    else
      set = scope.getCurrentJournalRequest().getProject().getLabelNames(scope.getContext());

    String s = getAttributeValue(ATTR_PATTERN, scope, null);
    if(s == null)
      s = SimpleProperties.loadString(getConfiguration(), ATTR_PATTERN, "");

    LabelNameIterator iter = set.getActive();
    // Matches are collected first so that skip and max count only matching names.
    ArrayList<LabelName> reallist = new ArrayList<LabelName>();

    while(iter.hasNext()) {
      LabelName cur = iter.nextLabelName();
      if(cur.getShortName().matches(s))
        reallist.add(cur);
    }
    Iterator<LabelName> realiter = reallist.iterator();

    int loopcounter = 0;
    Scope childScope = scope.create(this);

    applySkipAttribute(scope, realiter);
    int max = getMaxAttribute(scope);	// cache this

    while (realiter.hasNext()) {
      LabelName cur = realiter.next();
      // Unlike FilteredEntryLabels, the loop check runs before the child variable is set, so when
      // the loop stops, the previous name stays in place.
      if (!shouldContinueLoop(loopcounter++, realiter, childScope, max))
        break;
      childScope.setVariable("current.LabelName", cur);
      evalChildren(childScope, out);
    }
    evalNones(loopcounter, childScope, out);
  }
}
