/*
 * Keeps an immutable set of string ids together with the time it was last refreshed, and stores it
 * in a property subset under the single key "ids". load and save are the two halves of that round
 * trip. createInstance builds sets from fresh data, and NEVER_LOADED serves as an empty
 * placeholder.
 */
package tsi.sdk.admin.principal;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalMetadataCollection;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.JavaUtil;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

public final class MembershipSet implements Principal_.MetadataObject, Iterable<String> {

    public static final String IDS = "ids";
    /**
     * Shared empty instance whose refresh time is Principal.NEVER_REFRESHED rather than a real
     * load time.
     */
    public static final MembershipSet NEVER_LOADED = new MembershipSet(ImmutableSet.of(), Principal.NEVER_REFRESHED);

    private final ImmutableSet<String> ids;
    private final Date lastRefreshed;

    /**
     * Returns null when the subset has no ids property. Otherwise the list is read into a HashSet,
     * so repeated ids collapse to one entry, and the refresh time is the collection's last-updated
     * date.
     */
    public static final MembershipSet load(PrincipalMetadataCollection membershipSetSubset) {
        GetProperty prop = membershipSetSubset.asGetProperty();
        if (!prop.hasProperty(IDS)) {
            return null;
        }

        Set<String> ids = new HashSet<String>();
        SimpleProperties.loadListSingleProperty(prop, IDS, ids, true);

        return new MembershipSet(ImmutableSet.copyOf(ids), membershipSetSubset.getLastUpdated());
    }

    public static final MembershipSet createInstance(Set<String> ids, Date lastRefreshed) {
        // The ids must be non-null, while lastRefreshed is stored as given. The copy means later
        // changes to the caller's set do not affect this instance.
        Objects.requireNonNull(ids, "IDs");

        return new MembershipSet(ImmutableSet.copyOf(ids), lastRefreshed);
    }

    private MembershipSet(ImmutableSet<String> ids, Date lastRefreshed) {
        this.ids = ids;
        this.lastRefreshed = lastRefreshed;
    }

    @Override
    public final Date getLastRefreshed() {
        return this.lastRefreshed;
    }

    @Override
    public final void save(GetPutProperty subset) {
        SimpleProperties.saveListSingleProperty(subset, IDS, ids, true, true);
    }

    @Override
    public final int getApproximateByteSize() {
        // Unlike LdapData's fixed estimate, the size is computed from the ids themselves.
        return JavaUtil.getApproximateInternalByteSize(this.ids);
    }

    @Override
    public final Iterator<String> iterator() {
        return this.ids.iterator();
    }

    public final boolean contains(String id) {
        return ids.contains(id);
    }

    public final int size() {
        return this.ids.size();
    }

}
