/*
 * Base generator for tags whose parent class, abstract method return type and method signature
 * come from a CustomTagType. It merges the imports for all three and prints one override built
 * from the signature code. Subclasses may supply a default value by overriding
 * getDefaultValueCode.
 */
package com.bralatix.tools.codegen.java.sdl;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.tools.codegen.java.Import;

import java.io.PrintWriter;
import java.util.Set;

abstract class CustomTagFileGenerator<T extends CustomTagType> extends DefaultTagFileGenerator {

  final T type;

  CustomTagFileGenerator(T type) {
    this.type = type;
  }

  @Override
  final Class<? extends Tag> getTagParentClass() {
    return type.getParentTagType();
  }

  @Override
  final Set<Import> getBaseImports() {
    // Sets.union yields each element once, so an import present in both sets is listed a single
    // time.
    return Sets.union(
        ImmutableSet.of(
            Import.forClass(type.getParentTagType()),
            Import.forClass(type.getAbstractMethodReturnType())),
        type.getSignature().getImports());
  }

  @Override
  void generateBody(PrintWriter out, Parameters params) {
    TagFileGeneratorUtil.printCustomOverride(
        out,
        params,
        type.getSignature().getSignatureCode(),
        getDefaultValueCode());
  }

  /**
   * @return The default value code passed to the generated override, or {@code null} for none.
   */
  String getDefaultValueCode() {
    return null;
  }

}
