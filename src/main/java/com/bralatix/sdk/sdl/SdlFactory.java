/*
 * Declares the hooks that compile SDL templates and build tags, scopes and includes, and that
 * report whether references and templates exist. The default methods combine these hooks, for
 * example to choose between a global scope and a child scope.
 */
package com.bralatix.sdk.sdl;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;

import java.util.Date;

/**
 * This interface is a hook into the Traction implementation of SDL.
 *  
 */
public interface SdlFactory
{
  public boolean isTag(String name);

  public Configuration getTagConfiguration(String name);
  
  public Tag createTag(CompiledTemplate source, String name);

  public Scope createGlobalScope(CompiledTemplate source, Context ctx, Tag tag);

  default public Scope createScope(CompiledTemplate source, Context ctx, Tag tag)
  {
    // Nests the new scope under the context's current scope when there is one, so variables
    // resolve through the parent chain; otherwise the new scope is the outermost scope for this
    // template.
    Scope parentScope = ctx.getCurrentScope();
    if (parentScope == null)
    {
      return createGlobalScope(source, ctx, tag);
    }
    else
    {
      return parentScope.create(tag);
    }
  }

  default public Template getTemplate(String spec)
  {
    // A null source means that no containing template is supplied for the lookup.
    return getTemplate(null, spec);
  }

  public Template getTemplate(CompiledTemplate source, String spec);

  public Include createInclude(IncludeRequest request);

  public Template createErrorTextTemplate(SdlReferenceNotFoundException e);

  public TemplateReference createReference(String spec);

  public CompiledTemplate getCompiledTemplate(String spec);
  
  default public Tag getTemplateBlockOrRoot(String spec, String blockname)
  {
    CompiledTemplate ct = getCompiledTemplate(spec);
    // A null block name selects the root block.
    return (blockname == null) ? ct.getRootBlock() : ct.getBlock(blockname);
  }

  public SdlEvaluator createSdlEvaluator(Context context, String rootTemplateSpec);
  
  public boolean isReferenceDefined(CompiledTemplate source, TemplateReference ref);

  public boolean isReferenceModifiedSince(TemplateReference ref, Date start);

  public boolean isTemplateDefined(String spec);
}
