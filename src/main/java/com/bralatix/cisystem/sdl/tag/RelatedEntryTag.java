/*
 * Base for boolean scope tags that look up related entries; getJournalRequest gives subclasses a
 * journal request built from the scope's current one, with this tag's sticky attribute
 * modifications applied.
 */
package com.bralatix.cisystem.sdl.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.query.QueryBuilder;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

public abstract class RelatedEntryTag extends BooleanScopeTag {
	public RelatedEntryTag(Configuration config) {
		super(config);
	}

	protected final CJournalRequest getJournalRequest(Scope scope) {
		// The modifications are applied to a copy, so the request the scope is still using is left
		// as it was.
		JournalRequest jreq = scope.getCurrentJournalRequest().copy();
		QueryBuilder.applyStickyJournalRequestModifications(this.new TagAttributesStickyJournalRequestModifications(scope), jreq, scope);
		return jreq;
	}
}
