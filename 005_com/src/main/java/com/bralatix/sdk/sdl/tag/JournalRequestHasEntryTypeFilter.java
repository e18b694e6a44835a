/*
 * Tests whether the journal request filters by entry type, optionally by one named type.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Collection;

public class JournalRequestHasEntryTypeFilter extends BooleanTag {
	public JournalRequestHasEntryTypeFilter(Configuration config) {
		super(config);
	}

	public static final String ATTR_ENTRY_TYPE_NAME = "name";

	/**
	 * Null requested types means no filter, so the result is false even when a name is given. An
	 * empty but non-null collection with no name still gives true. Otherwise the name must match a
	 * requested type exactly.
	 */
	public static final boolean hasEntryTypeFilter(CJournalRequest jrequest, String entryTypeName) {
		Collection<String> reqTypeNames = jrequest.getRequestedEntryTypes();
		if (reqTypeNames == null) { 
			return false;
		}
		
		// Without a name, any entry type filter counts.
		if (entryTypeName == null) {
			return true;
		}
	
		if (reqTypeNames.contains(entryTypeName)) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public final boolean isTrue(Scope scope) {
		return hasEntryTypeFilter(scope.getCurrentJournalRequest(), getEntryTypeName(scope));
	}
	
	/**
	 * Subclasses may override this to supply the type name from somewhere other than the name
	 * attribute.
	 */
	protected String getEntryTypeName(Scope scope) {
		return getAttributeValue(ATTR_ENTRY_TYPE_NAME, scope, null);
	}
}
