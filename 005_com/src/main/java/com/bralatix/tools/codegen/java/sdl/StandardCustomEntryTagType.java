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

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Set;

/**
 * The standard {@link Entry} load tag types, ranging from the most flexible type (using {@link CJournalRequest},
 * checked exceptions) to the most restrictive (no {@link CJournalRequest}, no checked exceptions, no {@link Scope}
 * usage).
 *
 */
enum StandardCustomEntryTagType implements CustomTagType {

    /**
     * The minimalist tag type for a method that returns an {@link Entry} but has no checked exceptions and no
     * parameters.
     *
     */
    SIMPLE_GET(false, false),

    /**
     * The tag type for a load method taking {@link CJournalRequest}s that declares checked exceptions.
     *
     */
    NORMAL_LOAD(true, true),

    /**
     * The {@link #NORMAL_LOAD} but without exceptions.
     *
     */
    NORMAL_LOAD_NO_EXCEPTIONS(true, false),

    /**
     * The tag type for a load method that takes a scope but no {@link CJournalRequest}, and declares checked
     * exceptions.
     *
     */
    CUSTOM_LOAD(false, true);

    /**
     * The modifiers, return type and name of the generated single entry load method.
     */
    static final String BASE_METHOD_NAME_AND_MODIFIERS = "protected final Entry getSingleEntry";

    /**
     * The base method signature for custom loads, without a throws clause.
     */
    static final String BASE_METHOD_SIGNATURE_SINGLE_ENTRY_CUSTOM = BASE_METHOD_NAME_AND_MODIFIERS + "(Scope scope)";

    /**
     * The base method signature for normal loads using {@link CJournalRequest}s, without a throws clause.
     */
    static final String BASE_METHOD_SIGNATURE_SINGLE_ENTRY_NORMAL = BASE_METHOD_NAME_AND_MODIFIERS + "(Scope scope, CJournalRequest stickyJreq, CJournalRequest localJreq)";

    /**
     * The method signature for normal loads with the loader throws clause.
     */
    static final String METHOD_SIGNATURE_SINGLE_ENTRY_NORMAL = BASE_METHOD_SIGNATURE_SINGLE_ENTRY_NORMAL + ' ' + StandardCustomEntriesTagType.THROWS_CLAUSE_ENTRIES_LOADER;

    /**
     * The method signature for custom loads with the loader throws clause.
     */
    static final String METHOD_SIGNATURE_SINGLE_ENTRY_CUSTOM = BASE_METHOD_SIGNATURE_SINGLE_ENTRY_CUSTOM + ' ' + StandardCustomEntriesTagType.THROWS_CLAUSE_ENTRIES_LOADER;

    /**
     * Gets the appropriate type for code generation for the given load method of an {@link Entry} tag, or returns
     * {@code null} if the method is not able to be overridden normally (and correctly).
     *
     * @param method the abstract Entry tag {@link Entry}-loading method
     * @return the matching {@link StandardCustomEntryTagType}, if the method is normal, or {@code null} if the
     * method's exceptions are not supported
     */
    static final StandardCustomEntryTagType get(final Method method) {
        // Unsupported exception sets return null before the parameters are examined.
        final DocumentLoaderExceptionsMode mode = DocumentLoaderExceptionsMode.get(method);
        if (mode == DocumentLoaderExceptionsMode.UNSUPPORTED) {
            return null;
        }

        final Parameter[] params = method.getParameters();
        if (params.length == 0) {
            return StandardCustomEntryTagType.SIMPLE_GET;
        }
        else if (CJournalRequest.class.isAssignableFrom(params[0].getType())) {
            if (mode == DocumentLoaderExceptionsMode.NONE) {
                return StandardCustomEntryTagType.NORMAL_LOAD_NO_EXCEPTIONS;
            }
            return StandardCustomEntryTagType.NORMAL_LOAD;
        }
        return StandardCustomEntryTagType.CUSTOM_LOAD;
    }

    /**
     * The method signature of the appropriate overridden "single-object-producing" method for this tag type.
     *
     */
    private final MethodSignature signature = new MethodSignature() {

        @Override
        public final String getSignatureCode() {
            // Unlike the entries variant, the case with neither flag set still produces
            // getSingleEntry(Scope scope) without a throws clause.
            if (StandardCustomEntryTagType.this.useEntriesJournalRequest) {
                if (StandardCustomEntryTagType.this.exceptions) {
                    return METHOD_SIGNATURE_SINGLE_ENTRY_NORMAL;
                }
                return BASE_METHOD_SIGNATURE_SINGLE_ENTRY_NORMAL;
            }
            if (StandardCustomEntryTagType.this.exceptions) {
                return METHOD_SIGNATURE_SINGLE_ENTRY_CUSTOM;
            }
            return BASE_METHOD_SIGNATURE_SINGLE_ENTRY_CUSTOM;
        }

        @Override
        public final Set<String> getImports() {
            final ImmutableSet.Builder<String> builder = ImmutableSet.builder();

            // The parent tag import follows getParentTagType, so it switches between the normal
            // and the custom entry tag base with the journal request flag.
            builder.add(StandardCustomEntryTagType.this.getParentTagType().getName());
            builder.add(Entry.class.getName());
            builder.add(Scope.class.getName());
            if (StandardCustomEntryTagType.this.useEntriesJournalRequest) {
                builder.add(CJournalRequest.class.getName());
            }
            if (StandardCustomEntryTagType.this.exceptions) {
                builder.add(AuthenticationException.class.getName());
                builder.add(JournalException.class.getName());
            }
            return builder.build();
        }
    };

    private final boolean useEntriesJournalRequest;

    private final boolean exceptions;

    StandardCustomEntryTagType(final boolean useEntriesJournalRequest, final boolean exceptions) {
        this.useEntriesJournalRequest = useEntriesJournalRequest;
        this.exceptions = exceptions;
    }

    @Override
    public final Class<? extends Tag> getParentTagType() {
        // The parent tag class depends only on the journal request flag: NORMAL_LOAD types extend
        // AbstractNormalEntryTag, and SIMPLE_GET and CUSTOM_LOAD extend AbstractCustomEntryTag.
        if (this.useEntriesJournalRequest) {
            return AbstractNormalEntryTag.class;
        }
        return AbstractCustomEntryTag.class;
    }

    @Override
    public final Class<?> getAbstractMethodReturnType() {
        return Entry.class;
    }

    @Override
    public final MethodSignature getSignature() {
        return this.signature;
    }

    @Override
    public final TagFileGenerator get() {
        return new StandardCustomEntryTagFileGenerator(this);
    }

    /**
     * Returns whether the generated tag class will need to import {@link CJournalRequest}.
     *
     * @return {@code true} iff the generated tag class must account for (potential) usage of {@link CJournalRequest}s
     */
    public final boolean useEntriesJournalRequest() {
        return this.useEntriesJournalRequest;
    }

    /**
     * Returns whether the signature for the entry load method that this type of tag will override will throw checked
     * exceptions.
     *
     * @return {@code true} iff the base method being overridden will throw checked exceptions
     */
    public final boolean hasLoadExceptions() {
        return this.exceptions;
    }
}
