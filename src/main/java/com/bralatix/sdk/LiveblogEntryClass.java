/*
 * Deprecated microblog entry class whose new entries default to the liveblog project that the
 * context's current user supplies.
 */
package com.bralatix.sdk;

/**
 * Liveblog as a microblog type.
 */
@Deprecated
public final class LiveblogEntryClass extends AbstractMicroblogEntryClass
{

    public LiveblogEntryClass(Configuration config)
    {
        super(config);
    }

    @Override
    public final Project getDefaultNewEntryProject(Context context)
    {
        return context.getUser().getLiveblogProject(context);
    }

}
