package com.bralatix.sdk.sdl;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Set;

/**
 * A compiled template. Most lookups take the SdlFactory, which builds tags and scopes, so the same
 * template can be evaluated through the factory in use.
 */
public interface CompiledTemplate {
    public String getTemplateName();

    /**
     * @return true if valid, false if an error occurred
     */
    public boolean isValid();

    public String getFatalError();

    public SDLException [] getWarnings();

    SdlFactory getSdlFactory();

    public Tag getRoot(SdlFactory factory);

    /**
     * Get the root-level block or root if it does not exist.
     */
    public Tag getRootBlock(SdlFactory factory);

    /**
     * Is there a root level block?
     */
    boolean hasRootBlock(SdlFactory factory);

    /**
     * Get the block inside the template or null if it does not exist.
     */
    public Tag getBlock(SdlFactory factory, String name);

    /**
     * Does a specific block exist within this template?
     */
    boolean hasBlock(SdlFactory factory, String name);

    public void eval(SdlFactory factory,
                     Context context,
                     PrintWriter out) throws IOException;


    public void eval(SdlFactory factory,
                     Context context,
                     TractionOutputStream out) throws IOException;

    /**
     * Adds the templates this one depends on to the given set, which the caller owns.
     */
    public void registerDependencies(Set<CompiledTemplate> dependencyList);

    String resolveImport(String name);
}
