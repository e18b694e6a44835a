package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.ScopeHasCurrent;

/**
 * Tag for conditionals that check whether a current Attachment exists in the
 * current Scope.
 * <p>
 * Calls to this class should look like this in Java code: {@code <scopeHasAttachment>
 * <hasAttachmentTrueAction></hasAttachemntTrueAction> </scopeHasAttachment> or
 * this in .sdl code: {@code <scopeHasGeneric type="attachment"> <true>
 * <!-- The current scope has an attachment, so do stuff here. --> </true>
 * </scopeHasGeneric>}
 */
public final class ScopeHasAttachment extends ScopeHasCurrent<Attachment> {

    /**
     * Constructor. Sets the configuration for this object.
     *
     * @param configuration The configuration this tag should use.
     */
    public ScopeHasAttachment(final Configuration configuration) {
        // The conditional logic lives in ScopeHasCurrent; this class only supplies how to find the
        // current attachment.
        super(configuration);
    }

    /**
     * Get the current {@link Attachment} from Scope.
     *
     * @param scope The {@link Scope} being evaluated.
     * @return {@link Attachment} referenced by system variable in {@link Scope} or null,
     *         if there is none.
     */
    @Override
    protected final Attachment getCurrent(final Scope scope) {
        // A null return here is what makes the conditional take its false branch.
        return scope.getCurrentAttachment();
    }
}
