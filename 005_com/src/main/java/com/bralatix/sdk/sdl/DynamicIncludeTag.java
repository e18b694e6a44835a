/*
 * Resolves the template an include tag should run from its template attribute. Targets starting
 * with * are looked up as template variables, and *yield is fetched from the scope of the named
 * parent function. Such lookups fall back to a *default attribute or to an error-marker Text.
 * Other targets first try a function remapping and then a compiled include. That compiled include
 * is cached only when the template attribute is fixed text.
 */
package com.bralatix.sdk.sdl;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.tag.NoOp;
import com.bralatix.sdk.sdl.tag.content.ProxyIncludeTag;
import com.bralatix.sdk.util.log.Debug;

public class DynamicIncludeTag extends IncludeTag
{
   public DynamicIncludeTag(CompiledTemplate container, String functionParentName)
   {
      super(container);
      this.functionParentName = functionParentName;
   }
   
   protected DynamicIncludeTag()
   {
      this(null, null);
   }

   public Configuration getConfiguration()
   {
      return getConfigurationOrEmptyConfiguration("[dynamic include SDL tag]");
   }
   
   /**
    * Static only when the template attribute exists and is fixed text, so the target cannot change
    * between evaluations.
    */
   protected boolean isStaticInclude()
   {
      Attribute template = getAttributeByName(ATTR_TEMPLATE);
      return template != null && template.isFixedText();
   }
   
   private volatile Template include_ = null;
   private volatile String fqIncludeName_ = null;
   
   protected String getTarget(Scope scope)
   {
      if( this instanceof ProxyIncludeTag ) {    
    	 Debug.log.println("proxy include");
      }
      
      String ret = null;
      // fqIncludeName_ is only filled for fixed-text attributes, so a dynamic target is
      // re-evaluated against each scope.
      if( fqIncludeName_ != null )
         ret = fqIncludeName_;
      else
      {
         Attribute template = getAttributeByName(ATTR_TEMPLATE);
         if( template != null )
         {
            ret = template.eval(scope);
            if( template.isFixedText() ) {
               fqIncludeName_ = ret;
            }
         }
      }

      return ret;
   }

   public String getTagNameForStack(Scope scope)
   {
      return getTarget(scope);
   }

   private final String functionParentName;

   public Template getInclude(Scope scope)
   {
      String target = getTarget(scope);

      Template include;
      // A missing or blank target yields a NoOp, so the include renders nothing.
      if( target == null || target.trim().length() == 0 ) {
         include = new NoOp();
      }
      else
      {
         if(target.startsWith("*"))
         {
            Scope functionScope;

            if( VAR_YIELD_TEMPLATE_REFERENCE.equals(target) )
            {
               // *yield holds the body of the calling include tag, so it is looked up through
               // findFunctionScope with functionParentName rather than in the current scope.
               functionScope = scope.findFunctionScope(functionParentName);
            }
            else
            {
               functionScope = scope;
            }
            
            Object obj = functionScope.getVariable(target);
            if(obj instanceof Template)
            {
               include = (Template)obj;
            }
            else
            {
               // A variable that holds no Template falls back to the *default attribute's value.
               // Without one, an error is reported and an HTML comment marker is rendered.
               Attribute defaultAttribute = getAttributeByName("*default");
               if(defaultAttribute!=null)
                  include = defaultAttribute.getValue();
               else
               {
                  reportIncludeError(scope, "Include failed. Template not found: '" + target + "'" +
                                    " and no *default attribute");
                  include = new Text("<!--XXX include failed. template not found: '"
                                    + target + "' and no *default attribute XXX-->");
               }
            }
         }
         else
         {
            SdlFactory sdl = container_ != null ? container_.getSdlFactory() : scope.getContext().getSdlFactory();
			
            // A function-mapping override, when present, takes precedence over the cache and is
            // never stored in include_.
            include = getRemappedInclude(scope, target, false);

            if( include == null ) {
               // use the cached include if there is one, otherwise compile it;
               // only fixed-text targets get cached
               if( include_ != null ) {
                  include = include_;
               } else {
                  include = getDynamicInclude(sdl, scope, target);
                  if( fqIncludeName_ != null )
                     include_ = include;
               }
            }
         }
      }

      return include;
   }
}
