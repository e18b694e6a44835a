/*
 * Compiles SDL source into a CompilationResult in two phases: the factory's tokenizer produces a
 * token list, then an SdlParser reports root, blocks, imports and warnings through a ResultBuilder
 * callback. compileIfRequired checks the request, takes a per-source striped lock, checks again,
 * compiles under two timers and passes the result to setResult. An exception from either phase
 * becomes an error result rather than propagating.
 */
package tsi.sdk.sdl.compile;

import com.google.common.annotations.Beta;
import com.google.common.util.concurrent.Striped;
import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.http.RequestTimeoutException;
import com.bralatix.sdk.sdl.SDLException;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.PassThroughTag;
import com.bralatix.sdk.util.ResourceUtil;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import tsi.sdk.sdl.AbstractCompiledTemplate;
import tsi.sdk.sdl.SdlFactory_;
import tsi.sdk.sdl.SdlSource;

@Beta
final class SdlCompiler {
	
    /**
     * Collects what the tokenizer and parser report during one compile; a fresh builder is made
     * per compile, so nothing carries over between sources.
     */
    private static final class ResultBuilder implements SdlParser.Callback {
		
    	private final AbstractCompiledTemplate template;
		private final SdlSource source;
		/**
		 * Starts as an empty PassThroughTag, so a source that never calls updateRoot still yields
		 * a non-null root.
		 */
		private Tag root = new PassThroughTag();
		private final Map<String, Tag> blocks = new LinkedHashMap<>();
		private final List<SDLException> warnings = new ArrayList<>();
		private final Map<String, String> imports = new LinkedHashMap<>(); 
		private ResultBuilder(final AbstractCompiledTemplate template, final SdlSource source) { 
			this.template = template; 
			this.source = source; 
		}
		public final @Override void addWarning(final SDLException w){ warnings.add(w); }
		public final @Override AbstractCompiledTemplate getTemplate() { return template; }
		public final @Override Plugin getContainingPlugin() { return this.getSource().getContainingPlugin(); }
		public final @Override Tag getRoot() { return root;	}
		public final @Override void addImport(final String importName, final String templateName) { 
			final String exist = imports.get(importName);
			if ( Debug.sdl.enabled() && exist != null) {
				Debug.logWarning(Debug.sdl,
						"sdl.import name=" + importName + " template=" + templateName + " in " + template + " was already defined as name=" + importName + " template="+ exist);
			}
			// A repeated import name replaces the earlier template; the clash is only logged when
			// SDL debugging is on.
			imports.put(importName, templateName); 
		}
		public final @Override String resolveImport(final String importName) { 	return imports.get(importName); }
		public final @Override void addBlock(final String name, final Tag block) {
			if ( Debug.sdl.enabled() && blocks.containsKey(name)) {
				Debug.logWarning(Debug.sdl,
					"sdl.function name=\"" + name + "\" was already defined in " + template + ".");
			}
			// As with imports, a later block of the same name wins, and the LinkedHashMap keeps
			// first-insertion order for getBlockNames.
			blocks.put(name, block);
		}
		public final @Override void updateRoot(final Tag newRoot) { this.root = newRoot; }
		public final SdlSource getSource() { return source;}
		public final void logWarnings(){ 
			final PrintWriter log = warningLog();
			for ( final SDLException warning : warnings ) { /* may be empty */
				warning.logDetails(log); 
			}
		}
		public final CompilationResult build(final Date compiledAt){ 
			return CompilationResult.createForSuccess(root, blocks, imports, warnings, compiledAt); 
		}
	}
	
	private static final
	PrintWriter warningLog(){ return Debug.sdl.enabled() ? Debug.sdl : Debug.log; }

	/* Locks striped by source, so a given source is compiled by one thread at a time. */
	private final Striped<Lock> sourceLocks = Striped.lock(4);
	SdlCompiler(){}
	
	public final void compileIfRequired(final CompilationRequest request) {
		if ( ! request.requiresCompilation() ) return;
		try ( final Resource hasCompilationLock = tryToLockForCompilation(request) ) {
			// While this thread waited, another may have compiled the same source, so the answer
			// can change once the lock is held.
			if ( request.requiresCompilation() ) { /* reconfirm to avoid races */
				doRequiredCompilationAndSetResult(request); 
			}
		}
	}
	
	private final Resource tryToLockForCompilation(final CompilationRequest request) {
		// Guava's Striped maps the source to one of four locks by hash, so unrelated sources may
		// also wait on each other.
		final Lock lock = this.sourceLocks.get(request.getSource());
		try {
			// The returned Resource is closed by the caller's try-with-resources; only an
			// interrupt while waiting is turned into a RequestTimeoutException.
			return ResourceUtil.tryToAcquireLock(lock, 1, TimeUnit.MINUTES);
		} catch (final InterruptedException e) {
			Debug.logSevere(e, "SDL compilation request timed out.");
			throw new RequestTimeoutException("The request timed out while waiting for an internal service.");
		}
	}
	
	private final void doRequiredCompilationAndSetResult(final CompilationRequest request){
		final CompilationResult result;
		// The global meter times the whole compile, while the request's own timer is started
		// inside compile.
		try ( final Resource runningTimer = Meter.sdlCompileTemplate.getTimer().start() ){
			result = compile(request.getTemplate(), request.getSource(), request.getCompilationTimer());
		}
		request.setResult(result);
	}
	
	private final CompilationResult compile(
		final AbstractCompiledTemplate template, 
		final SdlSource source, 
		final Timer timer) 
	{
		final ResultBuilder builder = new ResultBuilder(template, source); 
		try ( final Resource runningTimer = timer.start() ) {
			// Read before tokenizing, so error results also carry the source's modification time,
			// not the time of the compile.
			final Date compiledAt = source.lastModified(); /* the source's last modification is recorded as the compile date */
			final SdlFactory_ sdlFactory = template.getSdlFactory();
			/* Tokenizing phase */
			final List<Token> blockTokens;
			try {
				blockTokens = new ArrayList<>(100);
				// Tokenizer warnings go straight into the builder, so they reach the result only
				// if parsing also succeeds.
				sdlFactory.createTokenizer().tokenize(source, blockTokens, builder::addWarning);
			} catch (final Exception e) {
				Debug.logError(e, "SDL template compilation failed for " + template);
				return CompilationResult.createForError(compiledAt, e); 
			}
			/* Parsing phase */
			final SdlParser parser = new SdlParser(sdlFactory, builder);
			try {
				parser.parse(blockTokens);
			} catch (final Exception e) {
				Debug.logError(e, "SDL template compilation failed for " + template);
				// The error result's root holds a Text with the exception message.
				return CompilationResult.createForError(compiledAt, e);
			}
			// Copies the builder's maps and list into immutable collections, so later changes to
			// the builder's collections cannot alter the result.
			return builder.build(compiledAt);
		}
	}

}
