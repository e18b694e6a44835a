/*
 * Decorates an entry by rendering an SDL template through an SDLRenderer. The renderer is created
 * once per decorator, with options that defer error comments to an overridable hook and cap
 * same-type recursion at 5. Each decorate call wraps the entry, scope and writer in an
 * EntryTarget, which the renderer queries for the template, data id, scope changes and depth
 * limits. By default the template is the configured "sdl" property, and subclasses may override
 * getTemplate, modifyScope, renderHtmlCommentOnDecorationError and
 * getRecursionDepthCountVariableName.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SDLRenderer;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.DebugWriter;

import java.io.IOException;
import java.io.PrintWriter;

public class SDLEntryDecorator extends EntryDecorator
{
   /**
    * The options forward to this decorator, so its toString and overridable error hook apply to
    * every render.
    */
   private final SDLRenderer.Options renderOptions =
      new SDLRenderer.Options()
      {
         @Override
         public final String toString()
         {
            return SDLEntryDecorator.this.toString();
         }


         @Override
         public final boolean renderHtmlCommentOnError(Exception e)
         {
            return SDLEntryDecorator.this.renderHtmlCommentOnDecorationError(e);
         }


         @Override
         public final int getMaximumRecursionDepthForSameType(Scope scope)
         {
            // The same limit of 5 applies whatever the scope.
            return MAX_RECURSION_DEPTH_OF_SAME_TYPE;
         }


         @Override
         public final DebugWriter getDebugWriter()
         {
            return Debug.render;
         }


         @Override
         public final String getTypeName()
         {
            return "SDLEntryDecorator";
         }
      };

   /**
    * Holds one render call's entry, scope and writer; a new target is built for each decoration.
    */
   private final class EntryTarget
      implements SDLRenderer.Target
   {
      private final Entry entry;
      private final Scope scope;
      private final PrintWriter out;

      private EntryTarget(
         Entry entry,
         Scope scope,
         PrintWriter out)
      {
         this.entry = entry;
         this.scope = scope;
         this.out = out;
      }

      @Override
      public final String toString()
      {
         return this.entry.toString();
      }


      @Override
      public final String getTemplateSpec()
      {
         // The template is fetched through the overridable getTemplate on each request, with this
         // target's entry and scope.
         return getTemplate(this.entry, this.scope);
      }

      @Override
      public final Scope getCurrentScope()
      {
         return this.scope;
      }

      @Override
      public final PrintWriter getWriter()
      {
         return this.out;
      }

      @Override
      public final String getDataId()
      {
         // exact is checked before current, so an entry that is both gives "id-exact". An entry
         // that is neither gives "id-" with a trailing dash.
         String mode;
         
         if (this.entry.isExact())
            mode = "exact";
         else if (this.entry.isCurrent())
            mode = "current";
         else
            mode = "";
            
         return this.entry.getTractionId().toString() + "-" + mode;
      }

      @Override
      public final boolean modifyScope(Scope scope)
      {
         // Uses the scope the renderer passes in, which need not be the stored one.
         return modifyScopeForRendering(this.entry, scope);
      }
      
      @Override
      public String getRecursionDepthCountVariableName()
      {
         // By default this is null, from the decorator's hook.
         return SDLEntryDecorator.this.getRecursionDepthCountVariableName(this.entry, this.scope);
      }
      
      @Override
      public final int getMaximumRecursionDepthCount()
      {
         return MAX_RECURSION_DEPTH_COUNT;
      }
   }
   
   
   private static final int MAX_RECURSION_DEPTH_COUNT = 2;
   
   private static final int MAX_RECURSION_DEPTH_OF_SAME_TYPE = 5;
   
   /**
    * This must stay below renderOptions: field initializers run in textual order, and
    * renderOptions would still be null if it came later.
    */
   private final SDLRenderer renderer =
      SDLRenderer.createInstance(this.renderOptions);

   /**
    * Loaded by setConfiguration with no default, and returned unchanged by getTemplate unless a
    * subclass overrides it.
    */
   private volatile String sdltemplate;


   @Override
   public boolean validateConfiguration(Configuration config, PrintWriter errorStream)
   {
      // Valid only if the sdl property passes the non-empty check.
      if (requireNonEmptyProperty("sdl", config, errorStream))
         return true;

      return false;
   }


   @Override
   public void setConfiguration(Configuration config)
   {
      super.setConfiguration(config);

      this.sdltemplate = SimpleProperties.loadString(config, "sdl");
   }


   @Override
   public void decorate(Entry entry, PrintWriter out)
      throws IOException
   {
      // Renders in the context's current scope.
      defaultDecorate(entry, out);
   }

   /**
    * The default hook leaves the scope as it is and returns true; the result goes back to the
    * renderer through EntryTarget.
    */
   public boolean modifyScope(Entry entry, Scope scope)
   {
      return true;
   }


   protected String getTemplate(Entry entry, Scope scope)
   {
      return this.sdltemplate;
   }


   protected final void defaultDecorate(Entry entry, PrintWriter out)
      throws IOException
   {
      decorateUsingSdl(entry, entry.getContext().getCurrentScope(), out);
   }


   protected final void decorateUsingSdl(Entry entry, Scope scope, PrintWriter out)
      throws IOException
   {
      this.renderer.render(new EntryTarget(entry, scope, out));
   }


   protected boolean renderHtmlCommentOnDecorationError(Exception e)
   {
      // By default, errors are rendered as HTML comments.
      return true;
   }

   protected String getRecursionDepthCountVariableName(
      Entry entry, 
      Scope scope)
   {
      return null;
   }
   
   private final boolean modifyScopeForRendering(Entry entry, Scope scope)
   {
      // The current entry is set before the subclass hook runs, so the hook already sees it in
      // scope.
      scope.setCurrentEntry(entry);

      return modifyScope(entry, scope);
   }
}
