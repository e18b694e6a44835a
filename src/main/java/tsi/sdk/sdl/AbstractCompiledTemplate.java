/*
 * Base for compiled SDL templates linked into an inheritance chain through the parent field, with
 * compilation done lazily by the factory's compilation service. Each accessor calls
 * getOrCompileResult, which hands this template's compilation request to ensureCompiled and then
 * reads the result field that the request stored through setResult. Block and root lookups walk
 * the chain from the primary template upward via NodeIterator and take the first non-null value,
 * while super-block lookups start at the parent. Under live editing, requests recompile on source
 * change and includes re-resolve their tag when a compilation date in the chain passes the one
 * they recorded; otherwise each template compiles once and includes stay fixed.
 */
package tsi.sdk.sdl;

import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Include;
import com.bralatix.sdk.sdl.SDLException;
import com.bralatix.sdk.sdl.SdlReferenceNotFoundException;
import com.bralatix.sdk.sdl.SdlUtil;
import com.bralatix.sdk.sdl.SimpleStaticInclude;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.Template;
import com.bralatix.sdk.sdl.tag.lang.PassThroughTag;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.log.Debug;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

import tsi.config.TemplateReference_;
import tsi.sdk.sdl.compile.CompilationRequest;
import tsi.sdk.sdl.compile.CompilationResult;

public abstract class AbstractCompiledTemplate implements CompiledTemplate
{
	/**
	 * Builds the Include objects returned by the three public include getters; the constructor
	 * picks the static or the dynamic variant once.
	 */
	private interface IncludeFactory
	{
		public abstract Include forSuperBlock(String blockName);

		public abstract Include forBlock(String blockName);

		public abstract Include forRootBlock();
	}

	/**
	 * Walks from a template through each parent in turn until it reaches a null parent; parent is
	 * read at each step, so a setParent made during the walk is seen.
	 */
	private static final class NodeIterator implements Iterator<AbstractCompiledTemplate>
	{
		private AbstractCompiledTemplate next;

		private NodeIterator(AbstractCompiledTemplate first)
		{
			next = first;
		}

		@Override
		public final boolean hasNext()
		{
			if (next == null)
				return false;
			return true;
		}

		@Override
		public final AbstractCompiledTemplate next()
		{
			if (next == null)
				throw new NoSuchElementException();
			final AbstractCompiledTemplate ret = next;
			next = next.parent;
			return ret;
		}
	}

	/**
	 * Returns the first non-null result of get over the iterator's templates in order, or null
	 * when all give null or the iterator is empty; once a value is found, later templates are not
	 * asked.
	 */
	static final <T> T getValue(final Iterator<AbstractCompiledTemplate> iter, final Function<? super AbstractCompiledTemplate, ? extends T> get)
	{
		while (iter.hasNext())
		{
			final T value = get.apply(iter.next());
			if (value != null)
				return value;
		}
		return null;
	}

	private final SdlFactory_				sdlFactory;

	private final SdlSource					source;

	private final CompilationRequest		compilationRequest;

	/**
	 * Chosen in the constructor and never reassigned.
	 */
	private final IncludeFactory			includes;

	/**
	 * Null until the first compilation stores a result through the request's setResult; volatile
	 * so that a result written by one thread is seen by readers of getOrCompileResult.
	 */
	private volatile CompilationResult		result;

	/**
	 * Counts a root as empty when it is a childless PassThroughTag or a PluginScopeTag that
	 * isEmpty accepts; any other tag type counts as content, which lets getRoot skip placeholder
	 * roots in the chain.
	 */
	private static final boolean isEmptyRoot(final Tag root)
	{
		return switch (root)
		{
			case PassThroughTag passThrough -> !passThrough.hasChildren();
			case PluginScopeTag pluginScopeTag -> isEmpty(pluginScopeTag);
			default -> false;
		};
	}

	/**
	 * A plugin wrapper is empty when it has no children or when its only child is a childless
	 * PassThroughTag.
	 */
	private static final boolean isEmpty(final PluginScopeTag pluginScopeTag)
	{
		if (!pluginScopeTag.hasChildren())
			return true;
		else if (SdlUtil.getOnlyChild(pluginScopeTag) instanceof final PassThroughTag passThrough && !passThrough.hasChildren())
			return true;
		return false;
	}

	/**
	 * Compiles first if needed, so the date comes from a current result.
	 */
	private final Date getCompilationDate()
	{
		return getOrCompileResult().getCompiledAt();
	}

