package com.bralatix.tools.codegen.java.sdl;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The tag file generator for {@link StandardCustomEntryTagType}s. Tags whose load method throws checked exceptions
 * get the entry loader override; all others use the default body.
 * 
 */
final class StandardCustomEntryTagFileGenerator extends CustomTagFileGenerator<StandardCustomEntryTagType> {

    /**
     * Description paragraph for entry tags that do not use a journal request.
     */
    static final String COMMENT_GET =
        "This tag attempts to retrieve an {@link Entry} by calling {@code %s}.";

    /**
     * Description paragraph for entry tags that use a journal request.
     */
    static final String COMMENT_NORMAL =
        "This {@link AbstractNormalEntryTag} tag attempts to load an {@link Entry} by calling {@code %s}.";

    /**
     * Exception handling paragraph for entry tags whose load method throws checked exceptions.
     */
    static final String COMMENT_EXCEPTION_HANDLNG =
        "If a RuntimeException is thrown while attempting to retrieve the Entry (which usually means a required " +
        "object was missing from the current scope), it is caught and logged as a warning, and no Entry will be put " +
        "into scope.";

    /**
     * The javadoc comment generator for our entry-loading tags.
     */
    private final class JavadocClassCommentGeneratorImpl extends DefaultJavadocClassCommentGenerator {

        /**
         * Constructs the generator for the given parameter object.
         *
         * @param params the tag file generator parameter object
         */
        private JavadocClassCommentGeneratorImpl(final TagFileGenerator.Parameters params) {
            // A null second argument is passed to the default generator for every entry tag.
            super(params, null);
        }

        @Override
        final Collection<String> getDescriptionBlocks() {
            List<String> blocks = new ArrayList<>(3);

            // Tags with a journal request get the load wording plus the shared journal request
            // paragraph, so up to three paragraphs are produced.
            if (StandardCustomEntryTagFileGenerator.this.type.useEntriesJournalRequest()) {
                blocks.add(String.format(COMMENT_NORMAL, params.getCode()));
                blocks.add(StandardCustomEntriesTagFileGenerator.COMMENT_JOURNAL_REQUEST);
            }
            else {
                blocks.add(String.format(COMMENT_GET, params.getCode()));
            }

            // The exception paragraph appears only for types with checked exceptions, matching the
            // loader override chosen in generateBody.
            if (StandardCustomEntryTagFileGenerator.this.type.hasLoadExceptions()) {
                blocks.add(StandardCustomEntryTagFileGenerator.COMMENT_EXCEPTION_HANDLNG);
            }

            return blocks;
        }
    }

    /**
     * Constructs a tag file generator for the given entry-loading tag type.
     *
     * @param type the tag type for which to construct the generator
     */
    StandardCustomEntryTagFileGenerator(final StandardCustomEntryTagType type) {
        super(type);
    }

    @Override
    final JavadocClassCommentGenerator getJavadocClassCommentGenerator(final TagFileGenerator.Parameters params) {
        return new JavadocClassCommentGeneratorImpl(params);
    }

    @Override
    final void generateBody(final PrintWriter out, final TagFileGenerator.Parameters params) {
        // NORMAL_LOAD and CUSTOM_LOAD take the entry loader override; the other two types use the
        // inherited body.
        if (this.type.hasLoadExceptions()) {
            // Load methods with checked exceptions get the entry loader override.
            TagFileGeneratorUtil.printApplyEntryLoaderOverride(out, params, this.type.getSignature().getSignatureCode());
        }
        else {
            super.generateBody(out, params);
        }
    }
}
