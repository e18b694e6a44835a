package core.traction.sdk;

import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelNameSet;

import core.traction.journal.atom.Project_;

import java.util.Objects;

import tsi.sdk.Context_;

/**
 * The label names of one label type (e.g. "topic") in one project, as visible to the user of a
 * context. The group is named, and identified within its project, by the label type name.
 */
public final class LabelGroup_ implements LabelGroup {

  private final String typeName;
  private final Project_ project;
  private final Context_ ctx;

  public LabelGroup_(String typeName, Project_ project, Context_ ctx) {
    this.typeName = typeName;
    this.project = project;
    this.ctx = ctx;
  }

  public final Project_ project() {
    return project;
  }

  @Override
  public final String getId() {
    return typeName;
  }

  @Override
  public final String getName() {
    return typeName;
  }

  @Override
  public final String getDescription() {
    return typeName;
  }

  @Override
  public final LabelNameSet getLabels() {
    return project.getLabelNameSet(ctx, typeName);
  }

  @Override
  public final boolean equals(Object other) {
    return other instanceof LabelGroup_ group
        && typeName.equals(group.typeName)
        && project.equals(group.project);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(typeName, project);
  }

  @Override
  public final String toString() {
    return "LabelGroup_:" + project.getName() + ":" + typeName;
  }
}
