/*
 * Supplies the milestones owned by the current entry as the entry set for the Entries tag,
 * optionally shaped by the "unboundmilestones" attribute.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;

/**
 * Description of the SDL Tag "entry.ownedmilestones".
 * 
 */

public final class Entry_OwnedMilestones extends Entries {

	public Entry_OwnedMilestones(Configuration configuration) {
		super(configuration);
	}

	@Override
	protected final EntrySet getEntrySet(Scope scope, CJournalRequest request, CJournalRequest subRequest) {
		// On each evaluation the attribute is read with a null third argument, then converted by
		// string2boolean with false as its second argument, and passed to getOwnedMilestones along
		// with subRequest.
		return getObjectWithDefaultErrorHandling(
				scope,
				() -> scope.getCurrentEntry().getOwnedMilestones(subRequest, NativeTypeConversion.string2boolean(getAttributeValue("unboundmilestones", scope, null), false)),
				null);
	}

}
