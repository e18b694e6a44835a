package tsi.cache;

import core.traction.journal.admin.event.ProjectEventManager;
import core.traction.journal.atom.Project_;

import java.util.UUID;

/**
 * Finds projects by ID, name or UUID and expires them on admin events; reset clears every cached
 * project.
 */
public interface ProjectCache<D, P extends Project_> {

  public P getProject(int id);

  public P getProject(String name);

  public P getProject(UUID uuid);

  public void registerAdminEventListeners(
      ProjectEventManager<D, P> events);

  public void expireProject(P project);

  public void reset();
}
