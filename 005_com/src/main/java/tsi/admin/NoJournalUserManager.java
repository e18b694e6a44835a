/*
 * Serves as the user manager when no journal exists. A single eagerly built instance reports no
 * user ids and zero counts, yet recognizes three built-in account names. It delegates user data
 * and atom creation to the no-journal singletons. Calls that would change users, passwords,
 * temporary profiles or authentication history throw UnsupportedOperationException, and since no
 * state is kept the methods can run in any order.
 */
package tsi.admin;

import com.bralatix.sdk.props.GetProperty2;

import core.traction.journal.admin.AtomCounts;
import core.traction.journal.admin.SimpleAtomCounts;
import core.traction.journal.admin.UserManager;
import core.traction.journal.admin.event.UserEventManager;
import core.traction.journal.atom.AtomFactory;
import core.traction.journal.atom.data.NoJournalUserDataService;
import core.traction.journal.atom.data.UserDataService;
import core.traction.sdk.admin.AuthenticationHistoryManager;

import java.io.IOException;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.atom.TsiDbUser;

/**
 * Implementation of {@link UserManager} for when no journal exists.
 * <p>
 * Provides the minimum functionality needed for normal operation when no journal exists.
 */
public final class NoJournalUserManager implements UserManager<NoDbManager, TsiDbUser> {

  private static final NoJournalUserManager instance = new NoJournalUserManager();

  public static final NoJournalUserManager getInstance() {
    return instance;
  }

  private NoJournalUserManager() {}

  @Override
  public final UserEventManager<NoDbManager, TsiDbUser> events() {
    throw new UnsupportedOperationException();
  }

  @Override
  public final int[] getAllUserIds() {
    // Returns a new zero-length array on each call, never null.
    return new int[0];
  }

  /** Only the built-in visitor, super and owner accounts exist. */
  @Override
  public final boolean userExists(String name) {
    // The blank check must come first because a switch on a null String throws
    // NullPointerException; whitespace-only names also return false. Matching is exact and
    // case-sensitive, so "owner" or " Owner" returns false.
    if (StringUtils.isBlank(name)) return false;
    switch (name) {
      case "Visitor":
      case "(super)":
      case "Owner":
        return true;
      default:
        return false;
    }
  }

  /**
   * Password and digest operations throw because there are no stored users to update.
   */
  @Override
  public final void hashAllPasswords() throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public final void setServerDigestUsers(Set<Integer> on, Set<Integer> off, int adminUserId) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final void forceAllUsersPasswordChange(int adminUserId) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final TemporaryUserProfile getTemporaryUserProfile(String userId) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final TemporaryUserProfile createNewTemporaryUserProfile(String userId, GetProperty2 journalProps) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final void initStandardUserChangeListener(String[] names) {
    // no-op
  }

  @Override
  public final UserDataService<?, ?> getUserDataService() {
    // Delegates to the no-journal data service singleton rather than throwing, so user-data
    // lookups still receive an object.
    return NoJournalUserDataService.getInstance();
  }

  @Override
  public final AtomCounts getUserCount() {
    // Builds a new counts object on each call, with both values zero.
    return new SimpleAtomCounts(0, 0);
  }

  @Override
  public final AtomFactory<?, TsiDbUser, ?, ?, ?, ?> atoms() {
    // Reuses the atom factory of the NoJournalInfo singleton, so users and journal info come from
    // the same factory.
    return NoJournalInfo.getInstance().atoms();
  }

  @Override
  public final AuthenticationHistoryManager getAuthenticationHistoryManager() {
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean verifyTractionUserPrincipals(boolean fix) throws IOException {
    // Returns false without checking anything, whatever the value of fix, and never throws the
    // declared IOException.
    return false;
  }

}
