/*
 * Holds an immutable snapshot of one user performing one operation on one target, in a given
 * state, with a start time and a last-refresh time. The factory methods are the only way to build
 * one, and the shorter one sets both times to the same moment. The age and time-since-refresh
 * values are measured against the clock at each call, so they grow between calls even though the
 * object never changes. Equality is built from the smaller comparison methods, and toString adds
 * formatted times to the short display text.
 */
package com.bralatix.sdk.live;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.SDL;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * Object representing the data required to show the activity that a user is
 * currently doing on a target.
 */
@SDL(tag = "activity")
public final class Activity {

  /**
   * A new activity starts and is refreshed at the same instant, because the five-argument
   * constructor copies started into lastRefresh.
   */
  public static final Activity createInstance(User user, Target target,
      Operation operation, State state) {
    return new Activity(user, target, operation, state, now());
  }

  /**
   * Used when both times are already known, so a refreshed activity can keep its original start
   * while carrying a newer refresh time.
   */
  public static final Activity createInstance(User user, Target target,
      Operation operation, State state, Date started, Date lastRefresh) {
    return new Activity(user, target, operation, state, started, lastRefresh);
  }

  @SDL(ignore = true)
  public static final Date now() {
    return new Date();
  }

  /**
   * SimpleDateFormat is not thread-safe, so a new instance per call keeps concurrent toString
   * calls from sharing one; it shows time of day only, so two activities on different days can
   * print the same times.
   */
  private static final SimpleDateFormat toStringDateFormat() {
    return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
  }

  private final User user;
  private final Target target;
  private final Operation operation;
  private final State state;
  private final Date started;
  private final Date lastRefresh;

  private Activity(User user, Target target, Operation operation, State state,
      Date started) {
    // Passing started twice makes getTimeSinceLastRefresh equal getAgeMs until a later refresh
    // time is given.
    this(user, target, operation, state, started, started);
  }

  private Activity(User user, Target target, Operation operation, State state,
      Date started, Date lastRefresh) {
    this.user = user;
    this.target = target;
    this.operation = operation;
    this.state = state;
    this.started = started;
    this.lastRefresh = lastRefresh;
  }

  public final User getUser() {
    return this.user;
  }

  public final Target getTarget() {
    return this.target;
  }

  public final Operation getOperation() {
    return this.operation;
  }

  public final State getState() {
    return this.state;
  }

  @SDL(ignore = true)
  public final Date getStarted() {
    return this.started;
  }

  @SDL(ignore = true)
  public final Date getLastRefreshed() {
    return this.lastRefresh;
  }

  @SDL(ignore = true)
  public final long getAgeMs() {
    // Example: started at 1000 ms and now at 4500 ms gives 3500. A started time in the future
    // gives a negative value.
    return now().getTime() - this.started.getTime();
  }

  @SDL(ignore = true)
  public final long getTimeSinceLastRefresh() {
    return now().getTime() - this.lastRefresh.getTime();
  }

  @Override
  @SDL(ignore = true)
  public final boolean equals(Object other) {
    if (other instanceof Activity) {
      Activity otherActivity = (Activity) other;
      return isSameActivity(otherActivity) && isInSameState(otherActivity)
          && hasSameStartAndRefreshDates(otherActivity);
    }
    return false;
  }

  @Override
  @SDL(ignore = true)
  public final int hashCode() {
    return Objects.hash(this.user, this.target, this.operation, this.state,
        this.started, this.lastRefresh);
  }

  @SDL(ignore = true)
  public final boolean isSameActivity(Activity other) {
    // Calls equals on this activity's fields, so a null user, target or operation here throws
    // NullPointerException; the other activity's fields may be null and simply compare unequal.
    return this.user.equals(other.user) && this.target.equals(other.target)
        && this.operation.equals(other.operation);
  }

  @SDL(ignore = true)
  public final boolean isInSameState(Activity other) {
    return this.state.equals(other.state);
  }

  @SDL(ignore = true)
  public final boolean hasSameStartDate(Activity other) {
    return this.started.equals(other.started);
  }

  @SDL(ignore = true)
  public final boolean hasSameStartAndRefreshDates(Activity other) {
    return hasSameStartDate(other)
        && this.lastRefresh.equals(other.lastRefresh);
  }

  @SDL(ignore = true)
  public final String getStateAndOperationDisplay() {
    return "[ Activity: " + this.user.getName() + " "
        + this.operation.getName() + " " + this.target.getId() + " ("
        + this.state + ") ]";
  }

  @Override
  public final String toString() {
    SimpleDateFormat sdf = toStringDateFormat();
    // For a start at 09:15:02.120 and a refresh at 09:15:07.480, the display text is followed by "
    // (09:15:02.120 - 09:15:07.480)".
    return getStateAndOperationDisplay() + " (" + sdf.format(this.started)
        + " - " + sdf.format(this.lastRefresh) + ")";
  }

}
