/*
 * Acts as a template that produces no output: its root and root block are one shared empty
 * PassThroughTag, it defines no blocks or imports, and it is always valid with no warnings. Block
 * and super-block includes do not return null. They return cacheable includes of an error-text
 * template built by the factory, carrying a not-found error that says why. Both eval overloads
 * write nothing.
 */
package tsi.sdk.sdl;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Include;
import com.bralatix.sdk.sdl.SDLException;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.SdlReferenceNotFoundException;
import com.bralatix.sdk.sdl.SimpleStaticInclude;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.PassThroughTag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

public final class NoOpTemplate implements CompiledTemplate
{

	private final PassThroughTag	noop	= new PassThroughTag();

	private final SdlFactory		sdl;

	public NoOpTemplate(final SdlFactory sdl)
	{
		this.sdl = sdl;
	}

	@Override
	public SdlFactory getSdlFactory()
	{
		return sdl;
	}

	@Override
	public List<SDLException> getWarnings()
	{
		return ImmutableList.of();
	}

	@Override
	public final String getTemplateName()
	{
		return "";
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
	public final Tag getRoot()
	{
		return noop;
	}

	/**
	 * Reports a root block even though every named block lookup fails, so callers asking for the
	 * root get the empty tag.
	 */
	@Override
	public final boolean hasRootBlock()
	{
		return true;
	}

	@Override
	public final Tag getRootBlock()
	{
		return getRoot();
	}

	@Override
	public final Include getRootBlockInclude()
	{
		return SimpleStaticInclude.createCacheableInstance(noop);
	}

	@Override
	public final boolean hasBlock(final String name)
	{
		return false;
	}

	@Override
	public final Tag getBlock(final String name)
	{
		return null;
	}

	/**
	 * Always fails, matching hasBlock: the error text is rendered in place of content and the
	 * include reports the error.
	 */
	@Override
	public final Include getBlockInclude(final String blockName)
	{
		final SdlReferenceNotFoundException error = SdlReferenceNotFoundException.createInstanceForIncludeFailure("No-op template has no blocks.");
		return SimpleStaticInclude.createCacheableInstance(getSdlFactory().createErrorTextTemplate(error), error);
	}

	@Override
	public final Tag getSuperBlock(final String blockName)
	{
		return null;
	}

	/**
	 * Fails in the same way, since this template has no parent to take a super block from.
	 */
	@Override
	public final Include getSuperBlockInclude(final String blockName)
	{
		final SdlReferenceNotFoundException error = SdlReferenceNotFoundException.createInstanceForIncludeFailure("No-op template has no inheritance structure.");
		return SimpleStaticInclude.createCacheableInstance(getSdlFactory().createErrorTextTemplate(error), error);
	}

	@Override
	public final void eval(final Context context, final PrintWriter out) throws IOException
	{
	}

	@Override
	public final void eval(final Context context, final TractionOutputStream out) throws IOException
	{
	}

	@Override
	public final String resolveImport(final String importName)
	{
		return null;
	}
}
