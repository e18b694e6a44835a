/*
 * Generates the tag source for an HtmlSelectTagType, changing only how its class Javadoc is
 * described. The constructor hands the tag type to the base class. getJavadocClassCommentGenerator
 * returns an inner generator that reads that type's iterator or collection-set class and its
 * object class to fill two description paragraphs.
 */
package com.bralatix.tools.codegen.java.sdl;

import com.bralatix.tools.codegen.java.ClassJavadocCommentGenerator;

import java.util.Collection;
import java.util.List;

/**
 * <p>{@link TagFileGenerator} for {@link HtmlSelectTagType}.</p>
 */
final class HtmlSelectTagFileGenerator extends CustomTagFileGenerator<HtmlSelectTagType> {
	
	/**
	 * Placeholders take, in order: the object type's fully qualified name, the iterator or
	 * collection-set simple name, and the code from the parameters.
	 */
	static final String COMMENT_FORMAT = "This tag generates an HTML SELECT with one option for each {@link %s} covered by the {@link %s} produced via {@code %s}.";
	static final String COMMENT_FORMAT_EXCEPTION_HANDLNG = "If a RuntimeException is thrown while "
			+ "attempting to retrieve the %s (which usually means a required object was missing "
			+ "from the current scope), it is caught and logged as a warning, and no OPTIONs "
			+ "will be added to the SELECT representing any %s objects.";

	private final class ClassJavadocCommentGeneratorImpl extends DefaultClassJavadocCommentGenerator {

		private ClassJavadocCommentGeneratorImpl(Parameters params) {
			super(params, null);
		}

		/* (non-Javadoc)
		 * @see com.bralatix.tools.codegen.java.ClassJavadocCommentGenerator#getDescriptionBlocks()
		 */
		@Override
		final Collection<String> getDescriptionBlocks() {
			// For USER_ITERATOR this is UserIterator, and it is used in both paragraphs; the
			// object type appears fully qualified in the first paragraph and by simple name in the
			// second.
			final String iteratorTypeName = type.getAbstractMethodReturnType().getSimpleName();
			
			return List.of(
					COMMENT_FORMAT.formatted(type.getObjectType().getName(), iteratorTypeName, params.getCode()),
					COMMENT_FORMAT_EXCEPTION_HANDLNG.formatted(iteratorTypeName, type.getObjectType().getSimpleName())
			);
		}
		
	}
	
	/**
	 * <p>Constructor.</p>
	 * 
	 * @param type
	 *         the tag type to generate.
	 */
	HtmlSelectTagFileGenerator(HtmlSelectTagType type) {
		super(type);
	}

	/* (non-Javadoc)
	 * @see com.bralatix.tools.codegen.java.sdl.DefaultTagFileGenerator#getJavadocClassCommentGenerator(com.bralatix.tools.codegen.java.sdl.TagFileGenerator.Parameters)
	 */
	@Override
	final ClassJavadocCommentGenerator getJavadocClassCommentGenerator(Parameters params) {
		return new ClassJavadocCommentGeneratorImpl(params);
	}
	
}
