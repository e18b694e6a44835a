/*
 * Implements AbstractUserTag's getUser by wrapping a lookup of the current entry's
 * published-version author in getObjectWithDefaultErrorHandling, with null as that helper's last
 * argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserTag;

/** Represents the user that published the content of an entry
 *
 */
public final class Entry_PublishedVersionAuthor
	extends AbstractUserTag {

	public Entry_PublishedVersionAuthor(Configuration configuration) {
        super(configuration);
    }

	protected final User getUser(Scope scope) {
        return getObjectWithDefaultErrorHandling(scope, () -> {
            return scope.getCurrentEntry().getPublishedVersionAuthor();
        }, null);
	}
	
}
