/*
 * Builds the Javadoc class comment for a generated HTML SELECT tag file from the HtmlSelectTagType
 * it was created with. The constructor hands the type to the superclass.
 * getJavadocClassCommentGenerator returns an inner generator whose getDescriptionBlocks fills two
 * templates from that type and the code string in the caller's Parameters.
 */
package com.bralatix.tools.codegen.java.sdl;

import java.util.Collection;
import java.util.List;

final class HtmlSelectTagFileGenerator extends CustomTagFileGenerator<HtmlSelectTagType> {

	/**
	 * Placeholders in order: the object type's full name, the iterator type's simple name, then
	 * the code string from Parameters.
	 */
	static final String COMMENT_FORMAT =
			"This tag generates an HTML SELECT with one option for each {@link %s} covered by the {@link %s} produced via {@code %s}.";
	/**
	 * First placeholder takes the iterator type's simple name, second the object type's simple
	 * name, so the full name appears only in the first block.
	 */
	static final String COMMENT_FORMAT_EXCEPTION_HANDLNG =
			"If a RuntimeException is thrown while attempting to retrieve the %s (which usually means a required object was missing from the"
			+ " current scope), it is caught and logged as a warning, and no OPTIONs will be added to the SELECT representing any %s objects.";

	private final class JavadocClassCommentGeneratorImpl extends DefaultJavadocClassCommentGenerator {

		private JavadocClassCommentGeneratorImpl(Parameters params) {
			super(params, null);
		}

		@Override
		final Collection<String> getDescriptionBlocks() {
			// The iterator name comes from the abstract method's return type, for example
			// UserIterator for USER_ITERATOR, and feeds both templates.
			final String iteratorTypeName = type.getAbstractMethodReturnType().getSimpleName();
			return List.of(
					HtmlSelectTagFileGenerator.COMMENT_FORMAT.formatted(
							type.getObjectType().getName(),
							iteratorTypeName,
							params.getCode()),
					HtmlSelectTagFileGenerator.COMMENT_FORMAT_EXCEPTION_HANDLNG.formatted(
							iteratorTypeName,
							type.getObjectType().getSimpleName()
							));
		}
	}

	HtmlSelectTagFileGenerator(HtmlSelectTagType type) {
		super(type);
	}

	@Override
	final JavadocClassCommentGenerator getJavadocClassCommentGenerator(Parameters params) {
		// A new inner generator is built on every call, bound to the given Parameters.
		return new JavadocClassCommentGeneratorImpl(params);
	}
}
