package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;

/**
 * Iterates through users followed by a user or users following a user.
 */
public class FollowUsers extends SimpleIteratorLoopTag<User.FollowRelationship> {
    /**
     * Scope variable holding the start date of the relationship being visited.
     */
    public static final String VAR_FOLLOW_START_DATE = "follow.startdate";

    /**
     * A string property of 'type' with "following" or "followers" to iterate through users being
     * followed or users following. This defaults to {@link FollowType#Outgoing}.
     */
    public static final String PROP_NAME_TYPE = "type";
    public static final String TYPE_FOLLOWING = "following"; // default
    public static final String TYPE_FOLLOWERS = "followers";

    public static final String ATTR_SORT = "sort";

    public enum FollowType {
        Outgoing, Incoming;

        /**
         * Only an exact "followers" gives Incoming; any other value, including null, gives
         * Outgoing.
         */
        public final static FollowType getFollowType(String type) {
            if (TYPE_FOLLOWERS.equals(type)) {
                return Incoming;
            }
            return Outgoing; // default
        }
    }

    /**
     * The type comes from tag configuration, not per-evaluation attributes, so it is the same on
     * every evaluation.
     */
    public static final FollowType getFollowTypeFromTag(GetProperty tagConfig) {
        return FollowType.getFollowType(
                SimpleProperties.loadString(tagConfig, PROP_NAME_TYPE, TYPE_FOLLOWING));
    }

    public FollowUsers(Configuration config) {
        super(config);
    }

    protected User getUser(Scope scope) {
        return scope.getCurrentUser();
    }

    protected FollowType getFollowType() {
        return getFollowTypeFromTag(getConfiguration());
    }

    protected User.FollowRelationship.SortOrder getSortOrder(Scope scope) {
        return User.FollowRelationship.SortOrder.getByNameOrMnemonic(getAttributeValue(ATTR_SORT, scope));
    }

    protected final Iterable<? extends User.FollowRelationship> getValues(final Scope scope, final Scope localScope) {
        // With no current user, null values are returned and nothing is iterated.
        User user = getUser(scope);
        if (user == null) {
            return null;
        } else {
            switch (getFollowType()) {
                case Incoming:
                    // if people are following me, this returns the users following
                    return user.getFollowers(scope.getContext(), getSortOrder(scope));
                case Outgoing:
                default:
                    // if I am following user(s), this returns the users being followed
                    return user.getFollowing(scope.getContext(), getSortOrder(scope));
            }
        }
    }

    @Override
    protected void modifyScope(final Scope scope, Iterable<? extends User.FollowRelationship> values, final User.FollowRelationship relationship, final int loopCounter) {
        scope.setVariable(VAR_FOLLOW_START_DATE, relationship.getFollowStartDate());
        scope.setCurrentUser(relationship.getFollowingOrFollowerUser());
    }

}
