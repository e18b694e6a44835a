/*
 * Callback contract for user changes: a listener receives the affected user plus a typed event
 * carrying the D value, with one method per kind of change alongside the inherited generic
 * property change.
 */
package core.traction.journal.admin.event;

import core.traction.journal.atom.User_;

public interface UserChangeListener<D,U extends User_> extends PropertyChangeListener<D,U> {
	
	public abstract void created(U user,UserCreateEvent<D> evt);
	
	@Override
	public abstract void propertyChanged(U user,PropertyChangeEvent<D> evt);
	
	public abstract void activeChanged(U user,UserActiveChangeEvent<D> evt);
	
	public abstract void nameChanged(U user,UserRenameEvent<D> evt);
	
	public abstract void passwordChanged(U user,UserPasswordChangeEvent<D> evt);
	
	public abstract void principalChanged(U user,UserPrincipalChangeEvent<D> evt);
	
}
