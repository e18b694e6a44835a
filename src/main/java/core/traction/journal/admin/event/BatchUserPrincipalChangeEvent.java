package core.traction.journal.admin.event;

import com.bralatix.sdk.admin.Principal;

import java.util.Map;

/**
 * Describe the type of event when users' principals are converted from old values to new ones.
 */
public final class BatchUserPrincipalChangeEvent {
    /**
     * The map passed in is kept as given, with no copy made.
     */
    private final Map<Principal, Principal> old2new;

    /**
     * Constructor.
     *
     * @param old2new the map of old principals to new
     */
    public BatchUserPrincipalChangeEvent(final Map<Principal, Principal> old2new) {
        // May be null; no check is made here.
        this.old2new = old2new;
    }

    /**
     * Retrieve the map of old principal values with their corresponding new ones.
     *
     * @return the old to new principal map
     */
    public final Map<Principal, Principal> getNewPrincipalEncodings() {
        return old2new;
    }
}
