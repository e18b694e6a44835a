/*
 * Builds the tag file for a tag that calls a method only for its effect and prints nothing. Its
 * type's IOException flag decides three things together: the imports, the exception paragraph of
 * the Javadoc, and the body written by TagFileGeneratorUtil.printEvalOtherOperation. The import
 * sets come from SimpleEvalPrintOperationTagFileGenerator.baseImports.
 */
package com.bralatix.tools.codegen.java.sdl;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.List;
import java.util.Set;

final class SimpleEvalOperationTagFileGenerator extends DefaultTagFileGenerator {

	/**
	 * %s receives the code string from Parameters.
	 */
	static final String COMMENT_FORMAT_TAG = "This {@link Tag} calls {@code %s}. It evaluates to nothing.";
	static final String COMMENT_EXCEPTION_OR_IOEXCEPTION_HANDLNG =
			"If a RuntimeException is thrown while attempting to retrieve the required object (which usually means a required object was missing"
			+ " from the current scope), or an IOException or RuntimeException is thrown while executing the target method, it is caught and"
			+ " logged as a warning.";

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
			if (type.hasIOException()) {
				return SimpleEvalOperationTagFileGenerator.COMMENT_EXCEPTION_OR_IOEXCEPTION_HANDLNG;
			}
			// Without IOException, the text is taken from
			// SimpleEvalPrintOperationTagFileGenerator. It covers a RuntimeException raised either
			// by the lookup or by the target call.
			return SimpleEvalPrintOperationTagFileGenerator.COMMENT_EXCEPTION_HANDLNG;
		}
	}

	private final SimpleEvalOperationTagType type;

	SimpleEvalOperationTagFileGenerator(SimpleEvalOperationTagType type) {
		this.type = type;
	}

	@Override
	final Set<String> getBaseImports() {
		// The IOException class name is added to the imports only when the flag is set.
		return SimpleEvalPrintOperationTagFileGenerator.baseImports(type.hasIOException());
	}

	@Override
	final JavadocClassCommentGenerator getJavadocClassCommentGenerator(Parameters params) {
		return new JavadocClassCommentGeneratorImpl(params);
	}

	@Override
	final void generateBody(PrintWriter out, Parameters params) {
		// The same flag tells the body generator whether IOException handling must be emitted.
		TagFileGeneratorUtil.printEvalOtherOperation(out, params, type.hasIOException());
	}
}
