/*
 * Builds the Javadoc class description for generated tag classes described by a
 * StandardGetObjectOverrideTagType. The inner comment generator reads the generator's type and
 * picks one of six description styles by checking which SDK tag class the parent tag extends. It
 * fills shared format strings with class names from the type and the tag expression from
 * Parameters. Each description is two paragraphs: what the tag does, then what happens when
 * fetching the object throws a RuntimeException. baseImports gives the imports a generated file
 * starts from: the parent tag class plus whatever the method signature needs.
 */
package com.bralatix.tools.codegen.java.sdl;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.iter.TractionIterator;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.html.AbstractHTMLIconImage;
import com.bralatix.sdk.sdl.tag.html.HTMLOpenGraphImageMetaMarkupTag;
import com.bralatix.sdk.sdl.tag.lang.AbstractDateTag;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * {@link TagFileGenerator} where parent tag is a {@link BooleanScopeTag},
 * {@link LoopTag}, or printing tag that works with some type of standard
 * (non-data) Traction object obtained from the tag's expression.
 * 
 * @see StandardLoadableObjectTagFileGenerator
 */
final class StandardGetObjectOverrideTagFileGenerator extends CustomTagFileGenerator<StandardGetObjectOverrideTagType> {

	/**
	 * Inner (non-static) class so it can read the enclosing generator's type field; a new instance
	 * is made for each Parameters passed to getJavadocClassCommentGenerator.
	 */
	private final class JavadocClassCommentGeneratorImpl extends DefaultJavadocClassCommentGenerator {

		private JavadocClassCommentGeneratorImpl(final Parameters params) {
			super(params, null);
		}

		@Override
		final Collection<String> getDescriptionBlocks() {
			final Class<? extends Tag> parentTagType = type.getParentTagType();
			// isAssignableFrom matches subclasses too, and the first matching branch wins, so the
			// order of these checks decides the style when a parent tag class extends more than
			// one of the tested types. A parent tag matching none of them falls through to the
			// generic printing description.
			if (BooleanScopeTag.class.isAssignableFrom(parentTagType)) {
				return getBooleanScopeTagDescriptionBlocks();
			} else if (LoopTag.class.isAssignableFrom(parentTagType)) {
				return getLoopTagDescriptionBlocks();
			} else if (AbstractDateTag.class.isAssignableFrom(parentTagType)) {
				return getDateTagDescriptionBlocks();
			} else if (AbstractHTMLIconImage.class.isAssignableFrom(parentTagType)) {
				return getHtmlIconImageTagDescriptionBlocks();
			} else if (HTMLOpenGraphImageMetaMarkupTag.class.isAssignableFrom(parentTagType)) {
				return getHtmlOpenGraphImageMetadataMarkupTagDescriptionBlocks();
			} else {
				// any other parent tag is described as a tag that evaluates to what the expression prints
				return getEvalTagDescriptionBlocks();
			}
		}

		private final Collection<String> getBooleanScopeTagDescriptionBlocks() {
			// The simple name is used for the article, the link target and the "current" wording.
			// For USER this yields "...attempts to retrieve" + article + " {@link User} by calling
			// {@code <code>}...". The five arguments must stay in the order of the five %s in
			// COMMENT_FORMAT_BOOLEAN_SCOPE_TAG.
			final String objectTypeName = type.getAbstractMethodReturnType().getSimpleName();
			return
				List.of(
					COMMENT_FORMAT_BOOLEAN_SCOPE_TAG.formatted(
						type.getParentTagType().getSimpleName(),
						JavadocClassCommentGenerator.indefiniteArticle(objectTypeName),
						objectTypeName,
						params.getCode(),
						objectTypeName),

					COMMENT_FORMAT_BOOLEAN_SCOPE_TAG_EXCEPTION_HANDLNG.formatted(objectTypeName));
		}

