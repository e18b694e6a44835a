/*
 * Provides DateTag with the current entry's published-version published date by implementing
 * getDate, which wraps the lookup in getObjectWithDefaultErrorHandling with null as its last
 * argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.DateTag;

import java.util.Date;

public final class Entry_PublishedVersionPublishedDate
	extends DateTag {

	public Entry_PublishedVersionPublishedDate(Configuration configuration) {
        super(configuration);
    }

	protected final Date getDate(Scope scope) {
        return getObjectWithDefaultErrorHandling(scope, () -> {
            return scope.getCurrentEntry().getPublishedVersionPublishedDate();
        }, null);
	}
	
}
