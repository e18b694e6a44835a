package com.bralatix.sdk.sdl;

/**
 * A reference to a named element such as a block or macro, ordered against other references;
 * fullyQualify returns the qualified form rather than altering this one.
 */
public interface SdlReference extends Comparable<SdlReference> {
  /** Returns the name of the referenced element (block/macro/etc) */
  String getName();
  
  /** Returns the name of the template file containing the reference */
  String getTemplate();
  
  /** Returns the name of the block/macro etc. containing the reference */
  String getBlock();
  
  /** Returns true if the reference is fully qualified and false otherwise. */
  boolean isFullyQualified();
  
  /** Returns true if the reference is a super reference and false otherwise. */
  boolean isSuperReference();
  
  /** Returns true if the reference is valid and false otherwise. */
  boolean isValid();
  
  /**
   * Fully qualifies the reference to this element against the given template and returns the
   * qualified reference.
   */
  SdlReference fullyQualify(CompiledTemplate cd);
}
