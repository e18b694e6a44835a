/*
 * Template for one generated tag class file, printed in a fixed order: header comment, package,
 * merged imports, class opening with its javadoc, the subclass body, then the class close.
 * Subclasses supply the base imports, the javadoc generator and the body, and may replace Tag as
 * the parent class.
 */
package com.bralatix.tools.codegen.java.sdl;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.tools.codegen.java.ClassJavadocCommentGenerator;
import com.bralatix.tools.codegen.java.Import;
import com.bralatix.tools.codegen.java.JavaCodeGenUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Set;

abstract class DefaultTagFileGenerator implements TagFileGenerator {

  static final Set<Import> getConstructorImports() {
    return ImmutableSet.of(
        Import.forClass(Configuration.class));
  }

  @Override
  public final void generate(PrintWriter out, Parameters params) throws IOException {
    TagFileGeneratorUtil.printFileHeaderComment(out);
    TagFileGeneratorUtil.printPackage(out, "com.bralatix.sdk.sdl.tag.auto");

    // Imports from three sources are combined by set union, so one that is requested both by
    // params and by the subclass is printed once.
    JavaCodeGenUtil.printImports(
        out,
        Sets.union(
            getConstructorImports(),
            Sets.union(
                getBaseImports(),
                params.getImports())));

    // Only the parent's simple name goes into the class declaration, so the subclasses add the
    // parent class to their base imports.
    TagFileGeneratorUtil.printClassOpen(
        out,
        params.getClassName(),
        params.getImplementsInterfaceNames(),
        getTagParentClass().getSimpleName(),
        getJavadocClassCommentGenerator(params));

    generateBody(out, params);

    TagFileGeneratorUtil.printClassClose(out);
  }

  Class<? extends Tag> getTagParentClass() {
    return Tag.class;
  }

  abstract Set<Import> getBaseImports();

  abstract ClassJavadocCommentGenerator getJavadocClassCommentGenerator(Parameters params);

  abstract void generateBody(PrintWriter out, Parameters params);

}
