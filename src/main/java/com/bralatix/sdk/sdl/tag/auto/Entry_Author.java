/*
 * Template tag that supplies the current entry's author as the user that the inherited user-tag
 * behaviour works on.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserTag;

public final class Entry_Author extends AbstractUserTag {


public Entry_Author (Configuration configuration) {
    super (configuration);
}


@Override
protected final User getUser (Scope scope) {
    // The lambda puts off getAuthor until the helper calls it; null is the third argument passed
    // along with it.
    return getObjectWithDefaultErrorHandling (scope,() -> scope.getCurrentEntry().getAuthor(), null);
}

    
}
