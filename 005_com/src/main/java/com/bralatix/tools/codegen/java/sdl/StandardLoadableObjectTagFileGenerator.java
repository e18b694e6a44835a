/*
 * Generates tag files for parent tags that are boolean scope tags over item, attachment or file
 * objects. The Javadoc reuses the boolean-scope wording from
 * StandardGetObjectOverrideTagFileGenerator, with its own exception sentence. The class body is
 * produced by a shared utility that prints a loader override using the type's method signature
 * code.
 */
package com.bralatix.tools.codegen.java.sdl;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.List;

/**
 * {@link TagFileGenerator} where parent tag is a boolean scope tag whose
 * standard Traction object (item, attachment or file) is retrieved by the
 * tag's expression and applied through a loader override.
 * 
 * @see StandardGetObjectOverrideTagFileGenerator
 */
final class StandardLoadableObjectTagFileGenerator extends CustomTagFileGenerator<StandardLoadableObjectTagType> {

	private final class JavadocClassCommentGeneratorImpl extends DefaultJavadocClassCommentGenerator {

		private JavadocClassCommentGeneratorImpl(final Parameters params) {
			super(params, null);
		}

		@Override
		final Collection<String> getDescriptionBlocks() {
			// The same simple name fills the article, link and "current" slots. For ITEM, "Item"
			// appears three times among the five format arguments.
			final String objectTypeName = type.getAbstractMethodReturnType().getSimpleName();
			return
				List.of(
					StandardGetObjectOverrideTagFileGenerator.COMMENT_FORMAT_BOOLEAN_SCOPE_TAG.formatted(
						type.getParentTagType().getSimpleName(),
						JavadocClassCommentGenerator.indefiniteArticle(objectTypeName),
						objectTypeName,
						params.getCode(),
						objectTypeName),

					"If a RuntimeException is thrown while attempting to evaluate the expression (which usually means a required object was missing from the current scope), it is caught and logged as a warning, and the else block, if any, is evaluated instead.");
		}
	}

	StandardLoadableObjectTagFileGenerator(final StandardLoadableObjectTagType type) {
		super(type);
	}

	@Override
	final JavadocClassCommentGenerator getJavadocClassCommentGenerator(final Parameters params) {
		return new JavadocClassCommentGeneratorImpl(params);
	}

	@Override
	final void generateBody(final PrintWriter out, final Parameters params) {
		// Unlike the get-object generator, which keeps the inherited body, this body is emitted
		// entirely by printApplyLoaderOverride, driven by the constant's signature code.
		TagFileGeneratorUtil.printApplyLoaderOverride(out, params, type.getSignature().getSignatureCode());
	}
}
