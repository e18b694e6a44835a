package com.bralatix.sdk.util;

import com.bralatix.sdk.util.log.Debug;

import java.text.MessageFormat;
import java.time.Duration;
import java.util.function.Function;

/**
 * <p>Used to log timing info by timing how long a task takes.</p>
 *
 */
public final class DebugTimingTimer extends Timer {

  private final Function<Void, MessageFormat> formatProvider;
  private volatile long startTimeMs;
    
  /**
   * <p>Gets an instance of DebugTimingTimer. A new instance is created every time it's called.</p>
   * @param formatProvider the provider used to get the message format when the timer is stopped.
   * @return a new timer configured with the given provider if timing logging is enabled, otherwise {@link Timer#NO_OP}.
   */
  public static final Timer getInstance(Function<Void, MessageFormat> formatProvider) {
    // Checked once at creation; a disabled timer returns the shared no-op, costing nothing per
    // call.
    if(Debug.timing.enabled()) {
      return new DebugTimingTimer(formatProvider);

    } else {
      return Timer.NO_OP;
    }
  }
    
  private DebugTimingTimer(Function<Void, MessageFormat> formatProvider) {
    this.formatProvider = formatProvider;
    startTimeMs = -1L;
  }

  @Override
  protected final boolean isRunning() {
    // -1 marks a stopped or reset timer, so a real start time must never equal it.
    if(startTimeMs == -1L) {
      return false;

    } else {
      return true;
    }
  }
    
  @Override
  protected final void startImpl() {
    startTimeMs = System.currentTimeMillis();
  }
    
  @Override
  protected final void stopImpl() {
    stopAndGetDurationImpl();
  }

  @Override
  protected final Duration stopAndGetDurationImpl() {
    long stopTimeMs = System.currentTimeMillis();
    // Wall-clock difference, e.g. start 1000 and stop 1250 give 250 ms.
    long durationMs = stopTimeMs - startTimeMs;
    // The provider is called only at stop, so building the format is skipped entirely when timing
    // is off; the duration is passed as the single argument {0}.
    Debug.timing.println(formatProvider.apply(null).format(new Object[]{DateFormats.getFormattedDuration(durationMs)}));
    startTimeMs = -1L;
    return Duration.ofMillis(durationMs);
  }

  public final void reset() {
    startTimeMs = -1;
  }
}
