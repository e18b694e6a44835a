/*
 * Generates the tag source for a SimpleEvalOperationTagType, a tag that calls a method and
 * evaluates to nothing. It reuses the printing generator's import rule and its
 * RuntimeException-only paragraph, so the two generators stay aligned. It writes the body with
 * TagFileGeneratorUtil.printEvalOtherOperation. The tag type's IOException flag drives all three
 * choices: the imports, the exception paragraph of the class Javadoc, and the body.
 */
package com.bralatix.tools.codegen.java.sdl;

import com.bralatix.tools.codegen.java.ClassJavadocCommentGenerator;
import com.bralatix.tools.codegen.java.Import;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * <p>{@link TagFileGenerator} for custom tags which call a method on an object,
 * but do not print the result to output.</p>
 */
final class SimpleEvalOperationTagFileGenerator extends DefaultTagFileGenerator {
	
	static final String COMMENT_FORMAT_TAG = "This {@link Tag} calls {@code %s}. It evaluates to nothing.";
	/**
	 * Chosen when the tag type can throw IOException; otherwise the printing generator's
	 * RuntimeException-only paragraph is used.
	 */
	static final String COMMENT_EXCEPTION_OR_IOEXCEPTION_HANDLNG = "If a RuntimeException is thrown while "
			+ "attempting to retrieve the required object (which usually means a required object "
			+ "was missing from the current scope), or an IOException or RuntimeException is thrown "
			+ "while executing the target method, it is caught and logged as a warning.";

	private final class ClassJavadocCommentGeneratorImpl extends DefaultClassJavadocCommentGenerator {

		private ClassJavadocCommentGeneratorImpl(Parameters params) {
			super(params, null);
		}

		/* (non-Javadoc)
		 * @see com.bralatix.tools.codegen.java.ClassJavadocCommentGenerator#getDescriptionBlocks()
		 */
		@Override
		final Collection<String> getDescriptionBlocks() {
			return List.of(
					COMMENT_FORMAT_TAG.formatted(params.getCode()),
					getExceeptionHandlingDescriptionBlock()
			);
		}
		
		/**
		 * OPERATION_WITH_IOEXCEPTION gets this class's own paragraph, while OPERATION gets
		 * SimpleEvalPrintOperationTagFileGenerator.COMMENT_EXCEPTION_HANDLNG.
		 */
		private final String getExceeptionHandlingDescriptionBlock() {
			if (type.hasIOException()) return COMMENT_EXCEPTION_OR_IOEXCEPTION_HANDLNG;
			return SimpleEvalPrintOperationTagFileGenerator.COMMENT_EXCEPTION_HANDLNG;
		}
		
	}
	
	private final SimpleEvalOperationTagType type;
	
	/**
	 * <p>Constructor.</p>
	 * 
	 * @param type
	 *         the tag type to generate.
	 */
	SimpleEvalOperationTagFileGenerator(SimpleEvalOperationTagType type) {
		this.type = type;
	}
	
	/* (non-Javadoc)
	 * @see com.bralatix.tools.codegen.java.sdl.DefaultTagFileGenerator#getBaseImports()
	 */
	@Override
	final Set<Import> getBaseImports() {
		// Delegates so both generators share one import rule, in which the IOException import is
		// added only when the flag is set.
		return SimpleEvalPrintOperationTagFileGenerator.baseImports(type.hasIOException());
	}

	/* (non-Javadoc)
	 * @see com.bralatix.tools.codegen.java.sdl.DefaultTagFileGenerator#getJavadocClassCommentGenerator(com.bralatix.tools.codegen.java.sdl.TagFileGenerator.Parameters)
	 */
	@Override
	final ClassJavadocCommentGenerator getJavadocClassCommentGenerator(Parameters params) {
		return new ClassJavadocCommentGeneratorImpl(params);
	}
	
	/* (non-Javadoc)
	 * @see com.bralatix.tools.codegen.java.sdl.DefaultTagFileGenerator#generateBody(java.io.PrintWriter, com.bralatix.tools.codegen.java.sdl.TagFileGenerator.Parameters)
	 */
	@Override
	final void generateBody(PrintWriter out, Parameters params) {		
		// The flag tells the shared body printer whether the target call may throw IOException,
		// matching the imports and Javadoc chosen from the same flag.
		TagFileGeneratorUtil.printEvalOtherOperation(out, params, type.hasIOException());
	}

}
