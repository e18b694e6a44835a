package core.traction.journal.atom.data;

import com.google.common.collect.Sets;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.search.TextSearchMatchType;
import com.bralatix.sdk.search.UserQuery;
import com.bralatix.sdk.search.unified.ScoredResult;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.User_;
import core.traction.journal.record.UserField;
import core.traction.journal.record.UserSettingsChangeRecord;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Base for user data services; findUsers picks one FindMode and dispatches to the matching find
 * method.
 */
public abstract class AbstractUserDataService<J extends JournalInfo<J>, D extends UserData, A> implements UserDataService<D, A> {

  protected final J journalInfo;

  /** 
   * The particular 'find by text' mode used for a given query.  These modes are ordered from most
   * limiting query to least. 
   */
  private enum FindMode {

    /** 
     * If the user making the request is a visitor and Traction is configured to prevent visitor
     * access to information users, or the request may not administer users, then the results
     * will be empty. */
    NONE,

    /** 
     * If this was an internal lookup without a context (an exact match on a single field by an
     * administrator), then a findInternal will be performed.
     */
    INTERNAL_LOOKUP,

    /** 
     * If the querying user is not a member of the server administration group, but the user is
     * attempting to administer a user then the only result from the find will be the querying
     * user's own profile (if it matches the query).
     */
    SELF_ONLY,

    /** 
     * Even if this is possibly being run by a server admin, if the query contained 
     * project_members_scope or goal_members_scope properties then only findScoped (for only the
     * members found from project and goal data) is necessary.
     */
    SCOPED_MEMBERS,

    /** 
     * For all other locations just perform a standard findNormal. */
    NORMAL;

    /**
     * Determines the correct find mode based on the query.
     * 
     * @param query the query itself
     * 
     * @return the find mode.
     */
    static final FindMode get(UserDataQuery query) {
      final UserQuery sdkQuery = query.getUserQuery();
      final Context context = sdkQuery.getContext();

      // A query with no context is allowed only for the narrow internal lookup; anything else is
      // rejected as misconfigured.
      if (context == null) {
        if (isInternalLookupWithoutContext(query.canAdmin(), sdkQuery)) {
          return INTERNAL_LOOKUP;
        } else {
          throw new MessageException("User query was not correctly configured.");
        }
      } else if (context.getUser().isVisitor() &&      
          context.getServer().getSettings().getLimitVisitorAccessToInformationUsers()) {
        return FindMode.NONE;
      } else if (sdkQuery.canAdministerOnly() && !context.getSecurityManager().checkServerAdminQ()) {
        final User self = context.getUser();
        if (context.getSecurityManager().checkUserAdminQ(self) && self.matches(sdkQuery)) {
          return SELF_ONLY;
        } else {
          return NONE;
        }
      } else if (sdkQuery.getProperties().hasProperty("project_members_scope") ||
          sdkQuery.getProperties().hasProperty("goal_members_scope")) {
        return SCOPED_MEMBERS;
      } else {
        return NORMAL;
      }
    }
  }

  /**
   * True only for an admin exact match on exactly one field; an EXACT query over two fields
   * returns false.
   */
  private static final boolean isInternalLookupWithoutContext(boolean canAdmin, UserQuery sdkQuery) {
    if (canAdmin)  {
      if (sdkQuery.getMatchType() == TextSearchMatchType.EXACT && 
        sdkQuery.getMatchFields().size() == 1) {
        return true;
      }
    }
    return false;
  }

