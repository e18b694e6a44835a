package core.traction.journal.atom;

import java.util.UUID;

/**
 * The identity of a journal atom (user, project): its numeric id, name and, where known, uuid.
 */
public interface UniqueIdentifier
{
	public int getId();

	public String getName();

	/**
	 * @return the uuid, or null when the journal keeps none
	 */
	public UUID getUuid();

	public boolean isValid();
}
