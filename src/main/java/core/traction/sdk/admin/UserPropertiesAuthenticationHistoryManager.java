/*
 * Keeps a per-user authentication history inside the user's own properties and reads it back. Each
 * user has a current and a last slot for successful and for failed attempts, each a namespace
 * holding a date and an address, plus a current and a last failure count. The public record
 * methods build a timestamped attempt and hand a recorder to lockedWrite. lockedWrite fetches the
 * user's read/write store and runs the recorder under a per-user striped lock, and the recorder
 * shifts, writes and commits. getHistory reads the no-defaults properties directly, without taking
 * the lock.
 */
package core.traction.sdk.admin;

import com.google.common.util.concurrent.Striped;
import com.bralatix.sdk.admin.AuthenticationAttempt;
import com.bralatix.sdk.admin.AuthenticationHistory;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.Engine;
import core.traction.event.FailedAuthenticationAttemptEvent;
import core.traction.journal.atom.User_;
import core.traction.sdk.OtherUserContext;

import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;

import tsi.sdk.admin.AdminRecord_;

/**
 * An {@link AuthenticationHistoryManager} implementation that persists the data into the user's properties.
 */
public final class UserPropertiesAuthenticationHistoryManager extends AbstractAuthenticationHistoryManager implements AuthenticationHistoryManager {
  /**
   * The last namespaces and the last count change only when a success is recorded, which shifts
   * the current values into them, or when clearAll empties them.
   */
  private static final String PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_LAST_SUCCESSFUL = "authentication_attempt_last_successful";
  private static final String PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_LAST_FAILED = "authentication_attempt_last_failure";
  private static final String PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_LAST_FAILURE_COUNT = "authentication_attempt_last_failure_count";
  
  /**
   * Property names used inside each attempt namespace, under either a current or a last prefix.
   */
  private static final String PROP_NAME_DATE = "date";
  private static final String PROP_NAME_REMOTE_ADDRESS = "addr";
  private static final String PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_CURRENT_SUCCESSFUL = "authentication_attempt_current_successful";
  private static final String PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_CURRENT_FAILED = "authentication_attempt_current_failure";
  private static final String PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_CURRENT_FAILURE_COUNT = "authentication_attempt_current_failure_count";
  
  /**
   * The lock stripes are an instance field, so writes exclude each other only when they go through
   * this same instance.
   */
  private static final UserPropertiesAuthenticationHistoryManager instance = new UserPropertiesAuthenticationHistoryManager();
  public static final UserPropertiesAuthenticationHistoryManager getInstance() {
    return instance;
  }
  
  /**
   * Read-only view over the given properties; it caches nothing, so each getter reads the
   * properties when it is called.
   */
  private final static class UserPropertiesAuthenticationHistory implements AuthenticationHistory {
    private final GetProperty userProps;
    
    /**
     * @param userPropsNoDefaults the user's own properties as returned by
     * {@link User_#getUserDataInterpreter()}.getPropertiesNoDefaults() (no defaults).
     */
    private UserPropertiesAuthenticationHistory(GetProperty userPropsNoDefaults) {
      this.userProps = userPropsNoDefaults;
    }
    
    private final GetProperty userPropsNamespace(String namespace) {
      return userProps.getNamespace(namespace);
    }
    
    /**
     * Returns null when the namespace lacks the date or the address, as decided by loadAttempt.
     */
    private final AuthenticationAttempt getAuthenticationAttempt(String propNamespace) {
      return loadAttempt(userPropsNamespace(propNamespace));
    }
    
