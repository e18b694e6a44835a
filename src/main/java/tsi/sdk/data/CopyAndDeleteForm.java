/*
 * Prepares a copy-and-delete form before its sources are created. It resolves the target entry
 * from the form's fqid property, falling back to the entry in the current URL. It accepts only a
 * target the user can read and fully erase, and throws if there is none. It then picks a project
 * for the copy that differs from the target's own, and turns on relationship loading for the
 * template.
 */
package tsi.sdk.data;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.Engine;

public class CopyAndDeleteForm extends Form {

  public CopyAndDeleteForm(final Context ctx, final FormDefinition layout) {
    super(ctx, layout);
  }

  @Override
  public void onBeforeCreateSources(final GetPutProperty formValues) {
    // The target must be resolved first, because choosing the project compares candidates against
    // the target's project.
    TractionId targetId = setValidAndAllowedTarget();
    if (targetId == null) {
      // Can't continue without a target
      throw new IllegalArgumentException("No valid target id "+
          "(by fqid= property or current URL entry).");
    }
    setValidAndAllowedDefaultProject(targetId, formValues);
    SimpleProperties.saveBoolean(formProperties(), "template_loadRelationships",  true);
  }

  /**
   * Picks the target from the form's fqid= property, falling back to the current URL entry.
   */
  private final TractionId setValidAndAllowedTarget() {
    // An absent fqid loads as -1, and the resulting id goes through the same targetAllowed check
    // as any other.
    TractionId target = context.getSdkFactory()
        .createTractionId(SimpleProperties.loadLong(copyAndDeleteFormProperties(), "fqid", -1L));
    if (targetAllowed(target)) {
      // Great, use by fqid
      return target;
    }
    target = context.getUrl().getCurrentEntry();
    if (targetAllowed(target)) {
      // Writes the fallback target's fqid back into the "copyanddelete" namespace, so that
      // namespace holds the chosen target either way.
      setTargetProperties(target);
      return target;
    }
    return null;
  }

  private final GetPutProperty copyAndDeleteFormProperties() {
    return formProperties().getNamespace("copyanddelete");
  }

  /**
   * A target passes only if it is non-null, valid, readable in the current mode and erasable in
   * all versions.
   */
  private final boolean targetAllowed(TractionId target) {
    if (target==null) {
      return false;
    }
    if (!target.isValid() || !context.getSecurityManager().checkReadInModeQ(target)) {
      return false;
    }
    if (!context.getSecurityManager().checkEraseAllQ(target)) {
      return false;
    }
    return true;
  }

  private final void setTargetProperties(TractionId target) {
    SimpleProperties.saveLong(copyAndDeleteFormProperties(), "fqid", target.getFqid());
  }

  private final Project getAndClearDefaultProjectFromProperties() {
    // "projid" takes precedence over "default_projid", and -1 is used when neither is set.
    int projid = SimpleProperties.loadInt(formProperties(), "projid",
        SimpleProperties.loadInt(formProperties(), "default_projid", -1));
    Project p = Engine.atoms.getProject(projid);
    if (p.isValid()) {
      clearProjectProperties();
      return p;
    }
    String proj = SimpleProperties.loadString(formProperties(), "proj",
        SimpleProperties.loadString(formProperties(), "default_proj", null));
    // All four project keys end up cleared on every path out of this method, whether or not a
    // project is found.
    clearProjectProperties();
    if (proj != null) {
      p = Engine.atoms.getProjectFromIdOrName(proj);
      if (p.isValid()) {
        return p;
      }
    }
    return null;
  }

  private final void clearProjectProperties() {
    formProperties().putProperty("projid", null);
    formProperties().putProperty("default_projid", null);
    formProperties().putProperty("proj", null);
    formProperties().putProperty("default_proj", null);
  }

  /**
   * Priority order is an explicit "project" form value, then a default from the form properties,
   * then the project of the default journal request. A candidate equal to the target's project is
   * never used.
   */
  private final void setValidAndAllowedDefaultProject(final TractionId targetId,
      final GetPutProperty values) {
    Project target = targetId.getProject();
    // Set a default "project" if it differs from the target's project
    String selected = SimpleProperties.loadString(values, "project", null);
    if (selected != null) {
      // Keep the selection unless it is invalid or the target's own project
      Project sel = Engine.atoms.getProjectFromIdOrName(selected);
      if (!sel.isValid() || target.equals(sel)) {
        // An invalid selection, or one naming the target's own project, is dropped. The method
        // then returns without trying the defaults.
        values.removeProperty("project");
      }
      return;
    }
    // Look for the default...
    Project d = getAndClearDefaultProjectFromProperties();
    if (d != null && d.isValid() && !d.equals(target)) {
      // Use it
      SimpleProperties.saveString(formProperties(), "project", d.getName());
      return;
    }
    // Use from journal request
    CJournalRequest jreq = context.getDefaultJournalRequest();
    // When the request spans all projects it names no single project, so no default is set here.
    if (!jreq.includesAllProjects()) {
      // Use the request's project if it isn't the target's and the user may author there
      Project reqProject = jreq.getProject();
      // The user must also have author rights in the request's project.
      if (!target.equals(reqProject) &&
          context.getSecurityManager().checkAuthorQ(reqProject)) {
        SimpleProperties.saveString(formProperties(), "project", reqProject.getName());
        return;
      }
    }
  }
}
