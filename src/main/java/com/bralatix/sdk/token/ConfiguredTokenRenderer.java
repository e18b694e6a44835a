/*
 * Dispatches token rendering to renderers registered by token name, falling back to the renderer
 * registered under DEFAULT_TOKEN when a name has none. Renderers are registered through add until
 * complete() is called, after which add throws IllegalStateException. render and isEmpty look up
 * the renderer again on every call.
 */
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

public final class ConfiguredTokenRenderer extends TokenRenderer
{
  /**
   * Key under which the fallback renderer is registered; get returns that renderer for null or
   * unregistered names.
   */
  public static final String DEFAULT_TOKEN = "_default";
  
  private final String setName;
  /**
   * Lookups may run while registration is still going on; ConcurrentHashMap rejects null keys and
   * values, which add checks for before putting.
   */
  private final Map<String,TokenRenderer> tokens = new ConcurrentHashMap<String,TokenRenderer>();
  
  public ConfiguredTokenRenderer(TokenRendererSet forSet)
  {
    super(SimpleProperties.getEmptyConfiguration("_configured"));
    
    Objects.requireNonNull(forSet, "TokenRendererSet");
    
    this.setName = forSet.getName();
  }
  
  /**
   * Volatile so that a completion recorded on one thread is seen by threads that later call add.
   */
  private volatile boolean completed = false;
  /**
   * May be called only once: a second call fails the check and throws IllegalStateException.
   */
  public final void complete()
  {
    checkNotCompletedX();
    completeImpl();
    completed = true;
  }
  
  private final void checkNotCompletedX()
  {
    if(completed)
    {
      throw new IllegalStateException("TokenRendererSet configuration already complete.");
    }
  }
  
  private final void completeImpl()
  {
    
  }
  
  /*
   *  Registration Methods 
   */
  
  public void add(String name, TokenRenderer renderer) throws ConfigurationException
  {
    checkNotCompletedX();
    
    if(name == null)
    {
      throw new ConfigurationException("Cannot map null Token name in a ConfiguredTokenRenderer.");
    }
    
    if(renderer == null)
    {
      throw new ConfigurationException("Cannot map null TokenRenderer in ConfiguredTokenRenderer.");
    }
    
    // A duplicate name replaces the renderer registered earlier.
    tokens.put(name, renderer);
  }

  /*
   *  Accessors-like methods
   */
  
  public TokenRenderer get(String name)
  {
    // ConcurrentHashMap.get throws on a null key, so a null name goes straight to the default.
    if(name == null)
    {
      return getDefault();
    }
    
    // For example, get("x") with no "x" registered returns the "_default" renderer, or null if no
    // default was added.
    return ObjectsUtil.defaultIfNull(tokens.get(name), this::getDefault);
  }
  public TokenRenderer getDefault()
  {
    return tokens.get(DEFAULT_TOKEN);
  }
  
  /*
   *  TokenRenderer API
   */
  
  @Override
  public void render(Token token, TokenContext tokenContext, PrintWriter out)
  {
    TokenRenderer renderer = get(token.getName());
    if(renderer != null)
    {
      renderer.render(token, tokenContext, out);
    }
    else
    {
      // Nothing is written for the token; only a warning is logged, with the token's selector cut
      // to 100 characters.
      Debug.logWarning(Debug.render, "ConfiguredTokenRenderer for the "+setName+" TokenRendererSet could not determine a TokenRenderer to use for a token of type "+token.toDebugString(tokenContext)+") "+SnippetUtil.truncate(token.getRapidSelectorFormat(tokenContext), 100, "..."));
    }
  }
  
  @Override
  public boolean isEmpty(Token token, TokenContext tokenContext)
  {
    TokenRenderer renderer = get(token.getName());
    // With no renderer found, this returns false, so the token counts as non-empty.
    if(renderer != null && renderer.isEmpty(token, tokenContext))
    {
      return true;
    }
    else
    {
      return false;
    }
  }
  
  @Override
  public String toString()
  {
    return this.tokens.toString();
  }
}
