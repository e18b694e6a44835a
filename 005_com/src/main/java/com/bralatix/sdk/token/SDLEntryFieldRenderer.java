/*
 * Renders an entry field's value by evaluating an SDL template against the entry's context. render
 * asks the context's SDL factory for an evaluator, lets modifyScope prepare the evaluator's scope,
 * and evaluates only if modifyScope returns true. Any exception on the way is logged and written
 * out as an HTML comment. modifyScope sets the current entry, lets the field and the
 * single-argument scope hook add variables, then binds "*-link" to an include of a per-object-type
 * decorator template when one is configured and defined.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class SDLEntryFieldRenderer extends EntryFieldRenderer
{
   /**
    * <p>
    * Format of the name of the entry field renderer configuration property 
    * that names the <em>decorator</em> template for an entry field's object 
    * type.
    * </p>
    * 
    * @see  #getObjectDecoratorFunctionSpec(EntryField)
    */
   protected static final String ENTRY_FIELD_RENDERER_PROP_NAME_SDL_X_DECORATOR_FUNCTION_FORMAT =
      "sdl_{0}_decorator";
   
   /**
    * Null when the sdl property is absent.
    */
   private volatile String sdltemplate;


   @Override
   public void setConfiguration(Configuration config)
   {
      super.setConfiguration(config);

      this.sdltemplate = SimpleProperties.loadString(config, "sdl", null);
   }


   @Override
   public final void render(Entry entry, PrintWriter out)
      throws IOException
   {
      // A null entry is logged, and nothing is written.
      if (entry == null)
      {
         Debug.logWarning("No Entry was supplied to render " + this);

         return;
      }

      // Overridable per entry; the base version returns the configured template.
      String mytemplate = getTemplate(entry);

      Context context = entry.getContext();
      try
      {
         SdlEvaluator eval =
            context.getSdlFactory().createSdlEvaluator(context, mytemplate);

         // An invalid evaluator logs a warning and writes nothing.
         if (!eval.isValid())
         {
            Debug.logWarning("Could not find template for " + getConfiguration().getName() + " entry field renderer.");
         }
         else
         {
            if (modifyScope(eval.getScope(), entry))
               eval.eval(out);
         }
      }
      catch (Exception e)
      {
         Debug.logWarning(
            Debug.render,
            e,
            "Unable to render entry field " +
            "value for '" + getName() +
            "' renderer for " + entry +
            " using the SDL template " + mytemplate);

         // The exception's toString goes into the output, so the page shows an HTML comment in
         // place of the value.
         out.print("<!-- " + e + " -->");
      }
   }

   @Override
   protected final boolean validateConfigurationCustom(
         Configuration config,
         PrintWriter errorStream)
   {
      // Valid only if sdl passes the non-empty check.
      if (requireNonEmptyProperty("sdl", config, errorStream))
         return true;

      return false;
   }

   public String getTemplate(Entry entry)
   {
      return this.sdltemplate;
   }

   
   protected boolean modifyScope(Scope scope, Entry entry)
   {
      EntryField entryField = getEntryField();
      
      // Because render calls this inside its try block, a missing entry field ends up as the HTML
      // error comment.
      Objects.requireNonNull(entryField, "EntryField");

      scope.setCurrentEntry(entry);
      
      entryField.modifyScope(scope, entry);
      
      // The single-argument overload runs after the field's own changes, so it can override them.
      modifyScope(scope);
      
      String objectDecoratorFunctionSpec = 
         getObjectDecoratorFunctionSpec(entryField);
      
      // "*-link" is bound only if the spec is non-blank and the SDL factory reports the template
      // as defined; otherwise the variable is not set here.
      if (StringUtils.isNotBlank(objectDecoratorFunctionSpec) && 
          scope.getContext().getSdlFactory().isTemplateDefined(objectDecoratorFunctionSpec))
      {
         scope.setVariable(
            "*-link",
            scope.getContext().getSdlFactory().createInclude(objectDecoratorFunctionSpec));
      }

      return true;
   }
   
   protected String getObjectDecoratorFunctionSpec(EntryField field)
   {
      String objectTypeName = field.getObjectTypeName();

      if (StringUtils.isNotBlank(objectTypeName))
      {
         // For object type "user", this looks up the property "sdl_user_decorator".
         String propName =
            MessageFormat.format(
               ENTRY_FIELD_RENDERER_PROP_NAME_SDL_X_DECORATOR_FUNCTION_FORMAT,
               objectTypeName);

         return getConfiguration().getProperty(propName);
      }
      
      // A blank object type means there is no decorator spec.
      return null;
   }
}
