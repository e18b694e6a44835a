package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

/**
 * Tag that is true only when an attachment loads and the scope is switched to it; load failures
 * make it false instead of propagating.
 */
public abstract class AbstractAttachmentTag extends BooleanScopeTag {

    public AbstractAttachmentTag(Configuration config) {
        super(config);
    }

    @Override
    public final boolean isTrue(Scope scope) {
        try {
            Attachment attachment = getAttachment(scope);
            // Runs only after a successful load, so a failed load leaves the scope unchanged.
            Entries.modifyScopeForDocument(scope, attachment, null, false);

            // if we get here, shock and surprise we're true
            return true;
        } catch (AuthenticationException e) {
            handleAuthException(scope, e);
        } catch (DocumentLoadFailedException | RuntimeException e) {
            handleOtherException(scope, e);
        }
        return false;
    }

    /**
     * This is the method that child tags should implement
     *
     * @param scope The scope
     * @return The Attachment
     * @throws AuthenticationException Failed to authorize request
     * @throws DocumentLoadFailedException Failed other load, remote error, parse error
     */
    protected abstract Attachment getAttachment(Scope scope) throws AuthenticationException, DocumentLoadFailedException;

    /**
     * Handle an exception caused by an {@link AuthenticationException} (permission denied) when loading the
     * attachment. This is not considered an error, but can be used by the child class to log an informational
     * event or similar.
     *
     * By default, it calls {@code defaultOnDenied(scope, e);}
     *
     * @param scope The scope
     * @param e The {@link AuthenticationException}
     */
    protected void handleAuthException(Scope scope, AuthenticationException e) {
        defaultOnDenied(scope, e);
    }

    /**
     * Handle other exceptions thrown by {@link #getAttachment(Scope)}. This offers an
     * opportunity to log the issue; {@link #isTrue(Scope)} returns false afterwards.
     *
     * @param scope The scope
     * @param e The {@link DocumentLoadFailedException} or {@link RuntimeException}
     *
     */
    protected void handleOtherException(Scope scope, Exception e) {
        // do nothing by default
    }

}