		private final Collection<String> getLoopTagDescriptionBlocks() {
			// The loop style is chosen by the return type. If the method returns an iterator
			// directly, the iterator wording is used. Otherwise (a set such as UserSet) the
			// wording explains that the set produces the iterator.
			if (TractionIterator.class.isAssignableFrom(type.getAbstractMethodReturnType())) {
				// For USER_ITERATOR this gives "iterates over the {@link com.bralatix.sdk.User}
				// objects covered by the {@link UserIterator}...". The object type uses getName,
				// so the link is fully qualified, while the iterator uses getSimpleName.
				return
					List.of(
						COMMENT_FORMAT_LOOP_ITERATOR_TAG.formatted(
							type.getParentTagType().getSimpleName(),
							type.getObjectType().getName(),
							type.getIteratorType().getSimpleName(),
							params.getCode()),

						COMMENT_FORMAT_LOOP_ITERATOR_EXCEPTION_HANDLNG.formatted(type.getIteratorType().getSimpleName()));
			} else {
				// For USER_SET the four class arguments are com.bralatix.sdk.User,
				// com.bralatix.sdk.iter.UserIterator and UserSet, then the expression code. The
				// exception paragraph names both the set and the iterator, because either
				// retrieval can fail.
				return
					List.of(
						COMMENT_FORMAT_LOOP_SET_TAG.formatted(
							type.getParentTagType().getSimpleName(),
							type.getObjectType().getName(),
							type.getIteratorType().getName(),
							type.getAbstractMethodReturnType().getSimpleName(),
							params.getCode()),

						COMMENT_FORMAT_LOOP_SET_EXCEPTION_HANDLNG.formatted(
							type.getAbstractMethodReturnType().getSimpleName(),
							type.getIteratorType().getSimpleName()));
			}
		}

		private final Collection<String> getDateTagDescriptionBlocks() {
			// The date style names the method's return type (Date or UTCDisplayDate for the date
			// constants) as the value that gets formatted.
			final String objectTypeName = type.getAbstractMethodReturnType().getSimpleName();
			return
				List.of(
					COMMENT_FORMAT_DATE_TAG.formatted(
						type.getParentTagType().getSimpleName(), objectTypeName, params.getCode()),

					"If a RuntimeException is thrown while attempting to retrieve the %s to print (which usually means a required object was missing from the current scope), it is caught and logged as a warning, and the tag evaluates to nothing."
						.formatted(objectTypeName));
		}

		/**
		 * The exception paragraph uses the object type. For ICON, built with two arguments, that
		 * is the same class as the return type, Icon.
		 */
		private final Collection<String> getHtmlIconImageTagDescriptionBlocks() {
			return
				List.of(
					COMMENT_FORMAT_HTML_ICON_IMAGE_TAG.formatted(type.getParentTagType().getSimpleName(), params.getCode()),
					"If a RuntimeException is thrown while attempting to retrieve the %s to print (which usually means a required object was missing from the current scope), it is caught and logged as a warning, and the tag evaluates to nothing."
						.formatted(type.getObjectType().getSimpleName()));
		}

		private final Collection<String> getHtmlOpenGraphImageMetadataMarkupTagDescriptionBlocks() {
			return
				List.of(
					COMMENT_FORMAT_HTML_OG_IMAGE_METADATA_MARKUP_TAG.formatted(type.getParentTagType().getSimpleName(), params.getCode()),
					"If a RuntimeException is thrown while attempting to retrieve the %s to print (which usually means a required object was missing from the current scope), it is caught and logged as a warning, and the tag evaluates to nothing."
						.formatted(type.getObjectType().getSimpleName()));
		}

