/*
 * Generates the source of a BooleanTag subclass through DefaultTagFileGenerator's template, and
 * the tag type's expressionReturnsResult decides which of two isTrue overrides is printed. The
 * same test picks the class javadoc text: the expression's code is inserted into one of two
 * description templates, which is then followed by the shared exception-handling paragraph. The
 * inner comment generator reads the enclosing instance's type, so it is created through
 * getJavadocClassCommentGenerator for each generator.
 */
package com.bralatix.tools.codegen.java.sdl;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.tools.codegen.java.ClassJavadocCommentGenerator;
import com.bralatix.tools.codegen.java.Import;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.List;
import java.util.Set;

final class BooleanTagFileGenerator extends DefaultTagFileGenerator {

  static final String METHOD_SIGNATURE = "public final boolean isTrue(Scope scope)";

  static final String COMMENT_BOOLEAN_TAG =
      "This {@link BooleanTag} evaluates its true block if the expression {@code %s} is true.";

  static final String COMMENT_VOID_AS_BOOLEAN_TAG =
      "This {@link BooleanTag} evaluates its true block if invoking {@code %s} completes without " +
      "throwing an exception.";

  /**
   * Used as the second paragraph in both description variants.
   */
  static final String COMMENT_EXCEPTION_HANDLNG =
      "If a RuntimeException is thrown while attempting to evaluate the expression (which usually " +
      "means a required object was missing from the current scope), it is caught and logged as a " +
      "warning, and the else block, if any, is evaluated instead.";

  /**
   * Imports that every generated boolean tag needs; the base class unions them with the
   * constructor imports and the caller's imports.
   */
  private static final Set<Import> baseImports() {
    return ImmutableSet.of(
        Import.forClass(BooleanTag.class),
        Import.forClass(Scope.class));
  }

  private final BooleanTagType type;

  BooleanTagFileGenerator(BooleanTagType type) {
    this.type = type;
  }

  @Override
  final Class<? extends Tag> getTagParentClass() {
    return BooleanTag.class;
  }

  @Override
  final Set<Import> getBaseImports() {
    return baseImports();
  }

  @Override
  final ClassJavadocCommentGenerator getJavadocClassCommentGenerator(Parameters params) {
    return new ClassJavadocCommentGeneratorImpl(params);
  }

  @Override
  final void generateBody(PrintWriter out, Parameters params) {
    // An expression with a result is tested for truth; otherwise the code is run and finishing
    // without an exception counts as true, matching the two javadoc templates.
    if (type.expressionReturnsResult()) {
      TagFileGeneratorUtil.printIsTrueOverride(out, params);
    } else {
      TagFileGeneratorUtil.printIsTrueTestRunOverride(out, params);
    }
  }

  final class ClassJavadocCommentGeneratorImpl extends DefaultClassJavadocCommentGenerator {

    private ClassJavadocCommentGeneratorImpl(Parameters params) {
      // A null extra comment makes printExtra print nothing.
      super(params, null);
    }

    @Override
    final Collection<String> getDescriptionBlocks() {
      // For code "a.b()", the first block reads "This {@link BooleanTag} evaluates its true block
      // if the expression {@code a.b()} is true."
      if (type.expressionReturnsResult()) {
        return List.of(
            COMMENT_BOOLEAN_TAG.formatted(params.getCode()),
            COMMENT_EXCEPTION_HANDLNG);

      } else {
        return List.of(
            COMMENT_VOID_AS_BOOLEAN_TAG.formatted(params.getCode()),
            COMMENT_EXCEPTION_HANDLNG);
      }
    }

  }

}