    @Override
    public final AuthenticationAttempt getMostRecentSuccessfulAttempt() {
      return getAuthenticationAttempt(PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_CURRENT_SUCCESSFUL);
    }
    @Override
    public final AuthenticationAttempt getMostRecentFailedAttempt() {
      return getAuthenticationAttempt(PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_CURRENT_FAILED);
    }
    @Override
    public final int getFailedAttemptsSinceMostRecentSuccessfulAttempt() {
      // A missing count reads as 0, which is also how the count looks after a success or after
      // clearAll has written null to it.
      return SimpleProperties.loadInt(userProps, PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_CURRENT_FAILURE_COUNT, 0);
    }
    @Override
    public final AuthenticationAttempt getPreviousSuccessfulAttempt() {
      return getAuthenticationAttempt(PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_LAST_SUCCESSFUL);
    }
    @Override
    public final AuthenticationAttempt getPreviousFailedAttempt() {
      return getAuthenticationAttempt(PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_LAST_FAILED);
    }
    @Override
    public final int getFailedAttemptsBetweenSuccessfulAttempts() {
      return SimpleProperties.loadInt(userProps, PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_LAST_FAILURE_COUNT, 0);
    }
    
  }
  
  /**
   * The timestamp is taken when the attempt is recorded; the caller supplies only the address.
   */
  private static final SimpleAuthenticationAttempt createAttempt(String remoteAddress) {
    return new SimpleAuthenticationAttempt(new Date(), remoteAddress);
  }
  
  private static final void commit(PropStore changes) {
    changes.commitChanges(AdminRecord_.createInstance());
  }
  
  /**
   * An attempt exists only when both properties are present, so a slot with only one of them reads
   * as no attempt.
   */
  private final static AuthenticationAttempt loadAttempt(GetProperty namespace) {
    Date date = SimpleProperties.loadDate(namespace, PROP_NAME_DATE, null);
    if (date==null)
      return null;
    String remoteAddress = SimpleProperties.loadString(namespace, PROP_NAME_REMOTE_ADDRESS, null);
    if (remoteAddress==null)
      return null;
    return new SimpleAuthenticationAttempt(date, remoteAddress);
  }
  
  /**
   * A null attempt writes a null date and a null address. loadAttempt then returns null for that
   * slot, which is how a slot is emptied.
   */
  private final static void saveAttempt(PutProperty namespace, AuthenticationAttempt attempt) {
    if (attempt==null)
      saveAttempt(namespace, (Date)null, null);
    else
      saveAttempt(namespace, attempt.getDate(), attempt.getRemoteAddress());
  }
  
  private final static void saveAttempt(PutProperty namespace, Date date, String remoteAddress) {
    SimpleProperties.saveDate(namespace, PROP_NAME_DATE, date);
    SimpleProperties.saveString(namespace, PROP_NAME_REMOTE_ADDRESS, remoteAddress);
  }
  
  /**
   * Uses {@link AdminRecord_#createInstance()} for commits.
   * @param changes user properties that need to be written to them
   * @param successfulAttempt the {@link AuthenticationAttempt} to record as the most recent/current successful attempt
   */
  private final static void recordSuccessfulAttempt(PropStore changes, AuthenticationAttempt successfulAttempt) {
    // Example: after three failures and then a success, the last failure count is 3, the last
    // failed attempt is the third failure, the current failed slot is empty and the current count
    // reads 0. All these changes go out in the single commit that follows.
    moveMostRecentSuccessToPreviousAndSetMostRecentSuccess(changes, successfulAttempt);
    moveMostRecentFailureToPreviousAndSetMostRecentFailure(changes, null);
    moveMostRecentFailureCountToPreviousAndZeroOutMostRecentFailureCount(changes);
    commit(changes);
  }
  
  /**
   * Uses {@link AdminRecord_#createInstance()} for commits.
   * @param changes user properties that need to be written to them
   * @param failedAttempt the {@link AuthenticationAttempt} to record as the most recent/current failed attempt
   * @return the new number of failed attempts
   */
  private final static int recordFailedAttempt(PropStore changes, AuthenticationAttempt failedAttempt) {
    // The count is read and written in the same store and then committed, all inside lockedWrite's
    // lock.
    int newFailureCount = setMostRecentFailureAndIncrementMostRecentFailureCount(changes, failedAttempt);
    commit(changes);
    return newFailureCount;
  }
  
