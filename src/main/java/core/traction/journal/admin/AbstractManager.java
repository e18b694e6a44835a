/*
 * Common base for the admin managers, holding the journal info, the event manager and the data
 * service. Subclasses share them through the protected fields. Before building any automatic
 * change record, subclasses call setBaseAutoAdminRecordProperties, which attributes the change to
 * the super user.
 */
package core.traction.journal.admin;

import core.traction.Engine;
import core.traction.journal.admin.event.AdminEventManager;
import core.traction.journal.record.AdminRecord;
import core.traction.journal.record.UserField;

abstract public class AbstractManager<
	J extends JournalInfo<J>, 
	D, 
	T, 
	E extends AdminEventManager<D, T>,
	S
> {
	final protected J journalInfo;
	final protected E events;
	final protected S dataService;
	
	
	protected AbstractManager(
		final J journalInfo,
		final E events,
		final S dataService 
	) {
		this.journalInfo = journalInfo;
		this.events = events;
		this.dataService = dataService;
	}


	final public E events() {
		return this.events;
	}
	

	/**
	 * Sets the record's user to the super user from Engine.atoms, so automatic writes carry no
	 * caller identity; the adminUserId arguments in subclasses do not reach it.
	 */
	protected void setBaseAutoAdminRecordProperties(AdminRecord r) {
		r.user = UserField.fromUser(Engine.atoms.getSuperUser());
	}
}
