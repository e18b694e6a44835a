package core.traction.journal.admin;

import core.traction.journal.admin.event.LabelEventManager;
import core.traction.journal.atom.LabelName_;

/**
 * Label manager; L is bounded by LabelName_ and D is passed through to the event manager.
 */
public interface LabelManager<D, L extends LabelName_> {

	/**
	 * LABELNAME_ID_UNSPECIFIED (-1) is used in place of a labelID to indicate that the var/param in which the labelID
	 * appears is intentionally "unspecified." If the actual value of the labelID should matter it should be handled as a
	 * special case...
	 */
	public static final long LABELNAME_ID_UNSPECIFIED = -1;

	LabelEventManager<D, L> events();

}
