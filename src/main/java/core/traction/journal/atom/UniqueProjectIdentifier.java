/*
 * Extends UniqueIdentifier with a single query, isGlobal, that implementing identifiers answer.
 */
package core.traction.journal.atom;

public interface UniqueProjectIdentifier extends UniqueIdentifier
{
	public boolean isGlobal();
}
