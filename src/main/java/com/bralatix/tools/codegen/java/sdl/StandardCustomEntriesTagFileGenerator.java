/*
 * Generates subclasses of the Entries tag for one StandardCustomEntriesTagType variant. The class
 * Javadoc always describes the iteration over the expression's result and always ends with the
 * exception-handling note. Between them it adds the journal-request paragraph only when the
 * variant's method takes journal requests. The body depends on the variant's hasLoadExceptions
 * flag. When it is set, the generator prints an applyEntriesLoader override built from the
 * variant's signature text. Otherwise it defers to the superclass body.
 */
package com.bralatix.tools.codegen.java.sdl;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.tools.codegen.java.ClassJavadocCommentGenerator;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A {@link CustomTagFileGenerator} implementation which produces subclasses
 * of the {@link Entries} tag.
 */
final class StandardCustomEntriesTagFileGenerator
                        extends CustomTagFileGenerator<
                                                StandardCustomEntriesTagType> {

    /**
     * Included only for variants whose method receives sticky and local journal requests, which
     * are NORMAL_LOAD and NORMAL_LOAD_NO_EXCEPTIONS.
     */
    static final String COMMENT_JOURNAL_REQUEST = "The {@link CJournalRequest}"
            + " passed will be the one with both \"sticky\" and \"local\""
            + " modifications created by the entries tag from its attributes,"
            + " based upon the currently scoped request where the tag"
            + " appears.";


    private final class ClassJavadocCommentGeneratorImpl
                    extends DefaultClassJavadocCommentGenerator {

        private ClassJavadocCommentGeneratorImpl(
                final TagFileGenerator.Parameters params) {
            super(params, null);
        }

        @Override
        final Collection<String> getDescriptionBlocks() {
            // Capacity 3 matches the largest number of blocks this method can add.
            List<String> blocks = new ArrayList<>(3);
            // The arguments fill the five %s slots in order: the tag description, the Entry and
            // EntryIterator class names, the EntrySet simple name, and the tag's expression code.
            blocks.add(("This {@link %s} iterates over the {@link %s} objects"
                    + " covered by the {@link %s} produced by the {@link %s}"
                    + " resulting from the expression {@code %s}.")
                    .formatted(
                        Entries.class.getSimpleName() + " entries tag",
                        Entry.class.getName(),
                        EntryIterator.class.getName(),
                        EntrySet.class.getSimpleName(),
                        params.getCode()));
            if (type.useEntriesJournalRequest()) {
                blocks.add(COMMENT_JOURNAL_REQUEST);
            }
            // Names both the EntrySet and the EntryIterator as places where a RuntimeException may
            // occur.
            blocks.add(("If a RuntimeException is thrown while attempting to"
                            + " retrieve the %s (which usually means a"
                            + " required object was missing from the current"
                            + " scope) or the %s, it is caught and logged as"
                            + " a warning, and the iteration will be empty,"
                            + " and the tag will therefore evaluate its"
                            + " loop.none (and loop.always) descendants.")
                            .formatted(
                                    EntrySet.class.getSimpleName(),
                                    EntryIterator.class.getSimpleName()));
            return blocks;
        }
    }

    StandardCustomEntriesTagFileGenerator(
            final StandardCustomEntriesTagType type) {
        super(type);
    }

    @Override
    final ClassJavadocCommentGenerator getJavadocClassCommentGenerator(
            final TagFileGenerator.Parameters params) {
        return new ClassJavadocCommentGeneratorImpl(params);
    }

    /**
     * hasLoadExceptions is true for NORMAL_LOAD and CUSTOM_LOAD, so only those two variants get
     * the loader override, which uses their throwing signature.
     */
    @Override
    final void generateBody(
            final PrintWriter out,
            final TagFileGenerator.Parameters params) {
        if (type.hasLoadExceptions()) {
            TagFileGeneratorUtil.printApplyEntriesLoaderOverride(out, params,
                    type.getSignature().getSignatureCode());
        }
        else {
            super.generateBody(out, params);
        }
    }
}
