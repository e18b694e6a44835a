package core.traction.journal.atom;

/**
 * Maps traction ids to other ids, e.g. the ids of moved entries to the ids of their new copies.
 */
@FunctionalInterface
public interface TractionIdMapper
{
	/**
	 * @return the id the given one maps to; an id that is not mapped is returned unchanged
	 */
	public TractionId_ get(TractionId_ id);
}
