/*
 * Template tag that yields one attachment of the current entry, chosen by a number read from the
 * tag's attributes and fetched through the inherited applyLoaderWithDefaultErrorHandling helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.query.tag.AbstractAttachmentTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_Attachment extends AbstractAttachmentTag {


public Entry_Attachment (Configuration configuration) {
    super (configuration);
}


@Override
protected final Attachment getAttachment (Scope scope) throws AuthenticationException, DocumentLoadFailedException {
    // The attribute names go in the order "number", then "id". Their value goes through string2int
    // and then into getAttachment. The whole chain sits in a lambda, so it runs when the helper
    // calls it, not here.
    return applyLoaderWithDefaultErrorHandling (scope, () -> scope.getCurrentEntry().getAttachment (
        NativeTypeConversion.string2int (getFirstAttributeValue (scope,"number","id"))
    ));
}

    
}
