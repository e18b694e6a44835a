package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.settings.AdminObjectCollection;
import com.bralatix.sdk.settings.SettingContainer;

/**
 * A permission check setting for whether or not someone can create a new people collection.  Based on the
 * standard AdminObjectCollection setting, but both permission checks verify only the createNewUser platform
 * permission.
 */
public final class PeopleAddCollection extends AdminObjectCollection {

    public PeopleAddCollection(Configuration configuration) {
        super(configuration);
    }

    /**
     * Both overloads collapse to the same context-level check, so the container's user plays no
     * part in the result.
     */
    @Override
    public final boolean hasRequiredPermission(SettingContainer container) {
        return hasRequiredPermission(container.getContext());
    }

    @Override
    public final boolean hasRequiredPermission(Context context) {
        return context.getSecurityManager().checkCreateNewUserQ();
    }
    
} // PeopleAddCollection
