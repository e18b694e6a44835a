/*
 * Dispatch side of user events: listeners register together with a set of names, and each notify
 * method takes the affected user and a typed event, mirroring one UserChangeListener callback in
 * its parameters.
 */
package core.traction.journal.admin.event;

import java.util.Set;

import core.traction.journal.atom.User_;

public interface UserEventManager<D,U extends User_> extends AdminEventManager<D,U> {
	
	public abstract void addUserChangeListener(Set<String> names,UserChangeListener<D,U> listener);
	
	public abstract void notifyUserCreate(U user,UserCreateEvent<D> evt);
	
	public abstract void notifyUserRename(U user,UserRenameEvent<D> evt);
	
	public abstract void notifyUserActiveChange(U user,UserActiveChangeEvent<D> evt);
	
	public abstract void notifyUserPasswordChange(U user,UserPasswordChangeEvent<D> evt);
	
	public abstract void notifyUserPrincipalChange(U user,UserPrincipalChangeEvent<D> evt);
	
}
