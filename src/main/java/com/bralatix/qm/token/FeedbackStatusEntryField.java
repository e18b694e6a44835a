/*
 * Exposes an entry's feedback status as a single-valued string field. The value is the name of the
 * status constant from QMUtil.getFeedbackWithStatus. Change detection compares that name between
 * an entry's current and earlier state.
 */
package com.bralatix.qm.token;

import com.bralatix.qm.QMUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.token.EntryField;

import java.io.PrintWriter;

public final class FeedbackStatusEntryField extends EntryField {

  public FeedbackStatusEntryField(Configuration config) {
    super(config);
  }

  @Override
  public final boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
    return false;
  }

  @Override
  public final boolean supportsMultipleValues() {
    return false;
  }

  @Override
  public final ValueSet<String> getValues(Entry e) {
    // Wraps the one status name in the base class's default string value set.
    return createDefaultValueSetForString(getStatusName(e));
  }
  
  @Override
  protected ValueDifferences<String> getSupportedDifferences(Entry current, Entry before) {
    // Both versions go through getValues, so a difference appears only when the two status names
    // differ.
    return getDefaultSupportedDifferences(getValues(current), getValues(before));
  }
  
  private final String getStatusName(Entry e) {
    return QMUtil.getFeedbackWithStatus(e).status.name();
  }

}
