package com.bralatix.sdk.sdl;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

/**
 * A compilation of an SDL template into a Tag tree.
 */
public interface CompiledTemplate {
    /**
     * Gets the name of the template
     *
     * @return the non-null, non-blank name of the template
     */
    public String getTemplateName();

    /**
     * Indicates if this instance is a valid Tag object that can be used for
     * evaluation.
     */
    public boolean isValid();

    /**
     * Gets a fatal compilation error if one occured during compilation.
     *
     * @return the fault or null if there was no fault.
     */
    public String getFatalError();

    /**
     * Gets the warnings from the compilation attempt. If there are no fatal errors
     * ({@link #getFatalError()} is null), then there is a valid and immutable tag
     * tree that can be generated.
     *
     * If there was a fatal error, then the {@link #getRoot()} will be an error
     * tag.
     *
     * @return the immutable list, possible empty.
     *
     * @see #getRoot()
     */
    public List<SDLException> getWarnings();

    /**
     * Gets the SDL factory that created this compilation object.
     *
     * @return the non-null factory.
     */
    public SdlFactory getSdlFactory();

    /**
     * Gets the root tag used with this template. There is always a root tag. It
     * may be an error tag. The {@link #isValid()} method can be used
     * to determine this.
     *
     * @return the constructor-less, non-compilation requiring tag tree.
     */
    public Tag getRoot();

    /**
     * True if this template has a root block tag.
     *
     * @return true or false
     */
    public default boolean hasRootBlock() {
        Tag block = getRootBlock();

        // A block that exists but contains error text is treated as absent, so callers do not try
        // to render a failed compile.
        if (block == null || SdlUtil.hasErrorTextDescendant(block)) {
            return false;
        }

        return true;
    }

    /**
     * Gets the possible null root block object (block definition with an empty
     * blank name).
     *
     * @return the root block or null if no root block present.
     */
    public default Tag getRootBlock() {
        // The root block is the block whose name is the empty string.
        return getBlock("");
    }

    /**
     * The possible null inclusion for the root block.
     */
    public Include getRootBlockInclude();

    /**
     * True if the named block is present in the template in the proper form.
     *
     * @param name the block name
     *
     * @return true or false
     */
    public default boolean hasBlock(String name) {
        Tag block = getBlock(name);

        // This uses the same rule as hasRootBlock: a block containing error text does not count as
        // present.
        if (block == null || SdlUtil.hasErrorTextDescendant(block)) {
            return false;
        }

        return true;
    }

    /**
     * Gets the possible null named root block object.
     *
     * @param name the name of the template block.
     *
     * @return the root block or null if no root block present.
     */
    public Tag getBlock(String name);

    /**
     * Gets the possible null included block.
     *
     * @param name the template name to use.
     *
     * @return the object or null.
     */
    public Include getBlockInclude(String name);

    /**
     * Gets the possible null parent content block.
     *
     * @return the parent content block or null if no parent.
     *
     * @see Block
     * @see Super
     */
    public Tag getSuperBlock(String name);

    /**
     * Gets the possible null parent content block include.
     *
     * @param name the parent request name.
     *
     * @return the parent or null
     *
     * @see Block
     * @see Super
     */
    public Include getSuperBlockInclude(String name);

    /**
     * Evaluates the root block of this template. Use
     * {@link Tag#eval(Scope, PrintWriter)} if you need to evaluate a
     * root node.
     *
     * @param context the context to use.
     * @param out the output to use.
     *
     * @throws IOException if a serious error occurs.
     *
     * @see #isValid()
     */
    public default void eval(Context context, PrintWriter out) throws IOException {
        // getRootBlock may return null; callers should check isValid or hasRootBlock first, or
        // root.eval will fail.
        Tag root = getRootBlock();
        Scope scope = getSdlFactory().createGlobalScope(this, context, root);

        root.eval(scope, out);
    }

    /**
     * Evaluates the root block of this template. Use
     * {@link Tag#eval(Scope, PrintWriter)} if you need to evaluate a
     * root node.
     *
     * @param context the context to use.
     * @param out the output to use.
     *
     * @throws IOException if a serious error occurs.
     *
     * @see #isValid()
     */
    public default void eval(Context context, TractionOutputStream out) throws IOException {
        Tag root = getRootBlock();
        Scope scope = getSdlFactory().createGlobalScope(this, context, root);

        root.eval(scope, out);
    }

    /**
     * Resolves a namespace to a filename that can be used for imports.
     *
     * @param namespace the namespace to lookup
     *
     * @return
     *         the file associated with the namespace
     */
    public String resolveImport(String namespace);
}
