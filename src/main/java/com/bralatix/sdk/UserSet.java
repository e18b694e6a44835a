package com.bralatix.sdk;

import com.bralatix.sdk.iter.UserIterator;
import com.bralatix.sdk.search.UserQuery;
import com.bralatix.sdk.util.ActiveStatusFilter;

/**
 * A set of users, such as the members of a project or the users holding a role on an entry. The users
 * can be listed all, active or inactive only, in a chosen order, and searched.
 *
 * @see AbstractUserSet
 */
public interface UserSet {

  /**
   * The order in which the users of a set are listed.
   */
  public static enum SortOrder {
    NONE,
    DISPLAY_NAME_ALPHABETICAL_ASCENDING,
    DISPLAY_NAME_ALPHABETICAL_DESCENDING,
    NAME_ALPHABETICAL_ASCENDING,
    NAME_ALPHABETICAL_DESCENDING,
    USER_ID_ASCENDING,
    USER_ID_DESCENDING;

    /**
     * @param name The name of an order, in any case.
     * @param def The order to return when the name is null or names no order.
     * @return The order with the given name, or {@code def}.
     */
    public static SortOrder getByName(String name, SortOrder def) {
      if (name != null) {
        for (SortOrder order : values()) {
          if (order.name().equalsIgnoreCase(name.trim())) {
            return order;
          }
        }
      }
      return def;
    }

    /**
     * @return The order with the given name, or {@link #NONE}.
     */
    public static SortOrder getByName(String name) {
      return getByName(name, NONE);
    }
  }

  public UserIterator getAll(SortOrder order);

  public UserIterator getActive(SortOrder order);

  public UserIterator getInactive(SortOrder order);

  public default UserIterator getAll() {
    return getAll(SortOrder.NONE);
  }

  public default UserIterator getActive() {
    return getActive(SortOrder.NONE);
  }

  public default UserIterator getInactive() {
    return getInactive(SortOrder.NONE);
  }

  /**
   * @return The users of this set whose active status passes the filter, in the given order.
   */
  public default UserIterator get(ActiveStatusFilter filter, SortOrder order) {
    return switch (filter) {
      case ACTIVE -> getActive(order);
      case INACTIVE -> getInactive(order);
      case EITHER -> getAll(order);
    };
  }

  public default UserIterator get(ActiveStatusFilter filter) {
    return get(filter, SortOrder.NONE);
  }

  /**
   * @return Whether any user of this set passes the filter.
   */
  public default boolean hasAny(ActiveStatusFilter filter) {
    return get(filter, SortOrder.NONE).hasNext();
  }

  /**
   * @return The users of this set that match the query.
   */
  public UserIterator find(UserQuery query);

  /**
   * @return The only user of this set that matches the query, or null if none or more than one match.
   */
  public default User findUnique(UserQuery query) {
    final UserIterator users = find(query);
    if (users == null || !users.hasNext()) return null;
    final User user = users.next();
    return users.hasNext() ? null : user;
  }

  public default boolean isEmpty() {
    return !getAll(SortOrder.NONE).hasNext();
  }

  public default boolean contains(User user) {
    return contains(user, ActiveStatusFilter.EITHER);
  }

  /**
   * @return Whether the user is in this set and its active status passes the filter.
   */
  public default boolean contains(User user, ActiveStatusFilter filter) {
    if (user == null || !filter.test(user)) {
      return false;
    }
    return getAll(SortOrder.NONE).stream().anyMatch(user::equals);
  }

  /**
   * @return The role the users of this set hold, or null if the set stands for no role.
   */
  public Entry.UserRole getAssociatedRole();
}
