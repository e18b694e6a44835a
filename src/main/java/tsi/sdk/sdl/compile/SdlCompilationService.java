package tsi.sdk.sdl.compile;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import tsi.sdk.sdl.AbstractCompiledTemplate;
import tsi.sdk.sdl.PrimaryCompiledTemplate;
import tsi.sdk.sdl.SdlFactory_;

/**
 * Manages the generation of AbstractCompiledTemplate objects for SDL template requests.
 */
public final class SdlCompilationService {

	/**
	 * Creates an SdlCompilationService.
	 * @param sdl - SdlFactory
	 * @throws {@link NullPointerException} when sdl is null.
	 */
	public static final SdlCompilationService create(final SdlFactory_ sdl){
		// Fails fast so that equals and hashCode can dereference the factory without checks.
		Objects.requireNonNull(sdl, "SdlFactory");
		return new SdlCompilationService(sdl);
	}
	
	/**
	 * Memory cache.
	 */
	private final Map<String, AbstractCompiledTemplate> classname2template = new ConcurrentHashMap<>();
	/**
	 * Two services are equal exactly when their factories are equal, regardless of their caches.
	 */
	private final SdlFactory_ sdlFactory; 
	private final SdlCompiler compiler;

	private SdlCompilationService(final SdlFactory_ sdlFactory){
		this.sdlFactory = sdlFactory;
		// Each service has its own compiler and therefore its own set of source locks.
		compiler = new SdlCompiler();
	}
	public final @Override boolean equals(final Object other){
		// Only another SdlCompilationService can be equal.
		if ( other instanceof SdlCompilationService otherService ){
			if ( sdlFactory.equals(otherService.sdlFactory) ) return true;
		}
		return false;
	}
	/**
	 * Hashes on the factory alone to stay consistent with equals.
	 */
	public final @Override int hashCode() { return Objects.hash(this.sdlFactory);}
	public final void ensureCompiled(final CompilationRequest request){ compiler.compileIfRequired(request); }
	
	/**
	 * Get or create an AbstractCompiledTemplate.
	 * When present, answers the cached template; otherwise, creates
	 * one, caches it and answers the newly created template.
	 * @param className	should identify a SDL template
	 */
	public final AbstractCompiledTemplate getTemplate(final String className){ return classname2template.computeIfAbsent(className, this::createTemplateImpl); }
	/** Clear the in-memory sdl cache. */
	public final void onClearSdlTemplates(){ classname2template.clear(); }
	/**
	 * Runs inside computeIfAbsent, so it is called at most once per class name until the cache is
	 * cleared.
	 */
	private final AbstractCompiledTemplate createTemplateImpl(final String templateSpec){ return PrimaryCompiledTemplate.createInstanceForTemplate(sdlFactory, templateSpec); }

}
