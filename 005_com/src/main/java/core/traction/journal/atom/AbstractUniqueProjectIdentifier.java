/*
 * Joins the unique identifier base with the project identifier interface, adding no members.
 */
package core.traction.journal.atom;

public abstract class AbstractUniqueProjectIdentifier
extends AbstractUniqueIdentifier
implements UniqueProjectIdentifier {
	
}
