/*
 * Item tag that supplies the root item of the current entry's comment thread. It is fetched
 * through applyLoaderWithDefaultErrorHandling and may raise authentication or journal exceptions.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.content.AbstractItemTag;

public final class Entry_CommentRoot extends AbstractItemTag {


public Entry_CommentRoot (Configuration configuration) {
        super (configuration);
    }
    

@Override
protected final Item getItem (Scope scope) throws AuthenticationException, JournalException {
    // getCommentRoot is wrapped in a lambda, so the loader helper runs it and deals with its
    // outcome; this method only returns what the helper yields.
    return applyLoaderWithDefaultErrorHandling (scope,() -> scope.getCurrentEntry().getCommentRoot());
}

    
}