		/**
		 * Fallback for any other parent tag. The expression is described as printing to the
		 * evaluation's PrintWriter, and the return type is named as the object being fetched.
		 */
		private final Collection<String> getEvalTagDescriptionBlocks() {
			return
				List.of(
					"This {@link Tag} evaluates to whatever is printed by calling {@code %s} (passing {@link PrintWriter} for the current SDL evaluation operation)."
						.formatted(params.getCode()),
					"If a RuntimeException is thrown while attempting to retrieve the %s to print (which usually means a required object was missing from the current scope), it is caught and logged as a warning, and the tag evaluates to nothing."
						.formatted(type.getAbstractMethodReturnType().getSimpleName()));
		}
	}

	/**
	 * Package-visible because StandardLoadableObjectTagFileGenerator reuses
	 * COMMENT_FORMAT_BOOLEAN_SCOPE_TAG. Each %s count must match its formatted call: too few
	 * arguments throws MissingFormatArgumentException, while extra arguments are silently ignored.
	 */
	static final String
		COMMENT_FORMAT_BOOLEAN_SCOPE_TAG =
			"This {@link %s} attempts to retrieve %s {@link %s} by calling {@code %s}. If the result is not null, it becomes the current %s and the tag's true block is evaluated. Otherwise, the scope is not modified and the tag's else block, if any, is evaluated.",
		COMMENT_FORMAT_LOOP_SET_TAG =
			"This {@link %s} iterates over the {@link %s} objects covered by the {@link %s} produced by the {@link %s} resulting from the expression {@code %s}.",
		COMMENT_FORMAT_LOOP_ITERATOR_TAG =
			"This {@link %s} iterates over the {@link %s} objects covered by the {@link %s} resulting from the expression {@code %s}.",
		COMMENT_FORMAT_DATE_TAG =
			"This {@link %s} evaluates to a formatted date value based on the {@link %s} from the expression {@code %s}.",
		COMMENT_FORMAT_HTML_ICON_IMAGE_TAG =
			"This {@link %s} generates an HTML IMG tag for the {@link Icon} resulting from the expression {@code %s}.",
		COMMENT_FORMAT_HTML_OG_IMAGE_METADATA_MARKUP_TAG =
			"This {@link %s} generates HTML markup for the {@link OpenGraphHtmlImageMetadata Open Graph metadata} resulting from the expression {@code %s}.",
		COMMENT_FORMAT_LOOP_ITERATOR_EXCEPTION_HANDLNG =
			"If a RuntimeException is thrown while attempting to retrieve the %s (which usually means a required object was missing from the current scope), it is caught and logged as a warning, and the iteration will be empty, and the tag will therefore evaluate its loop.none (and loop.always) descendants.",
		COMMENT_FORMAT_LOOP_SET_EXCEPTION_HANDLNG =
			"If a RuntimeException is thrown while attempting to retrieve the %s (which usually means a required object was missing from the current scope) or the %s, it is caught and logged as a warning, and the iteration will be empty, and the tag will therefore evaluate its loop.none (and loop.always) descendants.",
		COMMENT_FORMAT_BOOLEAN_SCOPE_TAG_EXCEPTION_HANDLNG =
			"If a RuntimeException is thrown while attempting to retrieve the %s (which usually means a required object was missing from the current scope), it is caught and logged as a warning, and the else block, if any, is evaluated instead.";

	/**
	 * Returns a Guava union view rather than a copied set. The parent tag's fully qualified name
	 * is merged with the signature's imports, and a name present in both appears once.
	 */
	static final Set<String> baseImports(
		final Class<? extends Tag
	
	> parentTagType, final SimpleGetObjectMethodSignature signature) {
		return Sets.union(ImmutableSet.of(parentTagType.getName()), signature.getImports());
	}

	StandardGetObjectOverrideTagFileGenerator(final StandardGetObjectOverrideTagType type) {
		super(type);
	}

	/**
	 * Supplies this class's type-specific comment generator in place of the default one.
	 */
	@Override
	final JavadocClassCommentGenerator getJavadocClassCommentGenerator(final Parameters params) {
		return new JavadocClassCommentGeneratorImpl(params);
	}
}
