/*
 * Supplies the attachment of the scope's current file to AbstractAttachmentTag through the
 * overridden getAttachment, wrapping the retrieval in the inherited loader helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.query.tag.AbstractAttachmentTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_Attachment extends AbstractAttachmentTag
{

    public File_Attachment(Configuration configuration)
    {
        super(configuration);
    }

	@Override
    protected final Attachment getAttachment(Scope scope) throws AuthenticationException, DocumentLoadFailedException 
    {
        // getAttachment declares AuthenticationException and DocumentLoadFailedException, so its
        // callers must handle both; the file lookup runs inside the lambda.
        return applyLoaderWithDefaultErrorHandling(scope, () -> scope.getCurrentFile().getAttachment());
    }

}