	/**
	 * Ties the compilation service to this template: it exposes the source and a timer and stores
	 * the outcome back into result. requiresCompilation is true before the first result and, in
	 * the dynamic subclass, also when the source has changed since then.
	 */
	private abstract class AbstractCompilationRequest implements CompilationRequest
	{
		@Override
		public final AbstractCompiledTemplate getTemplate()
		{
			return AbstractCompiledTemplate.this;
		}

		@Override
		public final SdlSource getSource()
		{
			return source;
		}

		@Override
		public final Timer getCompilationTimer()
		{
			// Timing only happens when SDL debugging is on; otherwise a no-op timer is returned
			// and no messages are built.
			if (Debug.sdl.enabled())
				return AbstractCompiledTemplate.this.getCompilationTimer();
			return Timer.NO_OP;
		}

		@Override
		public final void setResult(final CompilationResult result)
		{
			AbstractCompiledTemplate.this.setResult(result);
		}

		@Override
		public final boolean requiresCompilation()
		{
			if (isNotCompiled() || isStale())
				return true;
			return false;
		}

		private final boolean isNotCompiled()
		{
			if (result == null)
				return true;
			return false;
		}

		abstract boolean isStale();
	}

	/**
	 * Used without live editing: once a result exists, it is never recompiled.
	 */
	private final class NormalCompilationRequest extends AbstractCompilationRequest
	{
		NormalCompilationRequest()
		{

		}

		@Override
		final boolean isStale()
		{
			return false;
		}
	}

	/**
	 * Used under live editing: recompiles when the source reports a change after the last
	 * compilation date, or after NEVER when nothing has compiled yet.
	 */
	private final class DynamicCompilationRequest extends AbstractCompilationRequest
	{
		DynamicCompilationRequest()
		{

		}

		@Override
		final boolean isStale()
		{
			if (source.isModifiedSince(lastCompiled()))
				return true;
			return false;
		}

		private final Date lastCompiled()
		{
			final CompilationResult currentResult = result;
			if (result == null)
				return CompilationResult.NEVER;
			return result.getCompiledAt();
		}
	}

	/**
	 * Resolves the tag once, when the include is created; a missing block yields an include of an
	 * error-text template carrying the not-found error instead of null.
	 */
	private final class StaticIncludeFactory implements IncludeFactory
	{
		@Override
		public final Include forSuperBlock(final String blockName)
		{
			final Tag superBlock = getSuperBlock(blockName);
			if (superBlock == null)
			{
				final SdlReferenceNotFoundException error = superBlockNotFoundError(blockName);
				return SimpleStaticInclude.createCacheableInstance(sdlFactory.createErrorTextTemplate(error), error);
			}
			return SimpleStaticInclude.createCacheableInstance(superBlock);
		}

		@Override
		public final Include forBlock(final String blockName)
		{
			final Tag block = getBlock(blockName);
			if (block == null)
			{
				final SdlReferenceNotFoundException error = blockNotFoundError(blockName);
				return SimpleStaticInclude.createCacheableInstance(sdlFactory.createErrorTextTemplate(error), error);
			}
			return SimpleStaticInclude.createCacheableInstance(block);
		}

		@Override
		public final Include forRootBlock()
		{
			return SimpleStaticInclude.createCacheableInstance(getRootBlock());
		}
	}

	private final class DynamicIncludeFactory implements IncludeFactory
	{
		/**
		 * Snapshot of a resolved include: the tag or error template, the compilation date it was
		 * resolved against, and the error when the block was missing.
		 */
		private static final record IncludeData(Template template,
												Date date,
												SdlReferenceNotFoundException error)
		{
			public final boolean hasError()
			{
				if (error == null)
					return false;
				return true;
			}

			/**
			 * Strictly earlier only: data dated exactly at the given date is not refreshed.
			 */
			public final boolean isOlderThan(final Date date)
			{
				if (this.date.before(date))
					return true;
				return false;
			}
		}

		/**
		 * Every accessor goes through data(), which re-resolves via getLatestData whenever the
		 * stored date is before getLastModifiedDate, so later edits in the chain show up in
		 * includes already handed out. Example: data dated 10 and an ancestor recompiled at 15, so
		 * the next getTemplate resolves again and stores data dated 15.
		 */
		private abstract class AbstractDynamicInclude implements Include
		{
			volatile IncludeData		data;