  /**
   * Empties all four attempt slots and both counts, then commits them together.
   */
  private final static void clearAll(PropStore changes) {
    PutProperty changesPut = changes.toWriteOnly();
    // last
    saveAttempt(changesPut.getNamespace(PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_LAST_SUCCESSFUL), (Date)null, null);
    saveAttempt(changesPut.getNamespace(PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_LAST_FAILED), (Date)null, null);
    // current
    saveAttempt(changesPut.getNamespace(PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_CURRENT_FAILED), (Date)null, null);
    saveAttempt(changesPut.getNamespace(PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_CURRENT_SUCCESSFUL), (Date)null, null);
    // counts
    SimpleProperties.saveString(changesPut, PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_LAST_FAILURE_COUNT, null);
    SimpleProperties.saveString(changesPut, PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_CURRENT_FAILURE_COUNT, null);
    commit(changes);
  }
  
  /**
   * Copy the most recent authentication attempt with successful status to the previous successful namespace
   * and then sets the new attempt as the most recent authentication attempt with successful status.
   * @param changes the user's read/write property store
   * @param newMostRecentAttempt the attempt to save/set as the most recent.  If null, no new value.
   */
  private final static void moveMostRecentSuccessToPreviousAndSetMostRecentSuccess(PropStore changes, AuthenticationAttempt newMostRecentAttempt) {
    moveMostRecentToPreviousAndSetMostRecent(changes, newMostRecentAttempt, PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_CURRENT_SUCCESSFUL, PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_LAST_SUCCESSFUL);
  }
  
  private final static void moveMostRecentFailureToPreviousAndSetMostRecentFailure(PropStore changes, AuthenticationAttempt newMostRecentAttempt) {
    moveMostRecentToPreviousAndSetMostRecent(changes, newMostRecentAttempt, PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_CURRENT_FAILED, PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_LAST_FAILED);
  }
  
  /**
   * The old current attempt must be loaded before anything is saved. Saving the new attempt first
   * would copy it into the previous slot as well. If the current slot is empty, loadAttempt gives
   * null and the previous slot is emptied too.
   */
  private final static void moveMostRecentToPreviousAndSetMostRecent(PropStore changes, AuthenticationAttempt newMostRecentAttempt, String mostRecentNs, String previousNs) {
    PropStore mostRecentProps = changes.getNamespace(mostRecentNs);
    PropStore previousProps = changes.getNamespace(previousNs);
    
    AuthenticationAttempt oldMostRecentAttempt = loadAttempt(mostRecentProps);
    saveAttempt(previousProps, oldMostRecentAttempt);
    saveAttempt(mostRecentProps, newMostRecentAttempt);
  }
  
  /**
   * Sets the new attempt as the most recent failed authentication attempt and increments
   * the most recent authentication attempt failure count.
   * @param changes the user's read/write property store
   * @param failedAttempt the attempt to save/set as the most recent
   * @return the new number of failed attempts since the most recent successful attempt, this
   * failure inclusive
   */
  private final static int setMostRecentFailureAndIncrementMostRecentFailureCount(PropStore changes, AuthenticationAttempt failedAttempt) {
    // A failure overwrites the current failed slot without shifting it into the last-failed slot;
    // that slot moves only on a success.
    PutProperty mostRecentFailureProps = changes.toWriteOnly().getNamespace(PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_CURRENT_FAILED);
    
    saveAttempt(mostRecentFailureProps, failedAttempt);
    // A missing count reads as 0, so the first failure after a success or a clear yields 1. For
    // example, a stored 2 becomes 3, and 3 is returned.
    int currentFailureCount = SimpleProperties.loadInt(changes, PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_CURRENT_FAILURE_COUNT, 0);
    int newFailureCount = currentFailureCount + 1;
    SimpleProperties.saveInt(changes, PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_CURRENT_FAILURE_COUNT, newFailureCount);
    return newFailureCount;
  }
  
