package core.traction.sdk.util;

import com.bralatix.sdk.util.NumberFormats;

import core.traction.journal.atom.data.ServerDataInterpreter;

import tsi.admin.ServerAdmin;

/**
 * Captures memory usage statistics. The {@link #toString()} method shows
 * the status of memory usage.
 */
public final class MemoryUsageStatistics {

  /**
   * To construct an instance, static factory method.  Creates instance
   * based on current JVM status.
   */
  public static final MemoryUsageStatistics createInstance() {
    return createInstance(ServerAdmin.getServerDataInterpreter());
  }
  
  /**
   * To construct an instance, static factory method.  Creates instance
   * based on current JVM status and the specified server data.
   */
  public static final MemoryUsageStatistics createInstance(final ServerDataInterpreter serverData) {
    final Runtime runtime = Runtime.getRuntime();
    final long freeMemoryBytes = runtime.freeMemory();
    // "Used" means heap already allocated minus the free part of it, not the -Xmx limit.
    final long currentMemoryBytes = runtime.totalMemory() - freeMemoryBytes;
    final double cleanupThresholdFactor = serverData.getMemoryCleanupThreshold();
    // The configured size is in megabytes.
    final long configuredMaxHeapBytes = serverData.getVMMaxHeapSize() * 1024 * 1024;
    return new MemoryUsageStatistics(currentMemoryBytes, freeMemoryBytes, configuredMaxHeapBytes, cleanupThresholdFactor);
  }
  
  private MemoryUsageStatistics(final long currentMemoryBytes, final long freeMemoryBytes, final long configuredMaxHeapBytes, final double cleanupThresholdFactor) {
    this.currentMemoryBytes = currentMemoryBytes;
    this.freeMemoryBytes = freeMemoryBytes;
    this.configuredMaxHeapBytes = configuredMaxHeapBytes;
    this.cleanupThresholdFactor = cleanupThresholdFactor;
  }

  private final long currentMemoryBytes;
  
  /**
   * The amount of allocated memory presently in use in JVM.
   */
  public final long getCurrentMemoryBytes() {
    return currentMemoryBytes;
  }

  private final long freeMemoryBytes;
  
  /**
   * The amount of allocated memory presently free in JVM.
   */
  public final long getFreeMemoryBytes() {
    return freeMemoryBytes;
  }

  private final long configuredMaxHeapBytes;

  /**
   * The amount of allocated memory allowed to be used.
   */
  public final long getConfiguredMaxHeapBytes() {
    return configuredMaxHeapBytes;
  }
  
  /**
   * Returns total memory allocated under present circumstances to JVM
   * (usually increases incrementally in response to demand up to
   * a maximum value specified with -Xmx).
   * Equal to the sum of the current and free values.
   */
  public final long getTotalMemoryBytes() {
    return currentMemoryBytes + freeMemoryBytes;
  }
  
  private final double cleanupThresholdFactor;
  
  /**
   * Returns the fraction of the configured maximum heap above which the
   * memory in use calls for memory cleanup.
   */
  public final double getCleanupThresholdFactor() {
    return cleanupThresholdFactor;
  }

  /**
   * The amount of used memory above which cleanup should be performed.
   */
  public final long getCleanupThresholdBytes() {
    // The product is truncated toward zero. For example, a factor of 0.8 and a max of 1073741824
    // bytes gives 858993459.
    return (long) (cleanupThresholdFactor * this.configuredMaxHeapBytes);
  }

  @Override
  public final String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("used=").append(currentMemoryBytes);
    sb.append(" free=").append(freeMemoryBytes);
    sb.append(" total=").append(getTotalMemoryBytes());
    sb.append(" max=").append(configuredMaxHeapBytes);
    sb.append(" threshold=").append(NumberFormats.getFormattedPercentage(cleanupThresholdFactor, 2));
    sb.append(" (").append(getCleanupThresholdBytes()).append(")");
    return sb.toString();
  }
  
  /**
   * Determines whether the present amount of used memory exceeds the
   * threshold factor times the maximum allowed for JVM.
   * @return a flag
   */
  public final boolean readyForCleanup() {
    // Strictly greater: usage exactly at the threshold doesn't trigger cleanup.
    if (this.currentMemoryBytes > this.getCleanupThresholdBytes()) {
      return true;
    }
    // otherwise...
    return false;
  }
  
}