			AbstractDynamicInclude(final IncludeData data)
			{
				this.data = data;
			}

			@Override
			public final String toString()
			{
				// Names the include as the template name plus block notation: '##name' for a super
				// block, '#name' for a block, '#' for the root.
				return AbstractCompiledTemplate.this.getTemplateName() + blockSpecToString();
			}

			@Override
			public final Template getTemplate()
			{
				return data().template();
			}

			@Override
			public final boolean isCacheable()
			{
				return true;
			}

			@Override
			public final SdlReferenceNotFoundException getError()
			{
				return data().error();
			}

			@Override
			public final boolean wasSuccessful()
			{
				return !data().hasError();
			}

			abstract String blockSpecToString();

			abstract IncludeData getLatestData();

			abstract Date getLastModifiedDate();

			/**
			 * Keeps the previous data if the refresh returns null. Checking the date goes through
			 * getCompilationDate, so this call can itself trigger compilation.
			 */
			private final IncludeData data()
			{
				if (mayNeedUpdating())
				{
					final IncludeData updated = getLatestData();
					if (updated != null)
						data = updated;
				}
				return data;
			}

			private final boolean mayNeedUpdating()
			{
				if (data.isOlderThan(getLastModifiedDate()))
					return true;
				return false;
			}
		}

		/**
		 * Dated by this template and its ancestors, the same templates that getSuperBlock
		 * searches.
		 */
		private final class SuperBlockInclude extends AbstractDynamicInclude
		{
			private final String blockName;

			private SuperBlockInclude(final String blockName, final IncludeData data)
			{
				super(data);
				this.blockName = blockName;
			}

			@Override
			final String blockSpecToString()
			{
				return "##" + blockName;
			}

			@Override
			protected final IncludeData getLatestData()
			{
				return getSuperBlockIncludeData(blockName);
			}

			@Override
			protected final Date getLastModifiedDate()
			{
				return getNewestOrNewestInheritingDate();
			}
		}

		/**
		 * Dated by the primary and its ancestors, matching the chain that getBlock searches from
		 * the primary.
		 */
		private final class BlockInclude extends AbstractDynamicInclude
		{
			private final String blockName;

			private BlockInclude(final String blockName, final IncludeData data)
			{
				super(data);
				this.blockName = blockName;
			}

			@Override
			final String blockSpecToString()
			{
				return "#" + blockName;
			}

			@Override
			final IncludeData getLatestData()
			{
				return getBlockIncludeData(blockName);
			}

			@Override
			final Date getLastModifiedDate()
			{
				return getNewestDate();
			}
		}

		/**
		 * Dated only by this template's own compilation.
		 */
		private final class RootBlockInclude extends AbstractDynamicInclude
		{
			private RootBlockInclude(final IncludeData data)
			{
				super(data);
			}

			@Override
			final String blockSpecToString()
			{
				return "#";
			}

			@Override
			final IncludeData getLatestData()
			{
				return getRootBlockIncludeData();
			}

			@Override
			final Date getLastModifiedDate()
			{
				return getCompilationDate();
			}
		}

		@Override
		public final Include forSuperBlock(final String blockName)
		{
			return new SuperBlockInclude(blockName, getSuperBlockIncludeData(blockName));
		}

		@Override
		public final Include forBlock(final String blockName)
		{
			return new BlockInclude(blockName, getBlockIncludeData(blockName));
		}

		@Override
		public final Include forRootBlock()
		{
			return new RootBlockInclude(getRootBlockIncludeData());
		}

		private final IncludeData getSuperBlockIncludeData(final String blockName)
		{
			final Tag superBlock = getSuperBlock(blockName);
			final Date date = getNewestOrNewestInheritingDate();
			if (superBlock == null)
			{
				final SdlReferenceNotFoundException error = superBlockNotFoundError(blockName);
				return new IncludeData(sdlFactory.createErrorTextTemplate(error), date, error);
			}
			return new IncludeData(superBlock, date, null);
		}

		private final IncludeData getBlockIncludeData(final String blockName)
		{
			final Tag block = getBlock(blockName);
			final Date date = getNewestDate();
			if (block == null)
			{
				final SdlReferenceNotFoundException error = blockNotFoundError(blockName);
				return new IncludeData(sdlFactory.createErrorTextTemplate(error), date, error);
			}
			return new IncludeData(block, date, null);
		}

		private final IncludeData getRootBlockIncludeData()
		{
			final Date date = getCompilationDate();
			final Tag rootBlock = getRootBlock();
			return new IncludeData(rootBlock, date, null);
		}

