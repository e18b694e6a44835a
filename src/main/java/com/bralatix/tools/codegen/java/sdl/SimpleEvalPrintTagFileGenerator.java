/*
 * Generates the source of a tag that evaluates one expression and prints its value, for one
 * SimpleEvalPrintTagType variant. The variant's useStringValueOf flag drives two outputs. In the
 * class Javadoc it picks which pair of description blocks is written. In the body it is passed to
 * TagFileGeneratorUtil.printEvalPrintExpression, which decides whether the value is wrapped in
 * String.valueOf. The base imports are the same three classes for every variant.
 */
package com.bralatix.tools.codegen.java.sdl;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.tools.codegen.java.ClassJavadocCommentGenerator;
import com.bralatix.tools.codegen.java.Import;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * A {@link DefaultTagFileGenerator} implementation which produces tags that
 * evaluate an expression and print its value, optionally converted with
 * {@link String#valueOf(Object)}.
 */
final class SimpleEvalPrintTagFileGenerator extends DefaultTagFileGenerator {

    /**
     * The single %s receives the tag's expression code, taken from params.getCode() in the Javadoc
     * generator below.
     */
    static final String COMMENT_FORMAT_PRINT_STRING_TAG = "This {@link Tag} evaluates to the value of the expression"
            + " {@code %s},"
            + " printing it to the {@link PrintWriter} for the current SDL evaluation operation.";

    static final String COMMENT_FORMAT_PRINT_STRING_VALUE_OF_TAG = "This {@link Tag} evaluates to the String produced by {@link String#valueOf(Object)}"
            + " applied to the value of the expression"
            + " {@code %s},"
            + " printing it to the {@link PrintWriter} for the current SDL evaluation operation.";

    /**
     * Used as is, with no formatting, for variants that print the value directly.
     */
    static final String COMMENT_PRINT_STRING_EXCEPTION_HANDLNG = "If a RuntimeException is thrown while attempting to retrieve the value to print (which"
            + " usually means a required object was missing from the current scope), it is caught and"
            + " logged as a warning, and the tag evaluates to nothing.";

    /**
     * The %s names what is being retrieved; the Javadoc generator below fills it with "object".
     */
    static final String COMMENT_FORMAT_PRINT_STRING_VALUE_OF_EXCEPTION_HANDLNG = "If a RuntimeException is thrown while attempting to retrieve the %s to print"
            + " (which usually means a required object was missing from the current scope), it is caught and"
            + " logged as a warning, and the tag evaluates to nothing.";

    /**
     * Builds an unmodifiable set of the Tag, Scope and PrintWriter imports that every generated
     * eval-print tag needs; getBaseImports returns this set.
     */
    static final Set<Import> baseImports() {
        return ImmutableSet.of(
                Import.forClass(Tag.class),
                Import.forClass(Scope.class),
                Import.forClass(PrintWriter.class));
    }

    /**
     * A non-static inner class, so getDescriptionBlocks can read the enclosing generator's type
     * field when choosing the text.
     */
    private final class ClassJavadocCommentGeneratorImpl extends DefaultClassJavadocCommentGenerator {

        private ClassJavadocCommentGeneratorImpl(
                final TagFileGenerator.Parameters params) {
            super(params, null);
        }

        @Override
        final Collection<String> getDescriptionBlocks() {
            if (type.useStringValueOf()) {
                return List.of(
                        COMMENT_FORMAT_PRINT_STRING_VALUE_OF_TAG.formatted(
                                params.getCode()),
                        COMMENT_FORMAT_PRINT_STRING_VALUE_OF_EXCEPTION_HANDLNG.formatted(
                                "object"));
            } else {
                return List.of(
                        COMMENT_FORMAT_PRINT_STRING_TAG.formatted(
                                params.getCode()),
                        COMMENT_PRINT_STRING_EXCEPTION_HANDLNG);
            }
        }
    }

    /**
     * The variant that both the Javadoc text and the generated body depend on.
     */
    private final SimpleEvalPrintTagType type;

    SimpleEvalPrintTagFileGenerator(
            final SimpleEvalPrintTagType type) {
        this.type = type;
    }

    @Override
    final Set<Import> getBaseImports() {
        return baseImports();
    }

    @Override
    final ClassJavadocCommentGenerator getJavadocClassCommentGenerator(
            final TagFileGenerator.Parameters params) {
        return new ClassJavadocCommentGeneratorImpl(params);
    }

    /**
     * Writes the whole body through TagFileGeneratorUtil; the only input taken from this class is
     * the valueOf flag.
     */
    @Override
    final void generateBody(
            final PrintWriter out,
            final TagFileGenerator.Parameters params) {
        TagFileGeneratorUtil.printEvalPrintExpression(out, params,
                type.useStringValueOf());
    }
}
