/*
 * Entry class that allows authoring only when the context's security manager permits
 * project-management features.
 */
package com.bralatix.sdk;

public class PMEntryClass extends EntryClass {
    @Override
    public boolean canAuthor(Context context, com.bralatix.sdk.Project project) {
        return context.getSecurityManager().checkUseProjectManagementFeaturesQ();
    }
}
