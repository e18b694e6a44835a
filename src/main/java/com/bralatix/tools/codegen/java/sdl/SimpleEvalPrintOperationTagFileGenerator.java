/*
 * Generates the tag source for a SimpleEvalPrintOperationTagType, a tag that calls a method,
 * passing it the evaluation's PrintWriter, and evaluates to whatever that method prints. Its
 * IOException flag selects the import set and the exception paragraph of the class Javadoc, and it
 * is passed to TagFileGeneratorUtil.printEvalPrintToOutput when writing the body. The baseImports
 * helper and the RuntimeException-only paragraph are package-visible, and
 * SimpleEvalOperationTagFileGenerator reuses both.
 */
package com.bralatix.tools.codegen.java.sdl;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.tools.codegen.java.ClassJavadocCommentGenerator;
import com.bralatix.tools.codegen.java.Import;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * <p>{@link TagFileGenerator} for custom tags which call a method on an object,
 * and print the result to output.</p>
 */
final class SimpleEvalPrintOperationTagFileGenerator extends DefaultTagFileGenerator {
	
	static final String COMMENT_FORMAT_TAG = "This {@link Tag} evaluates to whatever is printed "
			+ "by calling {@code %s} (passing {@link PrintWriter} for the current SDL evaluation operation).";
	/**
	 * SimpleEvalOperationTagFileGenerator also uses this as its fallback paragraph when its tag
	 * type has no IOException.
	 */
	static final String COMMENT_EXCEPTION_HANDLNG = "If a RuntimeException is thrown while "
			+ "attempting to retrieve the required object (which usually means a required object "
			+ "was missing from the current scope), or while executing the target method, it is "
			+ "caught and logged as a warning.";
	static final String COMMENT_EXCEPTION_OR_IOEXCEPTION_HANDLNG = "If a RuntimeException is thrown while "
			+ "attempting to retrieve the required object (which usually means a required object "
			+ "was missing from the current scope), or an IOException or RuntimeException is "
			+ "thrown while executing the target method, it is caught and logged as a warning.";

	/**
	 * @param hasIOException
	 *         whether the target method can throw an IOException.
	 * @return
	 *         the base imports, including {@link IOException} if required.
	 */
	static final Set<Import> baseImports(boolean hasIOException) {
		// Guava's Sets.union returns an unmodifiable view over both sets rather than a copy, so
		// the result is SimpleEvalPrintTagFileGenerator.baseImports() plus the IOException import.
		if (hasIOException) {
			return Sets.union(
					SimpleEvalPrintTagFileGenerator.baseImports(),
					ImmutableSet.of(Import.forClass(IOException.class))
			);
		}
		
		// Without the flag, the base set is returned as is, so IOException is not added.
		return SimpleEvalPrintTagFileGenerator.baseImports();
	}
	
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
		 * A type whose hasIOException() is true gets the paragraph that also names IOException
		 * from the target method; any other type gets the RuntimeException-only paragraph.
		 */
		private final String getExceeptionHandlingDescriptionBlock() {
			if (type.hasIOException()) return COMMENT_EXCEPTION_OR_IOEXCEPTION_HANDLNG;
			return COMMENT_EXCEPTION_HANDLNG;
		}
		
	}
	
	private final SimpleEvalPrintOperationTagType type;

	/**
	 * <p>Constructor.</p>
	 * 
	 * @param type
	 *         the tag type to generate.
	 */
	SimpleEvalPrintOperationTagFileGenerator(SimpleEvalPrintOperationTagType type) {
		this.type = type;
	}
	
	/* (non-Javadoc)
	 * @see com.bralatix.tools.codegen.java.sdl.DefaultTagFileGenerator#getBaseImports()
	 */
	@Override
	final Set<Import> getBaseImports() {
		return baseImports(type.hasIOException());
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
		// The flag is forwarded so the body printer knows whether the target call can throw
		// IOException, keeping the body consistent with the imports and Javadoc chosen from the
		// same flag.
		TagFileGeneratorUtil.printEvalPrintToOutput(out, params, type.hasIOException());
	}

}
