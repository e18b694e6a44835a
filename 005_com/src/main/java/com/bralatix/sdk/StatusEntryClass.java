/*
 * New entries of this class default to the context user's status project.
 */
package com.bralatix.sdk;

public final class StatusEntryClass extends AbstractMicroblogEntryClass
{
    @Override
    public final Project getDefaultNewEntryProject(Context context) {
        // the user's status project
        return context.getUser().getStatusProject(context);
    }
}