  public AbstractUserDataService (J journalInfo) { 
    this.journalInfo = journalInfo;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final Map<Integer, Exception> changePropertiesForExistingUsers(Set<Integer> userIds, UserSettingsChangeRecord record, A auxiliary) {

    final Iterator<D> iter;
    if (userIds == null) {
      iter = getAllNamedUserDatas().iterator();
    } else {
      // Unlike the project service, only IOException is caught here; other load errors propagate
      // and end the whole batch.
      iter = userIds.stream().map(this::getUserDataSafe).iterator();
    }
    final Map<Integer, Exception> ret = new LinkedHashMap<>();
    while (iter.hasNext()) {
      D data = iter.next();
      if (data == null) {
        continue;
      }
      // The shared record's target is reset for each user before the changes are applied.
      record.target = UserField.fromUserData(data);
      try {
        applyShareableChanges(data, record, auxiliary);
      } catch (Exception e) {
        ret.put(data.getId(), e);
      }
    }  
    return ret;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final Stream<ScoredResult<DataWithAtom<D, User_>>> findUsers(UserDataQuery query, Timer timer) {
    // As in the project service, only stream creation is timed, not consumption by the caller.
    try (Resource runningTimer = timer.start()) {
      switch (FindMode.get(query)) {
        case NONE:
          return Stream.empty();
        case INTERNAL_LOOKUP:
          return findInternal(query);
        case SELF_ONLY:
          return findSingleUser(query);
        case SCOPED_MEMBERS:
          return findScopedMembersIfPresent(query);
        case NORMAL:
          return findNormal(query);
        default:
          // Unreachable while every FindMode constant has a case above.
          throw new MatchException(null, null);
      }
    }
  }

  private final Stream<ScoredResult<DataWithAtom<D, User_>>> findSingleUser(UserDataQuery query) {
    // This cast assumes the context user is a User_ instance; any other User implementation fails
    // with ClassCastException.
    User_ user = (User_) query.getUserQuery().getContext().getUser();
    // Passing true makes a load failure throw instead of quietly returning no result.
    D data = getUserData(user.getId(), true);
    ScoredResult<DataWithAtom<D, User_>> result = UserDataUtil.findForSingleUser(query, user, data);
    if (result == null) {
      return Stream.empty();
    } else {
      return Stream.of(result);
    }
  }

  /**
   * Defaults to a normal find; subclasses may override with a cheaper lookup.
   */
  protected Stream<ScoredResult<DataWithAtom<D, User_>>> findInternal(UserDataQuery query) {
    return findNormal(query);
  }

  protected Stream<ScoredResult<DataWithAtom<D, User_>>> findNormal(UserDataQuery query) {
    return UserDataUtil.findUsersIteratively(query, getAllNamedUserDatas());
  }

  protected Stream<ScoredResult<DataWithAtom<D, User_>>> findScoped(UserDataQuery query, Set<User_> users) {
    // Users whose data fails to load map to null here, so findUsersIteratively receives those
    // nulls.
    return UserDataUtil.findUsersIteratively(query, users.stream().mapToInt(User_::getId).mapToObj(this::getUserDataSafe));
  }

  /**
   * Applies the given set of {@link UserField} properties along with any other shareable
   * properties and metadata from the provided {@link UserData}.
   * 
   * @param userData contains the source properties to apply.
   * @param changes contains the set of {@link UserField} values to explicitly apply.
   * @param auxiliary additional service-specific input.
   * @throws IOException if something goes wrong.
   * @throws UnsupportedOperationException if the target user is not eligible to
   *         receive the change
   */
  protected abstract void applyShareableChanges(D userData, UserSettingsChangeRecord changes, A auxiliary) throws IOException, UnsupportedOperationException;

  private final Stream<ScoredResult<DataWithAtom<D, User_>>> findScopedMembersIfPresent(UserDataQuery query) {
    @SuppressWarnings("unchecked")
    Set<User_> scopedUsers = Sets.union(query.getProjectMembers(), query.getGoalOwnersAndMembers());
    
    // Scope properties that resolve to no members fall back to an unscoped normal search instead
    // of returning nothing.
    if (scopedUsers.isEmpty()) {
      return findNormal(query);
    } else {
      return findScoped(query, scopedUsers);
    }
  }
  
  /**
   * Wrapper method for the response from {@link #getUserData(int)} which throws 
   * an IOException, but handles accordingly and returns null upon error.
   * 
   * @param id the ID of the user
   * 
   * @return the loaded {@link UserData} instance or null upon fatal error.
   */
  protected final D getUserDataSafe(int id) {
    return getUserData(id, false);
  }
  
  /**
   * Wrapper method for the response from {@link #getUserData(int)} which throws 
   * an IOException, but handles accordingly and throws a TRE if fail is true.
   */
  protected final D getUserData(int id, boolean fail) {
    try {
      return getUserData(id);
    } catch (IOException e) {
      if (fail) {
        throw new TractionRuntimeException(e);
      } else {
        Debug.logError(e, "Failed to load user data for " + id);
      }
      return null;
    }
  }
}
