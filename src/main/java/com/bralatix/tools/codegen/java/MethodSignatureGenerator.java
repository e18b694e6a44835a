package com.bralatix.tools.codegen.java;

import java.util.Set;

/**
 * Generates a method signature suitable for code generation, together with its required imports.
 */
public interface MethodSignatureGenerator {

  /**
   * This returns the signature source text. The types it names are expected to come from
   * getImports().
   */
  String getSignatureCode();

  Set<Import> getImports();

}
