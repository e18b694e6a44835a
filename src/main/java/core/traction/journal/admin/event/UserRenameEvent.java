/*
 * Rename event carrying the user's previous and new names together with the D value held by
 * AbstractEvent.
 */
package core.traction.journal.admin.event;

public final class UserRenameEvent<D> extends AbstractEvent<D> {
	
	private final String oldName;
	
	private final String newName;
	
	public UserRenameEvent(D dbManager,String oldName,String newName) {
		super(dbManager);
		this.oldName = oldName;
		this.newName = newName;
	}
	
	public final String getOldName() {
		return oldName;
	}
	
	public final String getNewName() {
		return newName;
	}
	
}