  private final static void moveMostRecentFailureCountToPreviousAndZeroOutMostRecentFailureCount(PropStore changes) {
    // The old count is written even when it is 0, so after a success with no preceding failures
    // the last count is an explicit 0.
    int oldCurrentFailureCount = SimpleProperties.loadInt(changes, PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_CURRENT_FAILURE_COUNT, 0);
    SimpleProperties.saveInt(changes, PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_LAST_FAILURE_COUNT, oldCurrentFailureCount);
    // Writes a null value rather than an int. Readers load this count with a default of 0.
    SimpleProperties.saveString(changes, PROP_NAMESPACE_AUTHENTICATION_ATTEMPT_CURRENT_FAILURE_COUNT, null);
  }
  
  /**
   * Adapts the static record methods to the Consumer that lockedWrite runs while holding the lock.
   */
  private static abstract class AttemptRecorder implements Consumer<PropStore> {
    protected final AuthenticationAttempt attempt;
    
    protected AttemptRecorder(AuthenticationAttempt attempt) {
      this.attempt = attempt;
    }
  }
  private final static class SuccessfulAttemptRecorder extends AttemptRecorder {
    private SuccessfulAttemptRecorder(AuthenticationAttempt attempt) {
      super(attempt);
    }
    @Override
    public final void accept(PropStore changes) {
      recordSuccessfulAttempt(changes, attempt);
    }
  }
  private final static class FailedAttemptRecorder extends AttemptRecorder {
    /**
     * Integer.MIN_VALUE remains if lockedWrite returns without running the callback because the
     * store was null; the posted event then carries that value.
     */
    private volatile int updatedAttemptCount = Integer.MIN_VALUE;
    private FailedAttemptRecorder(AuthenticationAttempt attempt) {
      super(attempt);
    }
    @Override
    public final void accept(PropStore changes) {
      this.updatedAttemptCount = recordFailedAttempt(changes, attempt);
    }
  }
  
  /**
   * The 16 stripes are created lazily and weakly held. Different users can share a stripe and wait
   * on each other, but a given user always maps to the same stripe, so one user's
   * read-modify-write sequences do not interleave.
   */
  private final Striped<Lock> locks = Striped.lazyWeakLock(16);
  
  @Override
  public final AuthenticationHistory getHistory(User_ forUser) {
    // Reads happen without the lock and from the properties without defaults, so unset values come
    // back as null or 0 rather than as server defaults.
    return new UserPropertiesAuthenticationHistory(forUser.getUserDataInterpreter().getPropertiesNoDefaults());
  }
  @Override
  public final void recordSuccessfulAttempt(User_ user, String remoteAddress) {
    // When the inherited check says to skip this user, nothing is written and no event is posted.
    if (skipForUser(user))
      return;
    lockedWrite(user, new SuccessfulAttemptRecorder(createAttempt(remoteAddress)));
  }
  @Override
  public final void recordFailedAttempt(User_ user, String remoteAddress) {
    if (skipForUser(user))
      return;
    AuthenticationAttempt attempt = createAttempt(remoteAddress);
    FailedAttemptRecorder recorder = new FailedAttemptRecorder(attempt);
    lockedWrite(user, recorder);
    // Posted after lockedWrite has released the lock, so listeners run outside it, carrying the
    // count returned by the recorder.
    Engine.events.post(new FailedAuthenticationAttemptEvent(user, attempt, recorder.updatedAttemptCount));
  }
  @Override
  public final void clearHistory(User_ user) {
    // Only a null user is skipped here; clearing does not consult skipForUser, unlike recording.
    if (user==null)
      return;
    lockedWrite(user, UserPropertiesAuthenticationHistoryManager::clearAll);
  }
  
  private final void lockedWrite(User_ user, Consumer<PropStore> callback) {
    // The store is fetched before the lock is taken. A null store means the callback never runs
    // and nothing is written.
    PropStore changes = user.getUserDataInterpreter().getPropStoreForReadWrite(OtherUserContext.forUser(user));
    if (changes==null)
      return;
    
    Lock lock = locks.get(user);
    lock.lock();
    try {
      // The callback's loads, saves and commit all run within this one locked section.
      callback.accept(changes);
    } finally {
      // The lock is released in finally, so a failing commit does not leave the user's stripe
      // locked.
      lock.unlock();
    }
  }
  
}
