package com.bralatix.sdk.sdl;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.sdl.tag.lang.PassThroughTag;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.sdl.PluginScopeTag;

public final class SdlUtil
{
  private SdlUtil()
  {
    super();
  }

  //--------------------------------------------------------------------------
  // Core Library
  //--------------------------------------------------------------------------

  public static final char TEMPLATE_INCLUDE_QUALIFIER_CHAR = '#';
  public static final String TEMPLATE_INCLUDE_QUALIFIER = "#";
  public static final String SUPER_TEMPLATE_INCLUDE_QUALIFIER = TEMPLATE_INCLUDE_QUALIFIER+TEMPLATE_INCLUDE_QUALIFIER;

  //--------------------------------------------------------------------------
  // Base Include Strategies
  //--------------------------------------------------------------------------

  public static final IncludeStrategy STRATEGY_SILENT_IGNORE = SdlUtil::tryToCreateSilentIgnoreInclude;
  public static final IncludeStrategy STRATEGY_BY_REFERENCE = SdlUtil::tryToCreateIncludeByReference;
  public static final IncludeStrategy STRATEGY_REMAPPED = SdlUtil::tryToCreateRemappedInclude;
  public static final IncludeStrategy STRATEGY_DEFAULT = SdlUtil::defaultCreateInclude;

  public static final Include defaultCreateInclude(IncludeRequest request)
  {
    return request.getScope().getSdlFactory().createInclude(request);
  }

  //--------------------------------------------------------------------------
  // Main Methods
  //--------------------------------------------------------------------------

  /**
   * This is a convenience method for {@link #fullyQualifyInclude(Supplier, Function, String)} that
   *  uses the given container, which may be null.
   */
  public static final String fullyQualifyInclude(CompiledTemplate container, String spec)
  {
    // Without a container both suppliers return null, so any qualification that needs the template
    // name or an import is given a null to work with.
    if (container == null)
    {
      return fullyQualifyInclude(()->null, (name)->null, spec);
    }
    return fullyQualifyInclude(container::getTemplateName, container::resolveImport, spec);
  }

  /**
   * This makes sure a &lt;sdl:include&gt; uses an fully qualified template spec
   *  as opposed to partially qualified one that has been resolved within an
   *  import or based on the template's package name.
   * <p>
   *  If the template is not qualified, then its changed to be fully qualified.
   * <p>
   *  Alternate package separators are also fixed.
   * <p>
   *  What's returned is ready for lookup.
   */
  public static final String fullyQualifyInclude(Supplier<String> getTemplateName, Function<String, String> resolveImport, String name)
  {
    // we only qualify if there are no "." chars or a # comes before the first one
    int dot = name.indexOf('.');
    int hash = name.indexOf(TEMPLATE_INCLUDE_QUALIFIER_CHAR);
    // Names that already contain a package dot before any '#' are taken as fully qualified and
    // returned unchanged, separators included.
    if ( (dot == -1) || (hash != -1 && hash < dot) )
    {
      // if we start with #, we use this template, otherwise we qualify one
      //  under this package namespace.
      if (hash==0)
      {
        // we're using the "current" (same name, of course) so we don't need to qualify
        //  the target (its the same name)
        name = getTemplateName.get()+name;
      }
      else
      {
        String localname = name;
        String imported;

        // Only the part before '#' is resolved as an import or package name; the function suffix
        // is appended back afterwards.
        if (hash != -1)
        {
          imported = name.substring(0, hash);
        }
        else
        {
          imported = name;
        }
        String resolvedImport = resolveImport.apply(imported);
        if (resolvedImport != null)
        {
          // Example: import "x" resolving to "lib.x" with spec "x#f" gives "lib.x#f".
          name = fullyQualifyTemplateName(getTemplateName, resolvedImport);
        }
        else
        {
          // Example: "util" in template "a.b.page" becomes "a.b.util".
          name = fullyQualifyTemplateName(getTemplateName, imported);
        }
        name = addFunctionBackToName(name, hash, localname);
      }
      // Slash, colon and backslash separators are normalised to dots only on this path, after
      // qualification.
      name = name.replace('/', '.');
      name = name.replace(':', '.');
      name = name.replace('\\','.');
    }
    return name;
  }
  
  //--------------------------------------------------------------------------

  /**
   * Returns true if the given tag has only a single child and that child is
   *  a "compile failed: " message.
   */
  public static final boolean hasErrorTextDescendant(Tag t)
  {
    // Looks through at most a plugin scope wrapper and one pass-through tag, each with exactly one
    // child; the prefix check is case-sensitive.
    if (t instanceof PluginScopeTag)
    {
      Template child = getOnlyChild(t);
      if (child instanceof PassThroughTag child2)
      {
        return hasErrorTextDescendant(child2);
      }
    }
    else if (t instanceof PassThroughTag)
    {
      Template child = getOnlyChild(t);
      if (child instanceof Text child2)
      {
        if (child2.getText().startsWith("Compile failed: "))
        {
          return true;
        }
      }
    }
    return false;
  }

