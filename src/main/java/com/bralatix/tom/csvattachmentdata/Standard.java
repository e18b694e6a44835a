package com.bralatix.tom.csvattachmentdata;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;

import java.util.Map;

/**
 * A standard read from the csv attachments of an entry.
 */
public interface Standard
{
	/** Returns the id of the entry being the root data of this instance. */
	public TractionId getEntryId(Context context);

	/** Returns the URL to view a top entity of the entry being the root data of this instance. */
	public String getDisplayUrl(Context context, TractionUrlGenerator urlgen);
	/** Returns clause (like) group ordered by their occurrence in backing data. */
	public Iterable<? extends StandardClauseGroup> getAllClauseGroups();

	/** Returns clause (like) group using its identifier, or null if absent. */
	public StandardClauseGroup getClauseGroup(String id);

	/** Returns clause (like) using its identifier, or null if absent. */
	public StandardClause getClause(String id);

	/**
	 * Returns the initiator type associated data, or null if unknown.
	 * The initiator type is given as a String label name.
	 */
	public InitiatorTypeAssociatedTags getInitiatorTypeAssociatedTags(String initiatorType);

	/** Returns the data for all known initiator type associated data. */
	public Map<String, ? extends InitiatorTypeAssociatedTags> getAllInitiatorTypeAssociatedTags();
}