		/**
		 * Newest compilation date over the primary and each of its ancestors, compiling any of
		 * them if needed. Example: primary at 5, parent at 9 and grandparent at 7 gives 9.
		 */
		private final Date getNewestDate()
		{
			AbstractCompiledTemplate source = getPrimary();
			Date newest = source.getCompilationDate();
			for (final Iterator<AbstractCompiledTemplate> i = source.ancestors(); i.hasNext();)
			{
				final Date date = i.next().getCompilationDate();
				if (date.after(newest))
					newest = date;
			}
			return newest;
		}

		/**
		 * Same as getNewestDate but starts from this template rather than the primary, so
		 * templates below it in the chain do not count.
		 */
		private final Date getNewestOrNewestInheritingDate()
		{
			Date newest = getCompilationDate();
			for (final Iterator<AbstractCompiledTemplate> i = ancestors(); i.hasNext();)
			{
				final Date date = i.next().getCompilationDate();
				if (date.after(newest))
					newest = date;
			}
			return newest;
		}
	}

	/**
	 * Next template up the inheritance chain, null at the top; set through setParent after
	 * construction, volatile so that threads walking the chain see it.
	 */
	private volatile AbstractCompiledTemplate parent = null;

	AbstractCompiledTemplate(final SdlFactory_ sdlFactory, final SdlSource source)
	{
		this.sdlFactory = sdlFactory;
		this.source = source;
		this.result = null;

		// Read once: a template created before live editing is turned on keeps its static
		// behaviour.
		final boolean dynamicMode = sdlFactory.liveEditingActive();
		this.compilationRequest = dynamicMode ? new DynamicCompilationRequest() : new NormalCompilationRequest();
		this.includes = dynamicMode ? new DynamicIncludeFactory() : new StaticIncludeFactory();
	}

	/**
	 * Equality and hash depend only on source, so two templates compiled from the same source are
	 * interchangeable as keys.
	 */
	@Override
	public final int hashCode()
	{
		return Objects.hash(source);
	}

	@Override
	public final boolean equals(final Object other)
	{
		if (other instanceof final AbstractCompiledTemplate otherTemplate)
		{
			if (source.equals(otherTemplate.source))
				return true;
		}
		return false;
	}

	@Override
	public final String toString()
	{
		return source.toString();
	}

	@Override
	public final String getTemplateName()
	{
		return source.getTemplateSpecification();
	}

	/**
	 * Compiles if needed; false when the compilation recorded an error.
	 */
	@Override
	public final boolean isValid()
	{
		if (getOrCompileResult().hasError())
			return false;
		return true;
	}

	@Override
	public final String getFatalError()
	{
		return getOrCompileResult().getError();
	}

	@Override
	public final List<SDLException> getWarnings()
	{
		return getOrCompileResult().getWarnings();
	}

	@Override
	public final SdlFactory_ getSdlFactory()
	{
		return sdlFactory;
	}

	/**
	 * Takes the first non-empty root from the primary upward; if all are empty, returns the
	 * primary's own root, even when that root is empty or null.
	 */
	@Override
	public final Tag getRoot()
	{
		final Tag root = getFirstValue(AbstractCompiledTemplate::getRootLocalIfPresent);
		if (root == null)
			return getPrimary().getRootLocal();
		return root;
	}

	/**
	 * Searches the primary first, then each ancestor. Example: in the chain P→A→B, a block defined
	 * in both A and B resolves to A's. A null or empty name with no match falls back to the root.
	 */
	@Override
	public final Tag getBlock(final String name)
	{
		final Tag block = getFirstValue(t -> t.getBlockLocal(name));
		if (block != null)
			return block;
		else if (StringUtils.isEmpty(name))
			return getRoot();
		return null;
	}

	/**
	 * Starts at the parent and skips this template, so an overriding block can include the version
	 * it replaces; null when no ancestor defines the block.
	 */
	@Override
	public final Tag getSuperBlock(final String blockName)
	{
		return getInheritedValue(t -> t.getBlockLocal(blockName));
	}

	@Override
	public final Include getSuperBlockInclude(final String blockName)
	{
		return includes.forSuperBlock(blockName);
	}

	@Override
	public final Include getBlockInclude(final String blockName)
	{
		return includes.forBlock(blockName);
	}

	@Override
	public final Include getRootBlockInclude()
	{
		return includes.forRootBlock();
	}