  //--------------------------------------------------------------------------

  public static final String templateSpecToFilePath(String classname)
  {
    // Example: "a.b.page" becomes "a/b/page.sdl" on a system whose separator is '/'.
    return StringUtil.findReplace(classname, ".", File.separator)+".sdl";
  }

  //--------------------------------------------------------------------------

  public static final Template getOnlyChild(Tag t)
  {
    // Null when there are zero or several children, so callers see only a single direct child.
    List<Template> children = t.getChildren();
    if (children.size() == 1)
    {
      return children.getFirst();
    }
    return null;
  }

  //--------------------------------------------------------------------------
  
  public static final Include tryToCreateSilentIgnoreInclude(IncludeRequest request)
  {
    String targetSpec = request.getTargetTemplateSpecification();
    // A blank target yields an empty pass-through include that may be cached, letting the tag body
    // render in place of a target.
    if (StringUtils.isBlank(targetSpec))
    {
      // this is a tag with an optional tag that has no value so we use
      //  a pass-through tag to allow the <sdl:block> body to eval (just like
      //  with a *default, we just don't have one)
      return SimpleStaticInclude.createCacheableInstance(new PassThroughTag());
    }
    return null;
  }

  public static final Include tryToCreateIncludeByReference(IncludeRequest request)
  {
    Template template = null;
    SdlReferenceNotFoundException error = null;

    try
    {
      // this may return a template, or it may throw an exception
      //  in the case where the target is an undefined reference
      //  but the tag doesn't have a *default
      template = tryToGetTemplateByReference(request);
    }
    catch (SdlReferenceNotFoundException e)
    {
      // A missing reference is turned into visible error text rather than propagated, and the
      // error is kept with the include.
      template = request.getScope().getSdlFactory().createErrorTextTemplate(e);
      error = e;
    }

    if (template == null)
    {
      return null;
    }
    // Not cacheable because the result depends on variables in the current scope.
    return SimpleStaticInclude.createUncacheableInstance(template, error);
  }

  public static final Template tryToGetTemplateByReference(IncludeRequest request) throws SdlReferenceNotFoundException
  {
    String target = request.getTargetTemplateSpecification();
    // Only targets starting with "*" are references; any other target returns null so the next
    // strategy is tried.
    if ((target != null) && target.startsWith("*"))
    {
      Scope scope = request.getScope();
      
      // *yield is looked up in the enclosing function's scope
      if ("*yield".equals(target))
      {
        // *yield must be resolved in the enclosing function's scope, not at the include site, to
        // reach the caller's body.
        scope = scope.findFunctionScope(request.getFunctionParentName());
      }
      
      // lookup the template dynamically 
      Object obj = scope.getVariable(target);
      // A variable of another type is ignored and falls through to *default as if unset.
      if (obj instanceof Template template)
      {
        return template;
      }
      // target specified a function that is not in scope in this template
      //  file, so we need to fall back to our body/default
      Attribute defaultAttribute = request.getTag().getAttributeByName("*default");
      if (defaultAttribute != null)
      {
        return defaultAttribute.getValue();
      }
      throw SdlReferenceNotFoundException.createDefaultInstanceForReferenceIncludeFailure(target);
    }

    return null;
  }

  //--------------------------------------------------------------------------

  public static final Include tryToCreateRemappedInclude(IncludeRequest request)
  {
    // map the include through the scope's function mapping
    // NOTE: functions are looked up by their fully qualified name
    Template remapped = tryToCreateRemappedInclude(request.getSource(), request.getTag(), request.getScope(), request.getTargetTemplateSpecification(), request.getFunctionParentName());
    if (remapped == null)
    {
      return null;
    }
    return SimpleStaticInclude.createUncacheableInstance(remapped);
  }
  
  public static final Template tryToCreateRemappedInclude(CompiledTemplate container, Tag tag, Scope scope, String target, String functionParentName)
  {
    // Remapping is on by default and a tag can opt out with remap="false".
    if (!tag.getBooleanAttributeValue("remap", scope, true))
    {
      return null;
    }
    Map<String,String> mapping = scope.getFunctionMapping();
    // The mapping is checked before qualifying so the common no-mapping case skips the string
    // work.
    if (mapping.isEmpty())
    {
      return null;
    }
    // Mapping keys are fully qualified names, so the target must be qualified before the lookup.
    target = fullyQualifyInclude(container, target);

    String override = mapping.get(target);
    if (override == null)
    {
      return null;
    }
    // A blank override means the function was redefined to output nothing; it yields an empty
    // pass-through tag, not a missing template.
    if (StringUtils.isBlank(override))
    {
      // don't include anything because this function was "redefined"
      //  to do nothing
      return new PassThroughTag();
    }
    return scope.getSdlFactory().getTemplate(container, override);
  }

  //--------------------------------------------------------------------------
  
