/*
 * Includes another template by evaluating it in a child scope of the caller's scope. The
 * subclass's getInclude supplies the template. eval copies the tag's attributes into the child
 * scope as variables and exposes the tag body there as *yield. It then evaluates the include with
 * the context's current scope switched to the child scope, and restores the previous scope
 * afterwards. getRemappedInclude and getDynamicInclude redirect a target through the scope's
 * function mapping and build it with the SdlFactory, recording dependencies on the containing
 * template. getVirtualChildren shows a static include's children, preceded by a tag that sets the
 * attributes.
 */
package com.bralatix.sdk.sdl;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.tag.lang.LoopAlways;
import com.bralatix.sdk.sdl.tag.NoOp;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Map;
import java.util.function.Predicate;

public abstract class IncludeTag extends Tag
{
   // attribute indicating the template to include (can be variable or an actual path)
   public static final String ATTR_TEMPLATE = "template";
   public static final String ATTR_VARIABLE = "variable";
   public static final String ATTR_MODULE = "module";
   public static final String TEMPLATE_REFERENCE_PREFIX = "*";
   public static final String VAR_YIELD_TEMPLATE_REFERENCE = "*yield";

   public static final String ATTR_REMAP = "remap";

   protected IncludeTag(CompiledTemplate container)
   {
      // The container may be null; getRemappedInclude then takes the SdlFactory from the scope's
      // context, and getDynamicInclude skips dependency registration.
      container_ = container;
   }

   protected volatile CompiledTemplate container_ = null;

   protected abstract boolean isStaticInclude();
   public abstract String getTagNameForStack(Scope scope);
   public abstract Template getInclude( Scope scope );
   
   public Template[] getVirtualChildren(Scope scope, boolean[] canCacheResult)
   {
      // Cleared first, so a dynamic or non-Tag include reports an uncacheable result; the nested
      // getVirtualChildren call may set it again.
      canCacheResult[0] = false;
      if (isStaticInclude())
      {
         Template include = getInclude(scope);
         if(include instanceof Tag)
         {
            Template[] children = ((Tag)include).getVirtualChildren(scope, canCacheResult);
            Template[] ret = new Template[children.length+1];
            // The attribute-setting tag goes first so its variables exist before the included
            // children run; for 3 children the result has 4 entries.
            ret[0] = new IncludeAttributesTag(getAttributes().toArray(new Attribute[0]));
            System.arraycopy(children, 0, ret, 1, children.length);
            return ret;            
         }
      }
      return new Template[0];
   }
   
   /**
    * Returns null when the mapping is empty, has no entry for the qualified target, maps it to an
    * empty string, or the remap attribute is false (remap defaults to true).
    */
   public Template getRemappedInclude(Scope scope, String target, boolean isFullyQualified)
   {
      Template ret = null;
      
      Map<String,String> mapping = scope.getFunctionMapping();
      if( !mapping.isEmpty() )
      {
         SdlFactory sdl = container_ != null ? container_.getSdlFactory() : scope.getContext().getSdlFactory();
         // need to fully qualify the include if its not already
         // mapping only works on fully qualified includes
         if( !isFullyQualified ) {
           // The function mapping is keyed by fully qualified names, so a relative target is
           // qualified against the container before the lookup.
           target = sdl.fullyQualifyInclude(container_, target);
         }
             
         String override = mapping.get(target);
         if( override != null )
         {
            if( override.length() > 0 && NativeTypeConversion.string2boolean(getAttributeValue(ATTR_REMAP, scope, null), true) ) {
              ret = getDynamicInclude(sdl, scope, override);
            }
         }
      }
      
      return ret;
   }

   public Template getDynamicInclude(SdlFactory sdl, Scope scope, String target) 
   {
      Template include;
      HashSet<CompiledTemplate> dependencies = new HashSet<CompiledTemplate>();
      // createInclude fills the dependencies set with the templates the include was built from.
      include = sdl.createInclude(container_, 1, target, dependencies);

      if (container_ != null)
      {
         // record the templates this include depends on
         container_.registerDependencies(dependencies);
      }

      if(include == null)
      {
         // print it out to mark it in the page for debuging
         reportIncludeError(scope, "Include failed. Template not found: '" + target + "'");
         // A missing template does not abort the page; this marker comment is rendered in its
         // place instead.
         include = new Text("<!--XXX include failed. template not found: '" + target + "' XXX-->");
      }

      return include;
   }

