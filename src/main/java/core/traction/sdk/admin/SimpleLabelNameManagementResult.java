/*
 * Adapts a label-name processor result to the LabelNameManagement.Result interface, returning its
 * created and changed label names as lists that are never null.
 */
package core.traction.sdk.admin;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.admin.LabelNameManagement;
import com.bralatix.sdk.util.StringUtil;

import core.traction.journal.record.processor.LabelNameManagementRecordProcessor;

import java.util.ArrayList;
import java.util.List;

public final class SimpleLabelNameManagementResult implements LabelNameManagement.Result {

  private final LabelNameManagementRecordProcessor.Result procResult;

  public SimpleLabelNameManagementResult(LabelNameManagementRecordProcessor.Result procResult) {
    this.procResult = procResult;
  }

  @Override
  public final List<LabelName> getModifications() {
    // A null list in the processor result becomes an empty immutable list. Otherwise the caller
    // gets a new mutable ArrayList, so edits to it do not reach procResult.
    if (procResult.changedLabelNames == null) {
      return ImmutableList.of();
    } else {
      // make defensive copy
      return new ArrayList<LabelName>(procResult.changedLabelNames);
    }
  }

  @Override
  public final List<LabelName> getCreatedLabelNames() {
    if (procResult.createdLabelNames == null) {
      return ImmutableList.of();
    } else {
      // make defensive copy
      return new ArrayList<LabelName>(procResult.createdLabelNames);
    }
  }

  @Override
  public final String toString() {
    // Builds on the getters, so null lists print as empty brackets. With created names X and Y and
    // nothing modified, it yields LabelNameManagement result:{created:[X, Y],modified:[]}, where X
    // and Y stand for each name's rapid selector format.
    return "LabelNameManagement result:{created:[" + StringUtil.join(
        getCreatedLabelNames().stream().map((t) -> t.getRapidSelectorFormat()).iterator(), ", ") + "]"
        + ",modified:[" + StringUtil.join(
            getModifications().stream().map((t) -> t.getRapidSelectorFormat()).iterator(), ", ") + "]" + "}";
  }

}
