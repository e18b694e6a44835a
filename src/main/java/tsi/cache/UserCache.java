/*
 * Defines user lookup by numeric ID, name or UUID, plus expiring one user, clearing all entries,
 * and registering admin-event listeners.
 */
package tsi.cache;

import core.traction.journal.admin.event.UserEventManager;
import core.traction.journal.atom.User_;

import java.util.UUID;

public interface UserCache<D, U extends User_> {

  public U getUser(int id);

  public U getUser(String name);

  public U getUser(UUID uuid);

  public void registerAdminEventListeners(
      UserEventManager<D, U> events);

  public void expireUser(U user);

  public void reset();
}
