/*
 * Creation event for a new user, carrying only the D value.
 */
package core.traction.journal.admin.event;

public class UserCreateEvent<D> {
	
	private final D dbManager;
	
	public UserCreateEvent(D dbManager) {
		this.dbManager = dbManager;
	}
	
	public D getDbManager() {
		return dbManager;
	}
	
}
