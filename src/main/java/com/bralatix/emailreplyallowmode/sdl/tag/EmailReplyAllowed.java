package com.bralatix.emailreplyallowmode.sdl.tag;

import com.bralatix.emailreplyallowmode.EmailReplyAllowMode;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * <div>Determines, if emailreply is allowed for the current user in current context</div>
 */
public final class EmailReplyAllowed extends BooleanTag {

    public EmailReplyAllowed(Configuration config) {
        super(config);
    }

    /**
     * Evaluate if the content of this tag contains a <code>true</code> value.
     * If this method returns true the inner content of this tag is processed.
     *
     * @param scope The current scope
     * @return <code>true</code> if the inner content of this tag is processed
     */
    @Override
    public final boolean isTrue(Scope scope) {
        Context context = scope.getContext();
        // The setting falls back to "Always" when absent, but valueOf is case-sensitive and throws
        // IllegalArgumentException for any other unknown or misspelled value, so a bad setting
        // fails rendering instead of hiding the content.
        return EmailReplyAllowMode.valueOf(
                SimpleProperties.loadString(context.getServer().getSettings(), "emailreply_allowmode", "Always")
        ).allowed(context);
    }
}
