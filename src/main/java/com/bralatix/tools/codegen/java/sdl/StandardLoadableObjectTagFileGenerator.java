/*
 * Generates the source of one loadable-object tag class from a StandardLoadableObjectTagType
 * constant, which the superclass keeps as type. The class body is a single loader override that
 * TagFileGeneratorUtil prints from the constant's signature code. The class Javadoc comes from an
 * inner generator whose two description paragraphs name the constant's parent tag and return type.
 */
package com.bralatix.tools.codegen.java.sdl;

import com.bralatix.tools.codegen.java.ClassJavadocCommentGenerator;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.List;

/**
 * @see StandardLoadableObjectTagType
 */
final class StandardLoadableObjectTagFileGenerator extends CustomTagFileGenerator<StandardLoadableObjectTagType> {

    StandardLoadableObjectTagFileGenerator(final StandardLoadableObjectTagType type) {
        super(type);
    }
    
    @Override
    final ClassJavadocCommentGenerator getJavadocClassCommentGenerator(final TagFileGenerator.Parameters params) {
        return new ClassJavadocCommentGeneratorImpl(params);
    }
    
    /**
     * Passes only the signature code; the constant built that signature from its parent tag and
     * return type, so changing either one changes the printed override.
     */
    @Override
    final void generateBody(final PrintWriter out, final TagFileGenerator.Parameters params) {
        TagFileGeneratorUtil.printApplyLoaderOverride(
            out,
            params,
            this.type.getSignature().getSignatureCode()
        );
    }
    
    /**
     * @see DefaultClassJavadocCommentGenerator
     */
    private final class ClassJavadocCommentGeneratorImpl extends DefaultClassJavadocCommentGenerator {
        
        private ClassJavadocCommentGeneratorImpl(
                TagFileGenerator.Parameters params
            ) {
            super(params, null);
        }
        
        /**
         * An inner, not static, class so it can read the enclosing generator's type. The first
         * block's placeholders are filled in order: the parent tag name, the article for the
         * return type name, that name, the code from params, and that name again; for ITEM the
         * names are AbstractItemTag and Item. The result comes from List.of and so cannot be
         * modified.
         */
        @Override
        final Collection<String> getDescriptionBlocks() {
            final String objectTypeName = StandardLoadableObjectTagFileGenerator.this
                .type.getAbstractMethodReturnType().getSimpleName();
            
            return List.of(
                (
                        "This {@link %s} attempts to retrieve %s {@link %s} by calling {@code %s}."
                        + " If the result is not null, it becomes the current %s and the tag's true"
                        + " block is evaluated. Otherwise, the scope is not modified and the tag's"
                        + " else block, if any, is evaluated."
                ).formatted(
                    StandardLoadableObjectTagFileGenerator.this.type.getParentTagType().getSimpleName(),
                    ClassJavadocCommentGenerator.indefiniteArticle(objectTypeName),
                    objectTypeName,
                    this.params.getCode(),
                    objectTypeName
                ),
                
                "If a RuntimeException is thrown while attempting to evaluate the"
                + " expression (which usually means a required object was missing from"
                + " the current scope), it is caught and logged as a warning, and the"
                + " else block, if any, is evaluated instead."
            );
        }
        
    }

}
