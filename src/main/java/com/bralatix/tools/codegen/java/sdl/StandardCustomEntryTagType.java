package com.bralatix.tools.codegen.java.sdl;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.query.tag.AbstractCustomEntryTag;
import com.bralatix.sdk.query.tag.AbstractNormalEntryTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.tools.codegen.java.Import;
import com.bralatix.tools.codegen.java.MethodSignatureGenerator;

import java.lang.reflect.Method;
import java.util.Set;

/**
 * A selection of "standard" custom entry tag abstract classes to generate implementations of.
 */
enum StandardCustomEntryTagType implements CustomTagType {
	/**
	 * <p>
	 * Corresponds to {@link AbstractCustomEntryTag} with an implementation of {@link AbstractEntryTag#getSingleEntry(Scope)}
	 * using the following signature:
	 * </p>
	 *
	 * <blockquote><code>
	 * protected final {@link Entry} getSingleEntry({@link Scope} scope)
	 * </code></blockquote>
	 */
	SIMPLE_GET(false, false),

	/**
	 * <p>
	 * Corresponds to {@link AbstractNormalEntryTag} with an implementation of {@link AbstractEntryTag#getSingleEntry(Scope)}
	 * using the following signature:
	 * </p>
	 *
	 * <blockquote><code>
	 * protected final {@link Entry} getSingleEntry({@link Scope} scope, {@link CJournalRequest} stickyJreq, {@link CJournalRequest} localJreq) throws {@link AuthenticationException}, {@link JournalException}
	 * </code></blockquote>
	 */
	NORMAL_LOAD(true, true),

	/**
	 * <p>
	 * Corresponds to {@link AbstractNormalEntryTag} with an implementation of {@link AbstractEntryTag#getSingleEntry(Scope)}
	 * using the following signature:
	 * </p>
	 *
	 * <blockquote><code>
	 * protected final {@link Entry} getSingleEntry({@link Scope} scope, {@link CJournalRequest} stickyJreq, {@link CJournalRequest} localJreq)
	 * </code></blockquote>
	 */
	NORMAL_LOAD_NO_EXCEPTIONS(true, false),

	/**
	 * <p>
	 * Corresponds to {@link AbstractCustomEntryTag} with an implementation of {@link AbstractEntryTag#getSingleEntry(Scope)}
	 * using the following signature:
	 * </p>
	 *
	 * <blockquote><code>
	 * protected final {@link Entry} getSingleEntry(Scope scope) throws {@link AuthenticationException}, {@link JournalException}
	 * </code></blockquote>
	 */
	CUSTOM_LOAD(false, true),
	;

	/**
	 * The signature constants are built by concatenation, so editing this prefix changes all four
	 * generated signatures at once.
	 */
	static final String BASE_METHOD_NAME_AND_MODIFIERS = "protected final Entry getSingleEntry";
	static final String BASE_METHOD_SIGNATURE_SINGLE_ENTRY_CUSTOM = BASE_METHOD_NAME_AND_MODIFIERS + "(Scope scope)";
	static final String BASE_METHOD_SIGNATURE_SINGLE_ENTRY_NORMAL = BASE_METHOD_NAME_AND_MODIFIERS + "(Scope scope, CJournalRequest stickyJreq, CJournalRequest localJreq)";
	/**
	 * The exception names come from getSimpleName, so the generated file compiles only because
	 * getImports adds both classes whenever exceptions is true.
	 */
	static final String METHOD_SIGNATURE_SINGLE_ENTRY_NORMAL = BASE_METHOD_SIGNATURE_SINGLE_ENTRY_NORMAL + " throws " + AuthenticationException.class.getSimpleName() + ", " + JournalException.class.getSimpleName();
	static final String METHOD_SIGNATURE_SINGLE_ENTRY_CUSTOM = BASE_METHOD_SIGNATURE_SINGLE_ENTRY_CUSTOM + " throws " + AuthenticationException.class.getSimpleName() + ", " + JournalException.class.getSimpleName();

