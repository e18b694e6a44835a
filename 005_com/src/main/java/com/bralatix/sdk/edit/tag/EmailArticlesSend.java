/*
 * Decides whether the current entry belongs in an email of articles. The "mode" attribute chooses
 * the rule; it defaults to main and is trimmed and compared case-insensitively. In main mode the
 * entry is included only when it is in the emailarticles.entries set, or when that set is absent.
 * In related mode, entries in omitRelated are excluded, and each included entry is added to the
 * related set that other evaluations share through the scope. With no current entry, both modes
 * return false.
 */
package com.bralatix.sdk.edit.tag;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import java.util.Set;

public final class EmailArticlesSend extends BooleanTag {
    private static final String ATTR_NAME_MODE = "mode";
    private static final String MODE_RELATED = "related";
    private static final String MODE_MAIN = "main";

    @Override
    public final boolean isTrue(final Scope scope) {
    	// Any mode other than related, including unknown values, falls through to the main rule.
    	if (MODE_RELATED.equalsIgnoreCase(getMode(scope)))
    		return includeRelatedEntry(scope);
    	
        return includeMainEntry(scope);
    }

    private final String getMode(final Scope scope) {
        // Trimming lets an attribute value such as " related " still select related mode.
        return getAttributeValue(ATTR_NAME_MODE, scope, MODE_MAIN).trim();
    }

    private final boolean includeMainEntry(final Scope scope) {
        final Entry entry = scope.getCurrentEntry();
        if ( entry == null )
            return false;

        final EntrySet main = scope.getVariable("emailarticles.entries", EntrySet.class);
        if ( main == null )
            return true; // assume current article needs to be sent.

        // only send current article if in list of main articles
        return main.contains(entry.getTractionId()) ? true : false;
    }
    
    private final boolean includeRelatedEntry(final Scope scope) {
    	final Entry entry = scope.getCurrentEntry();
        if ( entry == null )
            return false;

        // The set is read with a raw type, so its elements are not type-checked here.
        final Set<TractionId> omitRelated = scope.getVariable("omitRelated", Set.class);
    	
        if ( omitRelated == null )
            // assume current article needs to be sent.
            return true; 
        
        // skip entries listed in the "omitRelated" set
        final TractionId entryId = entry.getTractionId();
        if ( omitRelated.contains(entryId) )
        	return false;

        // record this entry in the "related" set
        final Set<TractionId> related = scope.getVariable("related", Set.class);
        // The entry is recorded only when a related set exists in scope, but it is included either
        // way.
        if ( related != null )
        	related.add(entryId);
        
        return true;
    }
}
