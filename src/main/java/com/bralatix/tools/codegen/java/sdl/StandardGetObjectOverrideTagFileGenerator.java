/*
 * Builds the class Javadoc for generated tag classes that override a get-object method. The inner
 * generator picks one family of description text by testing which tag base class the type's parent
 * tag type extends, then fills that family's format string with simple or full type names and the
 * expression code from the parameters. A second block describes how a RuntimeException is handled.
 * The static `main` fills one sample format with fixed names and prints it before and after
 * `ClassJavadocCommentGenerator.splitLines`.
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
import com.bralatix.tools.codegen.java.ClassJavadocCommentGenerator;
import com.bralatix.tools.codegen.java.Import;

import java.util.Collection;
import java.util.List;
import java.util.Set;

final class StandardGetObjectOverrideTagFileGenerator extends CustomTagFileGenerator<StandardGetObjectOverrideTagType> {

	/**
	 * Takes five %s values in order: parent tag name, indefinite article, object type name,
	 * expression code, and the object type name again, as filled in the boolean-scope branch
	 * below.
	 */
	static final String COMMENT_FORMAT_BOOLEAN_SCOPE_TAG = "This {@link %s} attempts to retrieve %s {@link %s} by calling {@code %s}. If the result is not null, it becomes the current %s and the tag's true block is evaluated. Otherwise, the scope is not modified and the tag's else block, if any, is evaluated.";

	/**
	 * Takes five %s values: parent tag simple name, full object type name, full iterator type
	 * name, simple return type name, and the expression code.
	 */
	static final String COMMENT_FORMAT_LOOP_SET_TAG = "This {@link %s} iterates over the {@link %s} objects covered by the {@link %s} produced by the {@link %s} resulting from the expression {@code %s}.";

	static final String COMMENT_FORMAT_LOOP_ITERATOR_TAG = "This {@link %s} iterates over the {@link %s} objects covered by the {@link %s} resulting from the expression {@code %s}.";

	static final String COMMENT_FORMAT_DATE_TAG = "This {@link %s} evaluates to a formatted date value based on the {@link %s} from the expression {@code %s}.";

	static final String COMMENT_FORMAT_HTML_ICON_IMAGE_TAG = "This {@link %s} generates an HTML IMG tag for the {@link Icon} resulting from the expression {@code %s}.";

	static final String COMMENT_FORMAT_HTML_OG_IMAGE_METADATA_MARKUP_TAG = "This {@link %s} generates HTML markup for the {@link OpenGraphHtmlImageMetadata Open Graph metadata} resulting from the expression {@code %s}.";

	/**
	 * The single %s is the iterator type's simple name, because in this case the expression yields
	 * the iterator directly.
	 */
	static final String COMMENT_FORMAT_LOOP_ITERATOR_EXCEPTION_HANDLNG = "If a RuntimeException is thrown while attempting to retrieve the %s (which usually means a required object was missing from the current scope), it is caught and logged as a warning, and the iteration will be empty, and the tag will therefore evaluate its loop.none (and loop.always) descendants.";

	/**
	 * The first %s is the object returned by the expression and the second is the iterator
	 * obtained from it; a failure at either step is described.
	 */
	static final String COMMENT_FORMAT_LOOP_SET_EXCEPTION_HANDLNG = "If a RuntimeException is thrown while attempting to retrieve the %s (which usually means a required object was missing from the current scope) or the %s, it is caught and logged as a warning, and the iteration will be empty, and the tag will therefore evaluate its loop.none (and loop.always) descendants.";

	static final String COMMENT_FORMAT_BOOLEAN_SCOPE_TAG_EXCEPTION_HANDLNG = "If a RuntimeException is thrown while attempting to retrieve the %s (which usually means a required object was missing from the current scope), it is caught and logged as a warning, and the else block, if any, is evaluated instead.";

	/**
	 * Merges the parent tag import with the signature's imports; as a set union, an import present
	 * in both appears once.
	 */
	static final Set<Import> baseImports(final Class<? extends Tag> parentTagType, final SimpleGetObjectMethodSignatureGenerator signature) {
		return Sets.union(ImmutableSet.of(Import.forClass(parentTagType)), signature.getImports());
	}

	private final class ClassJavadocCommentGeneratorImpl extends DefaultClassJavadocCommentGenerator {

		private ClassJavadocCommentGeneratorImpl(final TagFileGenerator.Parameters params) {
			super(params, null);
		}

		@Override
		final Collection<String> getDescriptionBlocks() {
			// The checks run in a fixed order and the first match wins, so a parent type extending
			// more than one of these bases gets the earlier description. A type matching none
			// falls through to the generic eval text.
			final Class<? extends Tag> parentTagType = type.getParentTagType();

			if (BooleanScopeTag.class.isAssignableFrom(parentTagType)) {
				return getBooleanScopeTagDescriptionBlocks();
			}

			if (LoopTag.class.isAssignableFrom(parentTagType)) {
				return getLoopTagDescriptionBlocks();
			}

			if (AbstractDateTag.class.isAssignableFrom(parentTagType)) {
				return getDateTagDescriptionBlocks();
			}

			if (AbstractHTMLIconImage.class.isAssignableFrom(parentTagType)) {
				return getHtmlIconImageTagDescriptionBlocks();
			}

			if (HTMLOpenGraphImageMetaMarkupTag.class.isAssignableFrom(parentTagType)) {
				return getHtmlOpenGraphImageMetadataMarkupTagDescriptionBlocks();
			}

			return getEvalTagDescriptionBlocks();
		}

		private final Collection<String> getBooleanScopeTagDescriptionBlocks() {
			final String objectTypeName = type.getAbstractMethodReturnType().getSimpleName();

			// `objectTypeName` fills both the article slot and the noun slots, so the article
			// agrees with the name; for example "Foo" yields text like "a {@link Foo}".
			return List.of(COMMENT_FORMAT_BOOLEAN_SCOPE_TAG.formatted(type.getParentTagType().getSimpleName(), ClassJavadocCommentGenerator.indefiniteArticle(objectTypeName), objectTypeName, params.getCode(), objectTypeName), COMMENT_FORMAT_BOOLEAN_SCOPE_TAG_EXCEPTION_HANDLNG.formatted(objectTypeName));
		}

		private final Collection<String> getLoopTagDescriptionBlocks() {
			// A return type that is itself a TractionIterator is described as iterated directly;
			// otherwise the return value is described as producing the iterator, and the longer
			// set format is used.
			if (TractionIterator.class.isAssignableFrom(type.getAbstractMethodReturnType())) {
				return List.of(COMMENT_FORMAT_LOOP_ITERATOR_TAG.formatted(type.getParentTagType().getSimpleName(), type.getObjectType().getName(), type.getIteratorType().getSimpleName(), params.getCode()), COMMENT_FORMAT_LOOP_ITERATOR_EXCEPTION_HANDLNG.formatted(type.getIteratorType().getSimpleName()));
			}

			return List.of(COMMENT_FORMAT_LOOP_SET_TAG.formatted(type.getParentTagType().getSimpleName(), type.getObjectType().getName(), type.getIteratorType().getName(), type.getAbstractMethodReturnType().getSimpleName(), params.getCode()), COMMENT_FORMAT_LOOP_SET_EXCEPTION_HANDLNG.formatted(type.getAbstractMethodReturnType().getSimpleName(), type.getIteratorType().getSimpleName()));
		}

		private final Collection<String> getDateTagDescriptionBlocks() {
			final String objectTypeName = type.getAbstractMethodReturnType().getSimpleName();

			// This failure text is shared with the icon, Open Graph and eval branches; the date
			// and eval branches fill it with the return type name, while the icon and Open Graph
			// branches use the object type name.
			return List.of(COMMENT_FORMAT_DATE_TAG.formatted(type.getParentTagType().getSimpleName(), objectTypeName, params.getCode()), "If a RuntimeException is thrown while attempting to retrieve the %s to print (which usually means a required object was missing from the current scope), it is caught and logged as a warning, and the tag evaluates to nothing.".formatted(objectTypeName));
		}

		private final Collection<String> getHtmlIconImageTagDescriptionBlocks() {
			return List.of(COMMENT_FORMAT_HTML_ICON_IMAGE_TAG.formatted(type.getParentTagType().getSimpleName(), params.getCode()), "If a RuntimeException is thrown while attempting to retrieve the %s to print (which usually means a required object was missing from the current scope), it is caught and logged as a warning, and the tag evaluates to nothing.".formatted(type.getObjectType().getSimpleName()));
		}

		private final Collection<String> getHtmlOpenGraphImageMetadataMarkupTagDescriptionBlocks() {
			return List.of(COMMENT_FORMAT_HTML_OG_IMAGE_METADATA_MARKUP_TAG.formatted(type.getParentTagType().getSimpleName(), params.getCode()), "If a RuntimeException is thrown while attempting to retrieve the %s to print (which usually means a required object was missing from the current scope), it is caught and logged as a warning, and the tag evaluates to nothing.".formatted(type.getObjectType().getSimpleName()));
		}

		private final Collection<String> getEvalTagDescriptionBlocks() {
			// The first sentence names only the expression code and `Tag`, not the parent tag
			// type, because this is the fallback for parents matching no specific base above.
			return List.of("This {@link Tag} evaluates to whatever is printed by calling {@code %s} (passing {@link PrintWriter} for the current SDL evaluation operation).".formatted(params.getCode()), "If a RuntimeException is thrown while attempting to retrieve the %s to print (which usually means a required object was missing from the current scope), it is caught and logged as a warning, and the tag evaluates to nothing.".formatted(type.getAbstractMethodReturnType().getSimpleName()));
		}
	}

	public static final void main(final String[] args) {
		// Uses fixed names ("FooTag", "Foo", "scope.getCurrentFoo()") so the formatting and line
		// splitting can be seen without a tag type.
		final String example = COMMENT_FORMAT_BOOLEAN_SCOPE_TAG.formatted("FooTag", ClassJavadocCommentGenerator.indefiniteArticle("Foo"), "Foo", "scope.getCurrentFoo()", "Foo");

		System.out.println("Splitting:");
		System.out.println(example);
		System.out.println(" -> ");
		ClassJavadocCommentGenerator.splitLines(example).forEach(System.out::println);
	}

	StandardGetObjectOverrideTagFileGenerator(final StandardGetObjectOverrideTagType type) {
		super(type);
	}

	@Override
	final ClassJavadocCommentGenerator getJavadocClassCommentGenerator(final TagFileGenerator.Parameters params) {
		// Creates a new comment generator for each call, so each one sees the expression code of
		// the parameters it was given.
		return new ClassJavadocCommentGeneratorImpl(params);
	}
}
