package com.bralatix.tools.codegen.java.sdl;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Set;

/**
 * The standard {@link Entries} load tag types, ranging from the most flexible type (using {@link CJournalRequest},
 * checked exceptions) to the most restrictive (no {@link CJournalRequest}, no checked exceptions, no {@link Scope}
 * usage).
 *
 */
enum StandardCustomEntriesTagType implements CustomTagType {

    /**
     * The minimalist tag type for a method that returns an {@link EntrySet} but has no checked exceptions and no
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
     * The modifiers, return type and name of the generated entry set load method.
     */
    static final String BASE_METHOD_NAME_AND_MODIFIERS = "protected final EntrySet getEntrySet";

    /**
     * The throws clause for overrides that throw the declared exceptions.
     */
    static final String THROWS_CLAUSE_ENTRIES_LOADER = "throws AuthenticationException, JournalException";

    /**
     * The base method signature for normal loads (i.e. loads that use {@link CJournalRequest} instances), without a
     * throws clause.
     */
    static final String BASE_METHOD_SIGNATURE_ENTRY_SET_NORMAL = BASE_METHOD_NAME_AND_MODIFIERS + "(Scope scope, CJournalRequest stickyJreq, CJournalRequest localJreq)";

    /**
     * The method signature for normal loads with the exceptions {@link #THROWS_CLAUSE_ENTRIES_LOADER}.
     */
    static final String METHOD_SIGNATURE_ENTRY_SET_NORMAL = BASE_METHOD_SIGNATURE_ENTRY_SET_NORMAL + ' ' + THROWS_CLAUSE_ENTRIES_LOADER;

    /**
     * The base method signature for custom loads (i.e. loads that never use a {@link CJournalRequest} instance),
     * without a throws clause.
     */
    static final String BASE_METHOD_SIGNATURE_ENTRY_SET_CUSTOM = BASE_METHOD_NAME_AND_MODIFIERS + "(Scope scope)";

    /**
     * The method signature for custom loads with the exceptions {@link #THROWS_CLAUSE_ENTRIES_LOADER}.
     */
    static final String METHOD_SIGNATURE_ENTRY_SET_CUSTOM = BASE_METHOD_SIGNATURE_ENTRY_SET_CUSTOM + " " + THROWS_CLAUSE_ENTRIES_LOADER;

    /**
     * The method signature for retrieving an already compiled entry set.
     */
    static final String METHOD_SIGNATURE_ENTRY_SET_ALREADY_COMPILED = "protected final EntrySet getAlreadyCompiledEntrySet(Scope scope)";

    /**
     * Gets the appropriate type for code generation for the given load method of an {@link Entries} tag, or returns
     * {@code null} if the method is not able to be overridden normally (and correctly).
     *
     * @param method the abstract Entries tag {@link EntrySet}-loading method
     * @return the matching {@link StandardCustomEntriesTagType}, if the method is normal, or {@code null} if the
     * method's exceptions are not supported
     */
    static StandardCustomEntriesTagType get(final Method method) {
        // Unsupported exception sets are rejected first, before any parameter inspection, so such
        // methods never map to a type.
        final DocumentLoaderExceptionsMode mode = DocumentLoaderExceptionsMode.get(method);
        if (mode == DocumentLoaderExceptionsMode.UNSUPPORTED) {
            return null;
        }

        final Parameter[] params = method.getParameters();
        // A method with no parameters maps to SIMPLE_GET whatever its exceptions mode, so declared
        // checked exceptions there are not reflected in the chosen type.
        if (params.length == 0) {
            return SIMPLE_GET;
        }
        else if (CJournalRequest.class.isAssignableFrom(params[0].getType())) {
            if (mode == DocumentLoaderExceptionsMode.NONE) {
                return NORMAL_LOAD_NO_EXCEPTIONS;
            }
            return NORMAL_LOAD;
        }
        // Any other parameter list, including one without CJournalRequest and with no exceptions,
        // becomes CUSTOM_LOAD, which always declares checked exceptions.
        return CUSTOM_LOAD;
    }

    /**
     * The method signature object representing the appropriate overriding entries query load method for this type.
     *
     */
    private final MethodSignature signature = new MethodSignature() {

        @Override
        public final String getSignatureCode() {
            // The two flags select one of four signatures; with neither flag set the override is
            // the already compiled entry set getter instead of getEntrySet.
            if (StandardCustomEntriesTagType.this.useEntriesJournalRequest) {
                if (StandardCustomEntriesTagType.this.exceptions) {
                    return METHOD_SIGNATURE_ENTRY_SET_NORMAL;
                }
                return BASE_METHOD_SIGNATURE_ENTRY_SET_NORMAL;
            }
            if (StandardCustomEntriesTagType.this.exceptions) {
                return METHOD_SIGNATURE_ENTRY_SET_CUSTOM;
            }
            return METHOD_SIGNATURE_ENTRY_SET_ALREADY_COMPILED;
        }

        @Override
        public final Set<String> getImports() {
            // These imports must cover every type named in the chosen signature, so Scope is
            // always added and CJournalRequest and the exception types track the two flags.
            final ImmutableSet.Builder<String> builder = ImmutableSet.builder();

            builder.add(Entries.class.getName());
            builder.add(EntrySet.class.getName());
            builder.add(Scope.class.getName());
            if (StandardCustomEntriesTagType.this.useEntriesJournalRequest) {
                builder.add(CJournalRequest.class.getName());
            }
            if (StandardCustomEntriesTagType.this.exceptions) {
                builder.add(AuthenticationException.class.getName());
                builder.add(JournalException.class.getName());
            }
            return builder.build();
        }
    };

    private final boolean useEntriesJournalRequest;

    private final boolean exceptions;

    /**
     * The first flag selects the journal request signature and parent behaviour; the second
     * selects a throws clause and the loader override body.
     */
    StandardCustomEntriesTagType(final boolean useEntriesJournalRequest, final boolean exceptions) {
        this.useEntriesJournalRequest = useEntriesJournalRequest;
        this.exceptions = exceptions;
    }

    @Override
    public final Class<? extends Tag> getParentTagType() {
        return Entries.class;
    }

    @Override
    public final Class<?> getAbstractMethodReturnType() {
        return EntrySet.class;
    }

    @Override
    public final MethodSignature getSignature() {
        return this.signature;
    }

    @Override
    public final TagFileGenerator get() {
        return new StandardCustomEntriesTagFileGenerator(this);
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
     * Returns whether the standard load entry method signature that this type of tag will override will throw checked
     * exceptions.
     *
     * @return {@code true} iff the base method being overridden will throw checked exceptions
     */
    public final boolean hasLoadExceptions() {
        return this.exceptions;
    }
}
