/*
 * Builds the tag file for a tag that prints the value of an expression to the evaluation's
 * PrintWriter. Its type's useStringValueOf flag selects both the Javadoc wording (the value
 * itself, or String.valueOf applied to it) and the body written by
 * TagFileGeneratorUtil.printEvalPrintExpression. The base import set defined here is shared by
 * both print-operation generators.
 */
package com.bralatix.tools.codegen.java.sdl;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.List;
import java.util.Set;

final class SimpleEvalPrintTagFileGenerator extends DefaultTagFileGenerator {

	static final String COMMENT_FORMAT_PRINT_STRING_TAG = "This {@link Tag} evaluates to the value of the expression {@code %s}, printing it to the {@link PrintWriter} for the current SDL evaluation operation.";
	static final String COMMENT_FORMAT_PRINT_STRING_VALUE_OF_TAG = "This {@link Tag} evaluates to the String produced by {@link String#valueOf(Object)} applied to the value of the expression {@code %s}, printing it to the {@link PrintWriter} for the current SDL evaluation operation.";
	static final String COMMENT_PRINT_STRING_EXCEPTION_HANDLNG = "If a RuntimeException is thrown while attempting to retrieve the value to print (which usually means a required object was missing from the current scope), it is caught and logged as a warning, and the tag evaluates to nothing.";
	static final String COMMENT_FORMAT_PRINT_STRING_VALUE_OF_EXCEPTION_HANDLNG = "If a RuntimeException is thrown while attempting to retrieve the %s to print (which usually means a required object was missing from the current scope), it is caught and logged as a warning, and the tag evaluates to nothing.";

	/**
	 * Returns the fully qualified names of Tag, Scope and PrintWriter as a new immutable set on
	 * each call.
	 */
	static final Set<String> baseImports() {
		return ImmutableSet.of(
				Tag.class.getName(),
				Scope.class.getName(),
				PrintWriter.class.getName()
				);
	}

	private final class JavadocClassCommentGeneratorImpl extends DefaultJavadocClassCommentGenerator {

		private JavadocClassCommentGeneratorImpl(Parameters params) {
			super(params, null);
		}

		@Override
		final Collection<String> getDescriptionBlocks() {
			// Both branches format the first block with the code string from Parameters; only the
			// wording and the exception block differ.
			if (type.useStringValueOf()) {
				return List.of(
						COMMENT_FORMAT_PRINT_STRING_VALUE_OF_TAG.formatted(params.getCode()),
						COMMENT_FORMAT_PRINT_STRING_VALUE_OF_EXCEPTION_HANDLNG.formatted("object")
						);
			}
			return List.of(
					COMMENT_FORMAT_PRINT_STRING_TAG.formatted(params.getCode()),
					COMMENT_PRINT_STRING_EXCEPTION_HANDLNG
					);
		}
	}

	private final SimpleEvalPrintTagType type;

	SimpleEvalPrintTagFileGenerator(SimpleEvalPrintTagType type) {
		this.type = type;
	}

	@Override
	final Set<String> getBaseImports() {
		return SimpleEvalPrintTagFileGenerator.baseImports();
	}

	@Override
	final JavadocClassCommentGenerator getJavadocClassCommentGenerator(Parameters params) {
		return new JavadocClassCommentGeneratorImpl(params);
	}

	@Override
	final void generateBody(PrintWriter out, Parameters params) {
		// The flag decides whether the generated body wraps the expression in String.valueOf.
		TagFileGeneratorUtil.printEvalPrintExpression(out, params, type.useStringValueOf());
	}
}