   /**
    * The message gets this tag's position and the scope's stack trace appended, and is printed
    * only while SDL debugging is on.
    */
   protected void reportIncludeError(Scope scope, String message)
   {
      //only reported when SDL debugging is enabled
      if (Debug.sdl.enabled()) {
	      StringBuffer stackbuffer = new StringBuffer();
	      stackbuffer.append(message + " at");
	      addToStack(scope,stackbuffer);
	      scope.buildStackTrace(stackbuffer);
          Debug.sdl.println(stackbuffer);
      }
   }
   
   /**
    * Rejects only the first attribute carrying the given name; later attributes with that name,
    * and all others, are accepted. The flag is consumed by that first match, so each use needs a
    * fresh instance.
    */
   protected static final class DefaultAutoAttributeVariableSetterRules implements Predicate<Attribute>
   {
      private boolean needToSkipFirstNamedAttribute = true;
      private final String attrNameToSkip;
      public DefaultAutoAttributeVariableSetterRules(String attrNameToSkip)
      {
         this.attrNameToSkip=attrNameToSkip;
      }
      
      @Override
      public final boolean test(Attribute attr)
      {
         final String name = attr.getName();
         if(this.attrNameToSkip.equals(name) && needToSkipFirstNamedAttribute)
         {
            needToSkipFirstNamedAttribute = false;
            return false;
         }
         return true;
      }
   }
   
   protected Predicate<Attribute> getAutoAttributeVariableSetterRules(Scope scope)
   {
      // A new instance per call, because the skip flag is single-use; subclasses can override this
      // to choose which attributes become variables.
      return new DefaultAutoAttributeVariableSetterRules(IncludeTag.ATTR_TEMPLATE);
   }
   
   public void eval(Scope scope, PrintWriter out) throws IOException
   {
      Template include = getInclude(scope);
      
      if (include == null)
         return;
      
      // Attribute variables and *yield are set on this child scope, not on the caller's scope.
      Scope s = scope.create(this);
      final Predicate<Attribute> shouldSetVarForAttr=getAutoAttributeVariableSetterRules(scope);
      
      //expose the tag's attributes as variables in the included template's scope
      Attribute attrs[] = getAttributes().toArray(new Attribute[0]);
      for(int i = 0; i < attrs.length; i++)
         if(shouldSetVarForAttr.test(attrs[i]))
            IncludeTag.setAttributeInScope(s, attrs[i]);

      Context context = scope.getContext();
      Scope oldscope = null;
      try
      {
         // The previous current scope is kept so the finally block restores it even when the
         // include throws.
         oldscope = setCurrentScope(context, s);
         if( hasChildren() )
         {
            //expose the tag body to the included template as *yield
        	NoOp yield = new NoOp();
        	// The body is wrapped in a NoOp so the included template can evaluate it through the
        	// *yield variable.
        	yield.setChildren(getChildren());
            s.setVariable("*yield", yield);
         }
         include.eval(s, out);
      }
      finally
      {
         setCurrentScope(context, oldscope);
      }
   }
   
   public static final boolean isReferenceVariable(String name)
   {
      return name.startsWith("*");
   }
   
   public static final void setAttributeInScope(Scope scope, Attribute attribute)
   {
      String name = attribute.getName();
      // For a name such as "*x" the raw attribute value is stored unevaluated, as a reference;
      // other attributes are evaluated in the target scope first.
      if( isReferenceVariable(name) )
         scope.setVariable(name, attribute.getValue());
      else
         scope.setVariable(name, attribute.eval(scope));
   }
   
   //sets the given attributes as variables in the scope it is evaluated in
   public static final class IncludeAttributesTag extends LoopAlways
   {
      private final Attribute[] attrs;
      public IncludeAttributesTag(Attribute[] attrs)
      {
         this.attrs = attrs;
      }
      
      /**
       * Runs in the scope it is given, without creating a child scope, and writes nothing to out.
       */
      public void eval(Scope scope, PrintWriter out) throws IOException
      {
         for(int i = 0; i < attrs.length; i++)
            setAttributeInScope(scope, attrs[i]);
      }
   }
}
