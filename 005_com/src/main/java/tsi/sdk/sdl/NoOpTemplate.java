/*
 * Provides a CompiledTemplate that renders nothing and reports no failure: it has no file, blocks,
 * imports or warnings, and both eval methods write nothing. registerDependencies ignores its
 * argument, and the root is one empty PassThroughTag held by each instance.
 */
package tsi.sdk.sdl;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.SDLException;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.PassThroughTag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Set;

/**
 * A template that does nothing; its root is an empty PassThroughTag and it has no blocks.
 */
public final class NoOpTemplate
    implements
        CompiledTemplate
{
    /**
     * The same empty tag serves as both root and root block, and hasRootBlock reports true for it.
     */
    private final PassThroughTag noop = new PassThroughTag();
    private final SdlFactory sdl;

    public NoOpTemplate(SdlFactory sdl)
    {
        this.sdl = sdl;
    }

    @Override
    public SdlFactory getSdlFactory()
    {
        return sdl;
    }

    @Override
    public SDLException [] getWarnings()
    {
        // A new empty array on each call.
        return new SDLException [0];
    }

    @Override
    public String getTemplateName()
    {
        // The template name is this class's fully qualified name.
        return NoOpTemplate.class.getName();
    }

    @Override
    public final boolean isValid()
    {
        return true;
    }

    @Override
    public final String getFatalError()
    {
        return null;
    }

    @Override
    public Tag getRoot(SdlFactory factory)
    {
        return noop;
    }

    @Override
    public Tag getRootBlock(SdlFactory factory)
    {
        return getRoot(factory);
    }

    @Override
    public boolean hasRootBlock(SdlFactory factory)
    {
        return true;
    }

    @Override
    public Tag getBlock(SdlFactory factory,
                        String name)
    {
        // Every named lookup misses, including the empty name; only getRoot and getRootBlock
        // return a tag.
        return null;
    }

    @Override
    public boolean hasBlock(SdlFactory factory,
                            String name)
    {
        return false;
    }

    @Override
    public void eval(SdlFactory factory, Context context, PrintWriter out)
        throws IOException
    {
    }

    @Override
    public void eval(SdlFactory factory, Context context, TractionOutputStream out)
        throws IOException
    {
    }

    @Override
    public void registerDependencies(Set<CompiledTemplate> dependencies)
    {
    }

    @Override
    public String resolveImport(String importName)
    {
        return null;
    }
}
