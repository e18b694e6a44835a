/*
 * Groups the services tied to one account: preferences, personal drafts, notifications,
 * authentication history, id collections, permissions, follow lists and the principal. Apart from
 * sendDigest, every member is a getter.
 */
package com.bralatix.sdk;

import com.bralatix.sdk.admin.AuthenticationHistory;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.edit.PersonalDraftManager;
import com.bralatix.sdk.edit.PublisherClientSettings;
import com.bralatix.sdk.live.NotificationManager;

import java.util.List;

public interface Personal {
    UserPreferences getPreferences();

    PersonalDraftManager getPersonalDrafts();

    NotificationManager getNotifications();

    AuthenticationHistory getRecentAuthenticationHistory();

    IdCollectionSet getIdCollections();

    /**
     * The only member that performs an action. It may throw AuthenticationException.
     */
    void sendDigest() throws AuthenticationException;

    PublisherClientSettings getPublisherClientSettings();

    UserPermissions getAccountPermissions();

    ServerPermissions getServerPermissions();

    /**
     * Both follow lists take a sort order from User.FollowRelationship and are typed with a
     * wildcard, so callers can read elements but cannot add them.
     */
    List<? extends User.Following> getFollowing(User.FollowRelationship.SortOrder orderBy);

    List<? extends User.Follower> getFollowers(User.FollowRelationship.SortOrder orderBy);

    Principal getPrincipal();
}
