/*
 * Template tag that yields the attachment the current entry has captured for a URL given in the
 * tag's "url" attribute, fetched through applyLoaderWithDefaultErrorHandling.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.query.tag.AbstractAttachmentTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_CapturedAttachment extends AbstractAttachmentTag {


public Entry_CapturedAttachment(Configuration configuration) {
    super(configuration);
}    


@Override
protected final Attachment getAttachment (Scope scope) throws AuthenticationException, DocumentLoadFailedException {
    // getAttributeValue takes the attribute name first, then the scope, then null. That is a
    // different argument order from getFirstAttributeValue. The result goes straight to
    // getCapturedAttachment inside the lambda.
    return applyLoaderWithDefaultErrorHandling (scope, () -> 
        scope.getCurrentEntry().getCapturedAttachment (
        getAttributeValue ("url",scope,null)
    ));
}

    
}
