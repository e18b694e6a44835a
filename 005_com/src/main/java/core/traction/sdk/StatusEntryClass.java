package core.traction.sdk;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.Project;

/**
 * Entry class for status entries; new entries default to the
 * status project of the current user.
 */
public final class StatusEntryClass extends EntryClass {
    @Override
    public final Project getDefaultNewEntryProject(Context context) {
        // Depends on the context having a user; the project is looked up per call.
        return context.getUser().getStatusProject(context);
    }
}
