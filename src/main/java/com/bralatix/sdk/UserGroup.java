package com.bralatix.sdk;

/**
 * A named group of users.
 */
public interface UserGroup {

    public String getName();

    /**
     * @return The members of the group.
     */
    public User[] getMembers();

    public boolean isMember(User user);
}
