package com.bralatix.sdk.token;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.SnippetUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.PrintWriter;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A {@link TokenRenderer} that delegates rendering to other {@link TokenRenderer}s mapped by Token name. Renderers
 * are registered with {@link #add(String, TokenRenderer)} until {@link #complete()} is called. When no renderer is
 * mapped for a Token name, the renderer mapped under {@link #DEFAULT_TOKEN} is used, if any.
 */
public final class ConfiguredTokenRenderer extends TokenRenderer {
	/**
	 * Token name whose renderer is the fallback for any Token name with no renderer of its own,
	 * and for a null name.
	 */
	public static final String DEFAULT_TOKEN = "_default";
	
	/**
	 * The map of token names to renderers used to generate text for those tokens. A {@link ConcurrentHashMap} is
	 * used in part to enforce that no key or value can be null.
	 */
	private final Map<String, TokenRenderer> tokens = new ConcurrentHashMap<>();	
	
	/**
	 * The name of the {@link TokenRendererSet} this renderer was created for, used in log messages
	 */
	private final String setName;
	
	/**
	 * The completion status of this renderer. False until {@link #complete()} has been called, from which point it
	 * is true. Used to enforce a cutoff after which it is erroneous to call {@link #add(String, TokenRenderer)}
	 */
	private volatile boolean completed = false;
	
	/**
	 * Given a parent set, construct an empty renderer
	 * 
	 * @param forSet the set this renderer is created for
	 * @throws NullPointerException if forSet is null
	 */
	public ConfiguredTokenRenderer(final TokenRendererSet forSet) {
		// a configuration/name is needed for logging identification
		setConfiguration(SimpleProperties.emptyConfiguration().withNewName("_configured"));
		
		// and a name as well
		this.setName = Objects.requireNonNull(forSet, "TokenRendererSet").getName();
	}
	
	private final void completeImpl() {
		// nothing for now
	}
	
	/**
	 * One-shot transition: a second call throws IllegalStateException, and afterwards add throws
	 * too. The flag is set last, so a failing completeImpl leaves the renderer still open.
	 */
	public final void complete() {
		checkNotCompletedX();
		completeImpl();
		completed = true;
	}
	
	private final void checkNotCompletedX() {
		if (completed) {
			throw new IllegalStateException("TokenRendererSet configuration already complete.");
		}
	}
	
	/**
	 * Registers or replaces the renderer for name; a later add for the same name overwrites the
	 * earlier one. Adding under DEFAULT_TOKEN sets the fallback. Null name or renderer is rejected
	 * before the map is touched.
	 */
	public void add(final String name, final TokenRenderer renderer) throws ConfigurationException {
		checkNotCompletedX();

		// throw exception and not error since this is likely a coding error
		if (name == null) {
			throw new ConfigurationException("Cannot map null Token name in a ConfiguredTokenRenderer.");
		} else if (renderer == null) {
			throw new ConfigurationException("Cannot map null TokenRenderer in ConfiguredTokenRenderer.");
		}
		
		tokens.put(name, renderer);
	}
	
	/**
	 * Returns the token renderer mapped for a given token name, or the default renderer if none is mapped.
	 * 
	 * @param descriptorId the name of the {@link Token} to get the renderer for, may be null
	 * @return the renderer, or null if neither a specific nor a default renderer is mapped
	 */
	public TokenRenderer get(final String descriptorId) {
		if (descriptorId == null) {
			return getDefault();
		} else {
			// The default is looked up only when no specific renderer is mapped, so a missing
			// default yields null.
			return ObjectsUtil.defaultIfNull(tokens.get(descriptorId), this::getDefault);
		}
	}
	
	/**
	 * Return the default renderer, which is used when a more specific renderer cannot be found.
	 * 
	 * @return the default renderer, perhaps null
	 */
	public TokenRenderer getDefault() {
		return tokens.get(DEFAULT_TOKEN);
	}

	@Override
	public void render(final Token token, final TokenContext tokenContext, final PrintWriter out) {
		final TokenRenderer renderer = get(token.getName());
		
		// With neither a specific nor a default renderer, nothing is written to out and only a
		// warning is logged.
		if (renderer != null) {
			renderer.render(token, tokenContext, out);
		} else {
			Debug.logWarning(Debug.render, "ConfiguredTokenRenderer for the "+setName+" TokenRendererSet could not " +
					"determine a TokenRenderer to use for a token of type "+token.toDebugString(tokenContext) + ") "
					+ SnippetUtil.truncate(token.getRapidSelectorFormat(tokenContext), 100, "..."));
		}		
	}

	@Override
	public boolean isEmpty(final Token token, final TokenContext tokenContext) {
		final TokenRenderer renderer = get(token.getName());
		
		// Returns false, not true, when no renderer can be found, so an unmapped token is never
		// reported empty.
		if (renderer != null && renderer.isEmpty(token, tokenContext)) {
			return true;
		} else {
			return false;
		}		
	}

	@Override
	public String toString() {
		return tokens.toString();
	}
}
