/*
 * Represents a user search as an SDK UserQuery plus admin and address-book permissions. The
 * default methods turn it into a predicate over UserData and expand scope properties from the
 * query into sets of users. "project_members_scope" lists project ids, and "goal_members_scope"
 * holds one entry id whose owners and members are collected. Both expansions return an empty set
 * when the scope is absent or cannot be used.
 */
package core.traction.journal.atom.data;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.UserQuery;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.User_;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface UserDataQuery {

   public UserQuery getUserQuery();

   public boolean canAdmin();

   public boolean canAccessAddressBook();

   /**
    * Each test delegates to UserData.matchesQuery with this query.
    */
   public default Predicate<UserData> asPredicate() {
      return userData -> userData.matchesQuery(this);
   }//asPredicate

   public default Set<User_> getProjectMembers() {
      final UserQuery sdkQuery = getUserQuery();
      // Ids that do not parse become -1 and are still passed to createProject. Collecting into a
      // set removes duplicate projects.
      final Set<Project> projects = SimpleProperties.loadSet(sdkQuery.getProperties(), "project_members_scope")
         .stream()
         .map(s -> sdkQuery.getContext().getSdkFactory().createProject(NativeTypeConversion.stringToInt(s, -1)))
         .collect(Collectors.toSet());
      if (projects.isEmpty())
         return ImmutableSet.of();
      // Members are filtered by the query's status filter, and each must be a User_ instance or
      // the cast throws ClassCastException.
      return projects.stream()
         .flatMap(projectMembersProvider(sdkQuery.getContext(), sdkQuery.getStatusFilter()))
         .map(User_.class::cast)
         .collect(Collectors.toSet());
   }//getProjectMembers

   private static Function<Project, Stream<User>> projectMembersProvider(final Context context, final ActiveStatusFilter statusFilter) {
      return project -> project.getMembers(context).get(statusFilter, UserSet.SortOrder.NONE).stream();
   }//projectMembersProvider

   public default Set<User_> getGoalOwnersAndMembers() {
      final UserQuery sdkQuery = getUserQuery();
      // A missing property gives Long.MIN_VALUE, which the negative check rejects along with any
      // other negative id.
      final long fqid = SimpleProperties.loadLong(sdkQuery.getProperties(), "goal_members_scope", Long.MIN_VALUE);
      if (fqid < 0) return ImmutableSet.of();
      final Context context = sdkQuery.getContext();
      final TractionId id = context.getSdkFactory().createTractionId(fqid);
      if (!id.isValid())
         return ImmutableSet.of();
      final Entry goalEntry;
      // Authentication or journal failures are logged and produce an empty set instead of
      // propagating.
      try {
         goalEntry = context.getJournal().getEntry(id, context.createCleanJournalRequest());
      } catch (AuthenticationException | JournalException e) {
         Debug.logWarning(Debug.user, e, "Failed to retrieve goal owners and members for " + id);
         return ImmutableSet.of();
      }
      // A HashSet ensures that a user who is both an owner and a member appears only once.
      final Set<User_> ret = new HashSet<>();
      goalEntry.getOwners().get(sdkQuery.getStatusFilter(), UserSet.SortOrder.NONE).forEachRemaining(u -> ret.add((User_) u));
      goalEntry.getMembers().get(sdkQuery.getStatusFilter(), UserSet.SortOrder.NONE).forEachRemaining(u -> ret.add((User_) u));
      return ret;
   }//getGoalOwnersAndMembers
}
