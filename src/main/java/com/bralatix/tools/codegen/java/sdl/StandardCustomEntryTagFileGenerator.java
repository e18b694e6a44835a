/*
 * Generates the source of tags that fetch or load one Entry, choosing both the class Javadoc and
 * the body from the shared type given to the constructor. The Javadoc says either that the tag
 * loads an Entry, adding a journal request note, or that it only retrieves one, naming the code
 * from the parameters. When the type has load exceptions, the body is a loader override built from
 * the type's signature code and the Javadoc gains a note on caught exceptions. Otherwise the body
 * comes from the superclass.
 */
package com.bralatix.tools.codegen.java.sdl;

import com.bralatix.tools.codegen.java.ClassJavadocCommentGenerator;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A {@link CustomTagFileGenerator} implementation which produces tags that
 * retrieve or load a single entry and put it into scope.
 */
final class StandardCustomEntryTagFileGenerator
                        extends CustomTagFileGenerator<
                                                StandardCustomEntryTagType> {

    /**
     * The %s placeholder is filled with the parameters' code when the description blocks are
     * built.
     */
    static final String COMMENT_GET = "This tag"
            + " attempts to retrieve an {@link Entry} by calling"
            + " {@code %s}.";

    static final String COMMENT_NORMAL = "This {@link AbstractNormalEntryTag}"
            + " tag attempts to load an {@link Entry} by calling"
            + " {@code %s}.";

    static final String COMMENT_EXCEPTION_HANDLNG = "If a RuntimeException is"
            + " thrown while attempting to retrieve the Entry (which usually"
            + " means a required object was missing from the current scope),"
            + " it is caught and logged as a warning, and no Entry will be"
            + " put into scope.";

    private final class ClassJavadocCommentGeneratorImpl
                    extends DefaultClassJavadocCommentGenerator {

        private ClassJavadocCommentGeneratorImpl(
                final TagFileGenerator.Parameters params) {
            super(params, null);
        }

        @Override
        final Collection<String> getDescriptionBlocks() {
            // At most three blocks are added, a load block, the journal note and the exception
            // note, so the initial capacity always fits.
            List<String> blocks = new ArrayList<>(3);
            // Load types describe a load and add the shared journal request note; get types only
            // describe retrieval.
            if (type.useEntriesJournalRequest()) {
                blocks.add(COMMENT_NORMAL.formatted(params.getCode()));
                blocks.add(
                        StandardCustomEntriesTagFileGenerator
                                .COMMENT_JOURNAL_REQUEST);
            }
            else {
                blocks.add(COMMENT_GET.formatted(params.getCode()));
            }
            // The exception note is added only for types with load exceptions, the same flag that
            // picks the loader override body.
            if (type.hasLoadExceptions()) {
                blocks.add(COMMENT_EXCEPTION_HANDLNG);
            }
            return blocks;
        }
    }

    StandardCustomEntryTagFileGenerator(
            final StandardCustomEntryTagType type) {
        super(type);
    }

    @Override
    final ClassJavadocCommentGenerator getJavadocClassCommentGenerator(
            final TagFileGenerator.Parameters params) {
        // A new generator is created on each call, bound to the given parameters.
        return new ClassJavadocCommentGeneratorImpl(params);
    }

    @Override
    final void generateBody(
            final PrintWriter out,
            final TagFileGenerator.Parameters params) {
        if (type.hasLoadExceptions()) {
            // The override is built from the type's signature code, not from the parameters' code
            // that the Javadoc quotes.
            TagFileGeneratorUtil.printApplyEntryLoaderOverride(out, params,
                    type.getSignature().getSignatureCode());
        }
        else {
            super.generateBody(out, params);
        }
    }
}
