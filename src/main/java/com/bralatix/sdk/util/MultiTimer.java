package com.bralatix.sdk.util;

import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A performance timer that combines other timers such as ones for a
 * {@link Meter} and a {@link Stats.Counter}. The measured time for this generic timer will be
 * taken from the first of those timers to give the time when stopped.
 * All timers will be stopped when this timer is stopped.
 * 
 * @see #forMeterAndStatsCounter(Meter, Stats.Counter)
 */
public final class MultiTimer extends Timer {

  /**
   * Get a timer that will run for the given meter and Stats.Counter.
   * 
   * @param meter Meter to time if not null.
   * @param counter Counter to take time from if not null.
   * 
   * @return A multi timer over the timers of whichever of the meter and counter are given.
   */
  public final static Timer forMeterAndStatsCounter(Meter meter, Stats.Counter counter) {
    List<Timer> timers = new ArrayList<>();
    if (meter != null) {
      // The meter's timer goes first, so its duration is the one reported when both are given.
      timers.add(meter.getTimer());
    }

    if (counter != null) {
      timers.add(counter.getTimer());
    }

    // Unlike forTimers, this always wraps, even when the list is empty or has one timer.
    return new MultiTimer(timers);
  }

  /**
   * Get a timer for the given timers if any. If no timers are given or all are null, then
   * {@code Timer.NO_OP} is returned.
   * 
   * @param timers Any non-null timers. If all timers are null or no timers are given, then
   * timer
   * returned will be {@code Timer.NO_OP}.
   * 
   * @return None, singular, or multiple timer.
   */
  public final static Timer forTimers(Timer... timers) {
    if (timers == null) {
      return NO_OP;
    } else {
      return forTimers(Arrays.asList(timers));
    }
  }

  /**
   * Get a timer for the given timers if any. If no timers are given or all are null or all will
   * not run, then {@code Timer.NO_OP} is returned.
   * 
   * @param timers Any timers. If all timers are null or no timers are given or all will not
   * run,
   * then timer returned will be {@code Timer.NO_OP}. If only one non-null timer that will run
   * is given, it will
   * be returned.
   * 
   * @return None, singular, or multiple timer.
   */
  public final static Timer forTimers(Collection<? extends Timer> timers) {
    if (timers == null || timers.isEmpty()) {
      return NO_OP;
    }

    List<Timer> useTimers = new ArrayList<>();
    // Null timers and ones that will not run are dropped before deciding which timer to return.
    for (Timer timer : timers)
      if (timer != null) {
        if (timer.willRun()) {
          useTimers.add(timer);
        }
      }

    switch (useTimers.size()) {
    case 0:
      return NO_OP;
    case 1:
      // A single usable timer is returned as is, with no wrapping.
      return useTimers.getFirst();
    default:
      return new MultiTimer(useTimers);
    }

  }

  private final List<Timer> timers;
  private boolean running;

  private MultiTimer(List<Timer> timers) {
    this.running = false;
    this.timers = timers;
  }

  @Override
  public final boolean willRun() {
    for (Timer t : this.timers) {
      if (t.willRun()) return true;
    }
    return false;
  }

  @Override
  protected final void startImpl() {
    // Marked running before starting the parts, so it counts as running even if some of them fail
    // to start.
    this.running = true;
    for (Timer t : this.timers) {
      // Each timer is started on its own so one failure is logged and does not stop the rest from
      // starting.
      try {
        t.checkCanStartX();
        t.startImpl();
      } catch (RuntimeException e) {
        Debug.logWarning(e, "timer start failed " + t);
      }
    }
  }

  @Override
  protected void stopImpl() {
    for (Timer t : this.timers) {
      try {
        t.checkCanStopX();
        t.stopImpl();
      } catch (RuntimeException e) {
        Debug.logWarning(e, "timer stop failed " + t);
      }
    }
    // Cleared only after every timer has been given a chance to stop.
    this.running = false;
  }

  @Override
  protected final Duration stopAndGetDurationImpl() {
    Duration captured = null;
    for (Timer t : this.timers) {
      try {
        // Only the first timer that stops without throwing supplies the duration; the rest are
        // just stopped.
        if (captured == null) {
          captured = t.stopAndGetDuration();
        } else {
          t.stop();
        }
      } catch (RuntimeException e) {
        Debug.logWarning(e, "timer stop failed " + t);
      }
    }

    this.running = false;
    if (captured == null) {
      // If every timer failed to stop, a zero duration is reported rather than null.
      return Duration.ZERO;
    } else {
      return captured;
    }
  }

  @Override
  protected final boolean isRunning() {
    return this.running;
  }
}