	@Override
	public final String resolveImport(final String importName)
	{
		return getOrCompileResult().getImport(importName);
	}

	/**
	 * A null name gives null without compiling. When tracing is on, each lookup is recorded as a
	 * reference or as a broken reference.
	 */
	final Tag getBlockLocal(final String name)
	{
		if (name == null)
			return null;

		final Tag block = getBlockLocalImpl(name);
		if (SdlTrace_.isEnabled())
		{
			final TemplateReference_ reference = TemplateReference_.createInstance("#" + name);
			if (block != null)
				SdlTrace_.addReference(this, reference);
			else
				SdlTrace_.addBrokenReference(this, reference);
		}
		return block;
	}

	/**
	 * The compilation service decides through compilationRequest whether to compile; the result
	 * field is read after the call returns.
	 */
	final CompilationResult getOrCompileResult()
	{
		sdlFactory.getCompilationService().ensureCompiled(compilationRequest);
		return result;
	}

	final CompilationResult getCurrentResult()
	{
		return result;
	}

	final boolean isModifiedSince(final Date date)
	{
		return source.isModifiedSince(date);
	}

	/**
	 * Start of the chain that all() and block lookups walk.
	 */
	abstract PrimaryCompiledTemplate getPrimary();

	/**
	 * Collects block names from the primary and every ancestor into the given set, so a name
	 * defined in several templates appears once.
	 */
	final void getAllBlockNames(final Set<String> blockNames)
	{
		all().forEachRemaining(t -> t.getBlockNamesLocal(blockNames));
	}

	final <T> T getFirstValue(final Function<? super AbstractCompiledTemplate, ? extends T> get)
	{
		return getValue(all(), get);
	}

	final <T> T getInheritedValue(final Function<? super AbstractCompiledTemplate, ? extends T> get)
	{
		return getValue(ancestors(), get);
	}

	final void setParent(final AbstractCompiledTemplate parent)
	{
		this.parent = parent;
	}

	final void getBlockNamesLocal(final Set<String> blockNames)
	{
		blockNames.addAll(getOrCompileResult().getBlockNames());
	}

	final Iterator<AbstractCompiledTemplate> all()
	{
		return new NodeIterator(getPrimary());
	}

	/**
	 * Excludes this template; empty when there is no parent.
	 */
	final Iterator<AbstractCompiledTemplate> ancestors()
	{
		return new NodeIterator(parent);
	}

	final Tag getRootLocal()
	{
		return getOrCompileResult().getRoot();
	}

	/**
	 * Blocks already wrapped in a PluginScopeTag are returned as they are; any other block goes
	 * through source.wrapForPlugin before it is returned.
	 */
	private final Tag getBlockLocalImpl(final String name)
	{
		final CompilationResult result = getOrCompileResult();
		final Tag block = result.getBlock(name);
		if (block != null)
		{
			if (block instanceof final PluginScopeTag _block)
				return _block;
			return source.wrapForPlugin(block);
		}
		return null;
	}

	/**
	 * Returns null for an empty root so that getFirstValue moves on to the next template.
	 */
	private final Tag getRootLocalIfPresent()
	{
		final Tag root = getRootLocal();
		if (root != null && !isEmptyRoot(root))
			return root;
		return null;
	}

	/**
	 * Called by the compilation service through the request's setResult.
	 */
	private final synchronized void setResult(final CompilationResult result)
	{
		this.result = result;
	}

	private final Timer getCompilationTimer()
	{
		return Debug.sdl.getTimer(this::getCompilationTimerMessage);
	}

	/**
	 * Called with true when the timer starts and with false when it stops.
	 */
	private final String getCompilationTimerMessage(final Boolean starting)
	{
		if (starting)
			return "SDL compilation of " + source + " starting.";
		else
			return "Compiled " + source + " in ";
	}

	/**
	 * Reports the reference as the template name plus '##' and the block name, the same notation
	 * the super-block include uses in toString.
	 */
	private final SdlReferenceNotFoundException superBlockNotFoundError(final String blockName)
	{
		return SdlReferenceNotFoundException.createDefaultInstanceForIncludeFailure(getTemplateName() + "##" + blockName);
	}

	private final SdlReferenceNotFoundException blockNotFoundError(final String blockName)
	{
		return SdlReferenceNotFoundException.createDefaultInstanceForIncludeFailure(getTemplateName() + "#" + blockName);
	}
}
