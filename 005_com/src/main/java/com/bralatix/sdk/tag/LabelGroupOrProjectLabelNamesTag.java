/*
 * The status is checked in validateConfiguration and parsed and stored in setConfiguration.
 * getLabelNameSet picks the label set, and getLabelNameIterator then applies the stored status
 * filter to that set.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelNameSet;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.PrintWriter;

/**
 * Loops over the label names of the current label group or, if there is none,
 * of the journal request's project, filtered by the configured
 * <code>status</code> (active, inactive or either).
 */
public final class LabelGroupOrProjectLabelNamesTag
    extends
    LabelNameSetTag {

  private static final String PROP_NAME_STATUS = "status";

  /**
   * This is written by setConfiguration and read during iteration. It is volatile so that a value
   * written on one thread is seen by threads that read it later.
   */
  private volatile ActiveStatusFilter status;

  @Override
  public final boolean validateConfiguration(final Configuration config,
                                             final PrintWriter errors) {
    final boolean result = super.validateConfiguration(config,
        errors);
    final String statusStr = SimpleProperties.loadTrimmedOrNull(config,
        PROP_NAME_STATUS);
    if (statusStr == null) {
      printRequiredPropertyMissingOrEmpty(errors,
          PROP_NAME_STATUS);
      return true;
    } else if (ObjectsUtil.enumFromString(ActiveStatusFilter.class,
        statusStr,
        null) == null) {
      errors.println("Unrecognized status value '"
          + statusStr
          + "'");
      return true;
    }
    return result;
  }

  @Override
  public final void setConfiguration(final Configuration config) {
    super.setConfiguration(config);
    // A missing or unrecognized value falls back to EITHER rather than failing here.
    this.status = ObjectsUtil.enumFromString(ActiveStatusFilter.class,
        SimpleProperties.loadTrimmedOrNull(config,
            PROP_NAME_STATUS),
        ActiveStatusFilter.EITHER);
  }

  @Override
  protected final LabelNameSet getLabelNameSet(final Scope scope) {
    // A label group made current in the scope, as ProjectLabelGroupTag does when it finds a
    // matching name, takes precedence over the project.
    final LabelGroup group = scope.getCurrent(LabelGroup.class);
    if (group != null) {
      return group.getLabels();
    }
    return scope.getCurrentJournalRequest()
        .getProject()
        .getLabels(
            scope.getContext());
  }

  @Override
  protected final LabelNameIterator getLabelNameIterator(
                                                         final Scope scope,
                                                         final LabelNameSet set) {
    // The status stays null until setConfiguration has run.
    return set.get(this.status);
  }
}
