/*
 * A single process-wide flag, volatile so other threads see each write.
 */
package tsi.rs;

public class RsBatchTester {
  public static volatile boolean RUNNING = false;
}
