/*
 * Password-change event that holds only the D value from AbstractEvent.
 */
package core.traction.journal.admin.event;

public final class UserPasswordChangeEvent<D> extends AbstractEvent<D> {
	
	public UserPasswordChangeEvent(D dbManager) {
		super(dbManager);
	}
	
}
