package com.bralatix.tools.codegen.java.sdl;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The standard tag file generator implementation for {@link StandardCustomEntriesTagType}s (tags extending {@link
 * Entries}). Tags whose load method throws checked exceptions get the entries loader override; all others use the
 * default body.
 *
 */
final class StandardCustomEntriesTagFileGenerator extends CustomTagFileGenerator<StandardCustomEntriesTagType> {

    /**
     * Description paragraph about the journal request passed to the load method.
     */
    static final String COMMENT_JOURNAL_REQUEST =
        "The {@link CJournalRequest} passed will be the one with both \"sticky\" and \"local\" modifications " +
        "created by the entries tag from its attributes, based upon the currently scoped request where the tag appears.";

    /**
     * The javadoc comment generator for generated entries tags.
     */
    private final class JavadocClassCommentGeneratorImpl extends DefaultJavadocClassCommentGenerator {

        /**
         * Constructs the javadoc comment generator for the given parameters.
         *
         * @param params the generator parameters
         */
        private JavadocClassCommentGeneratorImpl(final TagFileGenerator.Parameters params) {
            // A null second argument is passed to the default generator for every entries tag.
            super(params, null);
        }

        @Override
        final Collection<String> getDescriptionBlocks() {
            // At most three description paragraphs are produced, so the list is sized for that.
            List<String> blocks = new ArrayList<>(3);
            blocks.add(
                ("This {@link %s} iterates over the {@link %s} objects covered by the {@link %s} produced by the {@link " +
                "%s} resulting from the expression {@code %s}.").formatted("Entries entries tag", "com.bralatix.sdk.Entry", "com.bralatix.sdk.iter.EntryIterator", "EntrySet", params.getCode())
            );

            // The journal request paragraph is included only for tag types whose load method
            // receives CJournalRequest instances.
            if (StandardCustomEntriesTagFileGenerator.this.type.useEntriesJournalRequest()) {
                blocks.add(COMMENT_JOURNAL_REQUEST);
            }
            blocks.add(
                ("If a RuntimeException is thrown while attempting to retrieve the %s (which usually means a required " +
                "object was missing from the current scope) or the %s, it is caught and logged as a warning, and the " +
                "iteration will be empty, and the tag will therefore evaluate its loop.none (and loop.always) " +
                "descendants.").formatted("EntrySet", "EntryIterator")
            );
            return blocks;
        }
    }

    /**
     * Constructs a tag file generator for the given type.
     *
     * @param type the tag type for which to construct the generator
     */
    StandardCustomEntriesTagFileGenerator(final StandardCustomEntriesTagType type) {
        super(type);
    }

    @Override
    final JavadocClassCommentGenerator getJavadocClassCommentGenerator(final TagFileGenerator.Parameters params) {
        return new JavadocClassCommentGeneratorImpl(params);
    }

    @Override
    final void generateBody(final PrintWriter out, final TagFileGenerator.Parameters params) {
        // The decision depends only on the tag type's exceptions flag, so NORMAL_LOAD and
        // CUSTOM_LOAD take this branch while SIMPLE_GET and NORMAL_LOAD_NO_EXCEPTIONS use the
        // inherited body.
        if (this.type.hasLoadExceptions()) {
            // Load methods with checked exceptions get the entries loader override.
            TagFileGeneratorUtil.printApplyEntriesLoaderOverride(out, params, this.type.getSignature().getSignatureCode());
        }
        else {
            super.generateBody(out, params);
        }
    }
}
