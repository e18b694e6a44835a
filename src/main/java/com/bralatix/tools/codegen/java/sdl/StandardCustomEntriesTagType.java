/*
 * Lists four variants of a custom Entries tag subclass. Each variant is a pair of flags: whether
 * the overridden EntrySet method takes sticky and local CJournalRequest parameters, and whether it
 * declares AuthenticationException and JournalException. get(Method) sorts an existing method into
 * a variant. Each constant carries its own signature generator, whose text and imports follow from
 * its two flags. get() creates the matching StandardCustomEntriesTagFileGenerator.
 */
package com.bralatix.tools.codegen.java.sdl;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.tools.codegen.java.Import;
import com.bralatix.tools.codegen.java.MethodSignatureGenerator;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Set;

/**
 * An enum of all standard variations of {@link Entries} tag type.
 * <p>
 */
enum StandardCustomEntriesTagType implements CustomTagType {

    /**
     * With neither flag set, the signature is getAlreadyCompiledEntrySet(Scope scope), with no
     * throws clause.
     */
    SIMPLE_GET (false, false),

    NORMAL_LOAD (true, true),

    NORMAL_LOAD_NO_EXCEPTIONS (true, false),

    CUSTOM_LOAD (false, true);

    /**
     * The signature constants are composed from this prefix. For example,
     * METHOD_SIGNATURE_ENTRY_SET_NORMAL is "protected final EntrySet getEntrySet(Scope scope,
     * CJournalRequest stickyJreq, CJournalRequest localJreq) throws AuthenticationException,
     * JournalException".
     */
    static final String BASE_METHOD_NAME_AND_MODIFIERS =
            "protected final EntrySet getEntrySet";

    static final String THROWS_CLAUSE_ENTRIES_LOADER =
            "throws "
            + AuthenticationException.class.getSimpleName()
            + ", "
            + JournalException.class.getSimpleName();

    static final String BASE_METHOD_SIGNATURE_ENTRY_SET_NORMAL =
            BASE_METHOD_NAME_AND_MODIFIERS
            + "(Scope scope, CJournalRequest stickyJreq, CJournalRequest"
            + " localJreq)";

    static final String METHOD_SIGNATURE_ENTRY_SET_NORMAL =
            BASE_METHOD_SIGNATURE_ENTRY_SET_NORMAL
                + " " + THROWS_CLAUSE_ENTRIES_LOADER;

    static final String BASE_METHOD_SIGNATURE_ENTRY_SET_CUSTOM =
            BASE_METHOD_NAME_AND_MODIFIERS + "(Scope scope)";

    static final String METHOD_SIGNATURE_ENTRY_SET_CUSTOM =
            BASE_METHOD_SIGNATURE_ENTRY_SET_CUSTOM
                + " " + THROWS_CLAUSE_ENTRIES_LOADER;

    static final String METHOD_SIGNATURE_ENTRY_SET_ALREADY_COMPILED =
            "protected final EntrySet getAlreadyCompiledEntrySet(Scope scope)";

    /**
     * Returns null for UNSUPPORTED and SIMPLE_GET for a method with no parameters. If the first
     * parameter is a CJournalRequest or a subtype of it, it returns NORMAL_LOAD_NO_EXCEPTIONS when
     * the mode is NONE and NORMAL_LOAD otherwise. Any other first parameter gives CUSTOM_LOAD. The
     * support mode affects only the CJournalRequest branch.
     */
    static final StandardCustomEntriesTagType get(
            final Method method) {
        DocumentLoaderExceptionsSupportStatus mode =
                DocumentLoaderExceptionsSupportStatus.get(method);
        if (mode == DocumentLoaderExceptionsSupportStatus.UNSUPPORTED) {
            return null;
        }
        Parameter[] params = method.getParameters();
        if (params.length == 0) {
            return SIMPLE_GET;
        }
        else if (CJournalRequest.class
                .isAssignableFrom(params[0].getType())) {
            if (mode == DocumentLoaderExceptionsSupportStatus.NONE) {
                return NORMAL_LOAD_NO_EXCEPTIONS;
            }
            else {
                return NORMAL_LOAD;
            }
        }
        else {
            return CUSTOM_LOAD;
        }
    }

    /**
     * When true, the signature takes two journal requests and the generated Javadoc includes
     * COMMENT_JOURNAL_REQUEST.
     */
    private final boolean useEntriesJournalRequest;

    /**
     * When true, the signature declares the two loader exceptions and the file generator emits the
     * loader override.
     */
    private final boolean exceptions;

    StandardCustomEntriesTagType(
            final boolean useEntriesJournalRequest,
            final boolean exceptions) {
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
    public final MethodSignatureGenerator getSignature() {
        return signature;
    }

    @Override
    public final TagFileGenerator get() {
        return new StandardCustomEntriesTagFileGenerator(this);
    }

    public final boolean useEntriesJournalRequest() {
        return useEntriesJournalRequest;
    }

    public final boolean hasLoadExceptions() {
        return exceptions;
    }

    /**
     * The anonymous generator reads the two flags at call time, so it always matches the constant
     * it belongs to. Its imports follow the signature text: Scope is always imported,
     * CJournalRequest only when requests are passed, and the two exceptions only when they are
     * declared. Each getImports call builds a fresh set.
     */
    private final MethodSignatureGenerator signature =
            new MethodSignatureGenerator() {

        @Override
        public final String getSignatureCode() {
            // The two flags map to four signatures: both set gives the normal signature with
            // throws, requests only gives the normal base, exceptions only gives the custom
            // signature with throws, and neither gives the already-compiled signature.
            if (useEntriesJournalRequest) {
                if (exceptions) {
                    return StandardCustomEntriesTagType
                            .METHOD_SIGNATURE_ENTRY_SET_NORMAL;
                }
                else {
                    return StandardCustomEntriesTagType
                            .BASE_METHOD_SIGNATURE_ENTRY_SET_NORMAL;
                }
            }
            else {
                if (exceptions) {
                    return StandardCustomEntriesTagType
                            .METHOD_SIGNATURE_ENTRY_SET_CUSTOM;
                }
                else {
                    return StandardCustomEntriesTagType
                            .METHOD_SIGNATURE_ENTRY_SET_ALREADY_COMPILED;
                }
            }
        }

        @Override
        public final Set<Import> getImports() {
            ImmutableSet.Builder<Import> builder = ImmutableSet.builder();
            builder.add(Import.forClass(Entries.class));
            builder.add(Import.forClass(EntrySet.class));
            builder.add(Import.forClass(Scope.class));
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
}
