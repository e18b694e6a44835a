/*
 * Limits authoring, commenting and editing in this entry class to named accounts: each check first
 * requires a named user and only then applies the inherited rule.
 */
package com.bralatix.sdk;

public abstract class AbstractMicroblogEntryClass extends EntryClass {

    @Override
    public boolean canAuthor(Context context, Project project) {
        return context.getUser().isNamedAccount() && super.canAuthor(context, project);
    }

    @Override
    public boolean canComment(Context context, TractionId targetId, Project project) {
        return context.getUser().isNamedAccount() && super.canComment(context, targetId, project);
    }

    @Override
    public boolean canEdit(Context context, TractionId id) {
        return context.getUser().isNamedAccount() && super.canEdit(context, id);
    }

}