	/**
	 * Determines the appropriate {@link StandardCustomEntryTagType} to implement for the given tag method.
	 *
	 * @param method The tag method to be implemented by the SDL tag.
	 *
	 * @return The appropriate {@link StandardCustomEntryTagType} or {@code null} if the method signature is unsuitable
	 * or not supported by any of the standard implementations.
	 */
	static final StandardCustomEntryTagType get(final Method method) {
		// UNSUPPORTED means no entry type fits this method, so the caller receives null and must
		// not generate a standard tag for it.
		final DocumentLoaderExceptionsSupportStatus mode = DocumentLoaderExceptionsSupportStatus.get(method);

		if (mode == DocumentLoaderExceptionsSupportStatus.UNSUPPORTED) {
			return null;
		}

		final var params = method.getParameters();

		// A no-argument method always maps to SIMPLE_GET, even when it declares load exceptions,
		// because the exception mode is not consulted on this path.
		if (params.length == 0) {
			// (We ignore the exceptions here)
			return SIMPLE_GET;
		}

		// Only the first parameter is examined. Any CJournalRequest subtype counts, and the
		// parameters after it are not checked.
		if (CJournalRequest.class.isAssignableFrom(params[0].getType())) {
			// NONE is the only mode that drops the throws clause. Every other supported mode gets
			// NORMAL_LOAD.
			if (mode == DocumentLoaderExceptionsSupportStatus.NONE) {
				return NORMAL_LOAD_NO_EXCEPTIONS;
			}

			return NORMAL_LOAD;
		}

		// A first parameter that is not a journal request yields CUSTOM_LOAD, which always
		// declares the exceptions, whatever the mode.
		return CUSTOM_LOAD;
	}

	/**
	 * This single instance is shared per constant. It reads the enum fields only when called, so
	 * it is safe even though it is initialised before the constructor assigns them.
	 */
	private final MethodSignatureGenerator signature = new MethodSignatureGenerator() {

		@Override
		public final String getSignatureCode() {
			// The two flags select one of four strings. For example, NORMAL_LOAD (true, true)
			// yields the three-parameter signature with the throws clause.
			if (useEntriesJournalRequest) {
				if (exceptions) {
					return METHOD_SIGNATURE_SINGLE_ENTRY_NORMAL;
				}

				return BASE_METHOD_SIGNATURE_SINGLE_ENTRY_NORMAL;
			}

			if (exceptions) {
				return METHOD_SIGNATURE_SINGLE_ENTRY_CUSTOM;
			}

			return BASE_METHOD_SIGNATURE_SINGLE_ENTRY_CUSTOM;
		}

		@Override
		public final Set<Import> getImports() {
			final ImmutableSet.Builder<Import> builder = ImmutableSet.builder();
			// The parent tag import follows the same flag as the signature, so the generated class
			// extends a type that it imports.
			builder.add(Import.forClass(StandardCustomEntryTagType.this.getParentTagType()));
			builder.add(Import.forClass(Entry.class));
			builder.add(Import.forClass(Scope.class));

			// CJournalRequest is imported only when the signature names it, so no unused import is
			// emitted for the custom variants.
			if (useEntriesJournalRequest) {
				builder.add(Import.forClass(CJournalRequest.class));
			}

			if (exceptions) {
				builder.add(Import.forClass(AuthenticationException.class));
				builder.add(Import.forClass(JournalException.class));
			}

			return builder.build();
		}
	};

	private final boolean useEntriesJournalRequest, exceptions;

	StandardCustomEntryTagType(boolean useEntriesJournalRequest, boolean exceptions) {
		this.useEntriesJournalRequest = useEntriesJournalRequest;
		this.exceptions = exceptions;
	}

	@Override
	public final Class<? extends Tag> getParentTagType() {
		// The journal-request flag alone picks the base class. The exceptions flag never affects
		// it.
		if (useEntriesJournalRequest) {
			return AbstractNormalEntryTag.class;
		}

		return AbstractCustomEntryTag.class;
	}

	@Override
	public final Class<?> getAbstractMethodReturnType() {
		return Entry.class;
	}

	@Override
	public final MethodSignatureGenerator getSignature() {
		return signature;
	}

	@Override
	public final TagFileGenerator get() {
		return new StandardCustomEntryTagFileGenerator(this);
	}

	public final boolean useEntriesJournalRequest() {
		return useEntriesJournalRequest;
	}

	public final boolean hasLoadExceptions() {
		return exceptions;
	}
}
