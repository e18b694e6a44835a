package tsi.cache;

import com.bralatix.sdk.LabelType;

import core.traction.journal.admin.event.LabelEventManager;
import core.traction.journal.admin.event.ProjectEventManager;
import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.Project_;

import java.util.UUID;

/**
 * Finds label names by ID, by project, type and name, or by UUID, and expires them on project and
 * label admin events; reset clears every cached label name.
 */
public interface LabelNameCache<D, P extends Project_, L extends LabelName_> {

  public L getLabelName(long labelNameId);

  public L getLabelName(int projectId, LabelType labelType, String labelName);

  public L getLabelName(UUID uuid);

  public void registerAdminEventListeners(
      ProjectEventManager<D, P> projEvents,
      LabelEventManager<D, L> lnEvents);

  public void expireProject(P project);

  public void expireLabelName(L labelName);

  public void reset();
}
