/*
 * Wraps one fqid as a Long, exposing it as a primitive and as a decimal string; a null fqid makes
 * both throw.
 */
package core.traction.sdk;

public final class SimplestEntryResult implements EntryResult {
  private final Long fqidObj;
  
  public static final SimplestEntryResult createInstance(Long fqidObj) {
    return new SimplestEntryResult(fqidObj);
  }

  public SimplestEntryResult(Long fqidObj) {
    this.fqidObj = fqidObj;
  }
  
  public final String toString() {
    return fqidObj.toString();
  }
  
  public final long getFqid() {
    return fqidObj.longValue();
  }
}
