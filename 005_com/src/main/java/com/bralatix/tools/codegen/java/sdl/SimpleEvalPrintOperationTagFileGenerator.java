/*
 * Builds the tag file for a tag whose output is whatever a called method prints to the
 * evaluation's PrintWriter. Its type's IOException flag selects the import set, the exception
 * paragraph of the Javadoc, and the body from TagFileGeneratorUtil.printEvalPrintToOutput. Its
 * static baseImports is also used by SimpleEvalOperationTagFileGenerator.
 */
package com.bralatix.tools.codegen.java.sdl;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.List;
import java.util.Set;

final class SimpleEvalPrintOperationTagFileGenerator extends DefaultTagFileGenerator {

	/**
	 * %s receives the code string from Parameters.
	 */
	static final String COMMENT_FORMAT_TAG = "This {@link Tag} evaluates to whatever is printed by calling {@code %s} (passing {@link PrintWriter} for the current SDL evaluation operation).";
	static final String COMMENT_EXCEPTION_HANDLNG =
			"If a RuntimeException is thrown while attempting to retrieve the required object (which usually means a required object was missing from the"
			+ " current scope), or while executing the target method, it is caught and logged as a warning.";
	static final String COMMENT_EXCEPTION_OR_IOEXCEPTION_HANDLNG =
		"If a RuntimeException is thrown while attempting to retrieve the required object (which usually means a required object was missing from the"
		+ " current scope), or an IOException or RuntimeException is thrown while executing the target method, it is caught and logged as a warning.";

	/**
	 * Starts from SimpleEvalPrintTagFileGenerator's Tag, Scope and PrintWriter names and, when the
	 * flag is set, adds java.io.IOException. Example: true gives four names and false gives three.
	 * Guava's Sets.union returns an unmodifiable view of both sets.
	 */
	static final Set<String> baseImports(boolean ioException) {
		if (ioException) {
			return Sets.union(SimpleEvalPrintTagFileGenerator.baseImports(), ImmutableSet.of(IOException.class.getName()));
		}
		return SimpleEvalPrintTagFileGenerator.baseImports();
	}

	private final class JavadocClassCommentGeneratorImpl extends DefaultJavadocClassCommentGenerator {

		private JavadocClassCommentGeneratorImpl(Parameters params) {
			super(params, null);
		}

		@Override
		final Collection<String> getDescriptionBlocks() {
			return List.of(
					COMMENT_FORMAT_TAG.formatted(params.getCode()),
					getExceeptionHandlingDescriptionBlock()
					);
		}

		private final String getExceeptionHandlingDescriptionBlock() {
			// The IOException wording also names IOException as a caught failure of the target
			// method.
			if (type.hasIOException()) {
				return SimpleEvalPrintOperationTagFileGenerator.COMMENT_EXCEPTION_OR_IOEXCEPTION_HANDLNG;
			}
			return SimpleEvalPrintOperationTagFileGenerator.COMMENT_EXCEPTION_HANDLNG;
		}
	}

	private final SimpleEvalPrintOperationTagType type;

	SimpleEvalPrintOperationTagFileGenerator(SimpleEvalPrintOperationTagType type) {
		this.type = type;
	}

	@Override
	final Set<String> getBaseImports() {
		// The same flag drives the imports here and the body below, so the generated code and its
		// import list agree.
		return SimpleEvalPrintOperationTagFileGenerator.baseImports(type.hasIOException());
	}

	@Override
	final JavadocClassCommentGenerator getJavadocClassCommentGenerator(Parameters params) {
		return new JavadocClassCommentGeneratorImpl(params);
	}

	@Override
	final void generateBody(PrintWriter out, Parameters params) {
		// The flag tells the body generator whether IOException handling must be emitted around
		// the call.
		TagFileGeneratorUtil.printEvalPrintToOutput(out, params, type.hasIOException());
	}
}