  private static final String addFunctionBackToName(String name, int hash, String original)
  {
    if (hash != -1)
    {
      name += original.substring(hash);
    }
    return name;
  }

  private static final String fullyQualifyTemplateName(Supplier<String> getTemplateName, String name)
  {
    if (name.indexOf('.') == -1)
    {
      // its NOT qualified, so we have to make it so!
      String classname = getTemplateName.get();
      int period = classname.lastIndexOf('.');
      if (period == -1)
      {
        // A template with no package leaves an unqualified name as it is, at the top level.
      }
      else
      {
        name = classname.substring(0, period)+"."+name;
      }
    }
    return name;
  }

  //--------------------------------------------------------------------------
  
  /**
   * Use this to invoke a bunch of strategies against a request until one works.
   * <p>
   * Throws a ConfigurationException if no strategy returns a result.
   *  
   */
  public static final Include resolveInclude(IncludeRequest request, Iterable<? extends IncludeStrategy> strategies)
  {
    // Order matters: the first non-null include wins, so earlier strategies take priority.
    for (IncludeStrategy strategy : strategies)
    {
      Include include = strategy.getInclude(request);
      if (include != null)
      {
        return include;
      }
    }
    // Reached only when every strategy returns null, including an empty strategy list.
    throw new ConfigurationException("Failed to create an include for "+request.getTag()+".");
  }

  //--------------------------------------------------------------------------

  public static final void evalTemplate(Context context, String templateSpec, Consumer<? super Scope> scopeModifier, PrintWriter writer) throws IOException
  {
    SdlFactory factory = context.getSdlFactory();
    CompiledTemplate ct = factory.getCompiledTemplate(templateSpec);
    Tag tag = ct.getRoot();

    // Always a fresh global scope, so nothing leaks in from any scope already on the context; the
    // modifier can seed variables before evaluation starts.
    Scope scope = factory.createGlobalScope(ct, context, tag);
    if (scopeModifier != null)
    {
      scopeModifier.accept(scope);
    }
    tag.eval(scope, writer);
  }

  public static final void evalTemplateSafe(Context context, String templateSpec, Consumer<? super Scope> scopeModifier, PrintWriter writer) throws IOException
  {
    IOUtil.runIOOperationSafe(() -> evalTemplate(context, templateSpec, scopeModifier, writer));
  }
  
  //--------------------------------------------------------------------------

  public static final void evalRootBlock(Context context, String templateSpec, Consumer<? super Scope> scopeModifier, PrintWriter writer) throws IOException
  {
    SdlFactory factory = context.getSdlFactory();
    CompiledTemplate ct = factory.getCompiledTemplate(templateSpec);
    Tag tag = ct.getRootBlock();

    Scope scope = factory.createGlobalScope(ct, context, tag);
    if (scopeModifier != null)
    {
      scopeModifier.accept(scope);
    }
    tag.eval(scope, writer);
  }

  public static final void evalRootBlockSafe(Context context, String templateSpec, Consumer<? super Scope> scopeModifier, PrintWriter writer) throws IOException
  {
    IOUtil.runIOOperationSafe(()-> evalRootBlock(context, templateSpec, scopeModifier, writer));
  }

  //--------------------------------------------------------------------------

  public static final void evalBlock(Context context, String templateSpec, String blockName, Consumer<? super Scope> scopeModifier, PrintWriter writer) throws IOException
  {
    SdlFactory factory = context.getSdlFactory();
    CompiledTemplate ct = factory.getCompiledTemplate(templateSpec);
    Tag tag = ct.getBlock(blockName);

    Scope scope = factory.createGlobalScope(ct, context, tag);
    if (scopeModifier != null)
    {
      scopeModifier.accept(scope);
    }
    tag.eval(scope, writer);
  }

  public static final void evalBlockSafe(Context context, String templateSpec, String blockName, Consumer<? super Scope> scopeModifier, PrintWriter writer) throws IOException
  {
    IOUtil.runIOOperationSafe(() -> evalBlock(context, templateSpec, blockName, scopeModifier, writer));
  }

  //--------------------------------------------------------------------------

  public static final void evalBlock(Context context, String templateSpec, String blockName, Consumer<? super Scope> scopeModifier) throws IOException
  {
    SdlFactory factory = context.getSdlFactory();
    CompiledTemplate ct = factory.getCompiledTemplate(templateSpec);
    Tag tag = ct.getBlock(blockName);

    Scope scope = factory.createGlobalScope(ct, context, tag);
    if (scopeModifier != null)
    {
      scopeModifier.accept(scope);
    }
    // Evaluates for side effects only, as in modifying variables, with no writer.
    tag.evalIgnoringOutput(scope);
  }

  public static final void evalBlockSafe(Context context, String templateSpec, String blockName, Consumer<? super Scope> scopeModifier)
  {
    IOUtil.runIOOperationSafe(() -> evalBlock(context, templateSpec, blockName, scopeModifier));
  }
}
