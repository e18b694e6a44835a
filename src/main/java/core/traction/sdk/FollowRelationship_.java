/*
 * Holds one follow link as a user id plus the fqid of the record that created it, and the same
 * object serves as both a following and a follower view. The user is looked up through
 * Engine.atoms and the start date comes from the record's post date through Engine.meta. The link
 * is stored as a complex property under the "uid" and "frfqid" keys.
 */
package core.traction.sdk;

import com.bralatix.sdk.User;
import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.Engine;

import java.util.Date;

public final class FollowRelationship_ implements User.Following, User.Follower, ComplexProperty {


    public static final String PROP_NAME_USER_ID = "uid";

    public static final String PROP_NAME_FOLLOW_RECORD_FQID = "frfqid";

    public int followUserId;

    public long followRecordFqid;


    /**
     * Leaves both fields at zero until loadInstance fills them.
     */
    public FollowRelationship_() {
    	super();
    }

    public FollowRelationship_(int followUserId, long followRecordFqid) {
    	super();
        this.followUserId = followUserId;
        this.followRecordFqid = followRecordFqid;
    }

    @Override
    public final Date getFollowStartDate() {
        return Engine.meta.getPostDate(followRecordFqid);
    }

    @Override
    public final User getFollowingOrFollowerUser() {
        return Engine.atoms.getUser(followUserId);
    }
    @Override
    public final User getFollowingUser() {
        return getFollowingOrFollowerUser();
    }
    @Override
    public final User getFollowerUser() {
        return getFollowingOrFollowerUser();
    }

    @Override
    public final boolean loadInstance(GetProperty store) {
        // A missing key loads as -1, so a link saved without a record still reloads with
        // followRecordFqid of -1.
        followUserId = SimpleProperties.loadInt(store,
                PROP_NAME_USER_ID, -1);
        followRecordFqid = SimpleProperties.loadLong(store,
        		PROP_NAME_FOLLOW_RECORD_FQID, -1);
        // Fails only when both values are negative; for example uid 5 with no frfqid still returns
        // true.
        return (followUserId>=0||followRecordFqid>=0);
    }

    @Override
    public final void saveInstance(GetPutProperty store) {

        SimpleProperties.saveInt(store, PROP_NAME_USER_ID, followUserId);

        SimpleProperties.saveLong(store, PROP_NAME_FOLLOW_RECORD_FQID, followRecordFqid);
    }


    @Override
    public final boolean equals(Object o) {
        // Equality and hashCode use the user id only, so two links to one user with different
        // records count as equal.
        if (o instanceof FollowRelationship_) {
            return this.isSameUser((FollowRelationship_)o);
        }
        return false;
    }

    @Override
    public int hashCode() {
        Integer followUserIdI = Integer.valueOf(followUserId);
        return followUserIdI.hashCode();
    }

    public final boolean isSameUser(FollowRelationship_ other) {
        return followUserId==other.followUserId;
    }
    /**
     * u must not be null, since its id is read directly.
     */
    public final boolean isSameUser(User u) {
        return followUserId==u.getId();
    }
    @Override
    public String toString() {
        return "FollowRelationship: followUserId="+followUserId+" followRecordFqid="+followRecordFqid;
    }
}
