/*
 * Answers true only when the current item carries a given normal label. The name is read through
 * SimpleProperties from configuration and the labelname attribute, then parsed against a lookup
 * project. It is compared with the label names of the item's normal labels, which are proxy labels
 * when AbstractItemLabels.proxyMode says so. A missing item, a blank name, an unknown label, or a
 * name that is invalid or new each give false.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Item;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelSet;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import org.apache.commons.lang3.StringUtils;

public class ItemHasLabel extends BooleanTag {

  public static final String LABEL_NAME = "labelname";

  @Override
  public final boolean isTrue(Scope scope) {
    Item item = scope.getCurrentItem();
    if (item == null) {
      logMissingObjectWarning(scope, Item.class);
      return false;
    }
    return hasLabel(scope, item, getLabelName(scope));
  }

  private final boolean hasLabel(Scope scope, Item item, String matchLabelNameString) {
    if (StringUtils.isBlank(matchLabelNameString)) {
      return false;
    }

    Project currentProject = getCurrentProject(scope, item);

    LabelName matchLabelName;
    try {
      // An unrecognized name is logged at info level and counts as no match rather than an error.
      matchLabelName = scope.getContext().getRapidSelector().parseLabelName(matchLabelNameString, currentProject);
    } catch (UnrecognizedLabelException e) {
      logInfo(scope, e, "No label " + matchLabelNameString + " (lookup project = " + currentProject + ")");
      return false;
    }

    // Only valid, not-new names are compared, and LabelName.equals must match a label's name
    // exactly.
    if (matchLabelName.isValid() && !matchLabelName.isNew()) {
      return getLabels(scope, item)
          .getNormal().stream()
            .map(Label::getLabelName)
            .anyMatch(matchLabelName::equals);
    }

    return false;
  }

  protected String getLabelName(Scope scope) {
    return SimpleProperties.loadString(getConfiguration(), LABEL_NAME,
        getAttributeValue(LABEL_NAME, scope));
  }

  protected Project getCurrentProject(Scope scope, Item item) {
    // A request limited to one project uses that project for lookup; otherwise the item's own
    // project is used.
    Project onlyProject = scope.getCurrentJournalRequest().getOnlyProject();
    // if there's an only-project, use that, else get the item's project
    if (onlyProject == null) {
      return item.getTractionId().getProject();
    }
    return onlyProject;
  }
  
  private final LabelSet getLabels(Scope scope, Item item) {
    if (AbstractItemLabels.proxyMode(this, scope, item)) {
      return item.getProxyLabels();
    }
    return item.getLabels();
  }
}
