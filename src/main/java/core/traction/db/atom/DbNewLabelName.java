/*
 * Represents a label that exists only as a pending RsProjectTypeValue, not yet stored in the
 * database. It is always valid and active and has id -1. Its names are formatted by LabelNameUtil
 * from the value's project name, effective type and text. Its project is looked up by name in the
 * current journal.
 */
package core.traction.db.atom;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.util.LabelNameUtil;

import core.traction.db.DbEngine;

import tsi.rs.RsProjectTypeValue;

class DbNewLabelName extends DbLabelName
{
  protected RsProjectTypeValue ptv = null;

  public DbNewLabelName(Project curproj, RsProjectTypeValue ptv) {
    // Passing -1 makes init skip the project lookup. That matters because the overriding
    // getProject reads ptv, which is not yet assigned during the super call.
    super(-1L, ptv.value, true, ptv.getEffectiveType());
    // Fills in the caller's project name when the value has none. This changes the passed-in ptv
    // object itself.
    if (ptv.projectName == null && curproj != null)
      ptv.projectName = curproj.getName(); //default projectName value
    this.ptv = ptv;
  }

  public boolean isValid() {
    // Always valid even though the id is -1, unlike stored labels.
    return true;
  }

  public long catid() {
    return -1;
  }

  public Project getProject() {
    // Resolved by project name on every call. It returns null if no project has that name.
    Project p = DbEngine.getCurrentDbJournalInfo().atoms().getProject(ptv.projectName);
    return p;
  }

  public String getShortName() {
    return LabelNameUtil.getViewFormattedLabelName(null, null, ptv.value, isNew());
  }

  public String getShortName(Project context) {
    if (context == null)
      return getShortName();
    String project = context.getName();
    // Within the label's own project the project prefix is dropped; elsewhere it is kept.
    if (project.equals(ptv.projectName))
      return LabelNameUtil.getViewFormattedLabelName(null, null, ptv.value, isNew());
    return LabelNameUtil.getViewFormattedLabelName(ptv.projectName, null, ptv.value, isNew());
  }

  public String getName() {
    return LabelNameUtil.getViewFormattedLabelName(ptv.projectName, ptv.getEffectiveType(), ptv.value, isNew());
  }

  public String getLocalName() {
    // The new-label marker is turned off here, unlike in getName and getShortName.
    return LabelNameUtil.getViewFormattedLabelName(null, ptv.getEffectiveType(), ptv.value, false);
  }

  public String getName(Project context)
  {
    if (context == null)
      return getName();

    String project = context.getName();
    // Compares by project name, not by id as the stored label does, since a new label has no id.
    if (project.equals(ptv.projectName))
      return getLocalName();
    return getName();
  }

  public boolean isActive() {
    return true;
  }

  public Icon getIcon(CJournalRequest jrequest) {
    return null;
  }

  public String getDescription(CJournalRequest jrequest) {
    return null;
  }

  public boolean isNew()  { return true; }

  public final RsProjectTypeValue getRsProjectTypeValueForNewLabelName()
  {
    return ptv;
  }
}
