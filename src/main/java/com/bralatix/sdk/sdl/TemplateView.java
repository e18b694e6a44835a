/*
 * A view that is also its own compiled template. The constructor reads the volume index, the
 * search flag and the link-qualification mode from the view's config and sets the HTTP response
 * headers. generate times the whole run, fetches the root block, and builds a global scope from
 * it. It then registers that scope on the context, swaps in an exported function block if the URL
 * asks for one, evaluates it into the context writer and flushes.
 */
package com.bralatix.sdk.sdl;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.EntryFormat;
import com.bralatix.sdk.view.StackedEntryFormat;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.function.Function;

public abstract class TemplateView extends TractionView implements CompiledTemplate {

   public static final String PROP_CONTENT_TYPE = "Content-type";
   public static final String PROP_CONTENT_DISPOSITION = "Content-disposition";
   public static final String PROP_PRAGMA = "Pragma";
   public static final String PROP_VOLUME_INDEX = "volumeindex";
   public static final String PROP_EXECUTE_SEARCH = "executesearch";
   public static final String PROP_FORCE_LOGIN = "forcelogin";
   public static final String PROP_FULLY_QUALIFY_LINKS = "fullyqualifylinks";
   public static final String PROP_FUNCTIONS = "functions";

   private final int volumeIndex;
   private final boolean executesSearch;
   
   /**
    * Given true it yields the label shown when the timer starts, otherwise an empty string;
    * EVAL_TIMER_MESSAGES below works the same way.
    */
   private static final Function<Boolean, String> GET_ROOT_BLOCK_TIMER_MESSAGES = (start) -> {
      if (start) {
         return "getRootBlock...";
      } else {
         return "";
      }
   };

   private static final Function<Boolean, String> EVAL_TIMER_MESSAGES = (start) -> {
      if (start) {
         return "eval...";
      } else {
         return "";
      }
   };

   
   public TemplateView(ViewAssembly assembly) {
      super(assembly);
      
      // An absent volumeindex gives 0 and an absent executesearch gives true.
      this.volumeIndex = SimpleProperties.loadInt(config, PROP_VOLUME_INDEX, 0);
      this.executesSearch = SimpleProperties.loadBoolean(config, PROP_EXECUTE_SEARCH, true);
      
      // The header getters can be overridden, and here they run during this constructor, before
      // any subclass field is assigned.
      setStandardHttpResponseHeaders();
      String fq = config.getProperty(PROP_FULLY_QUALIFY_LINKS);
      // The context's fully-qualify mode is changed only when the property is present: "true" sets
      // mode 1 and "false" sets 0.
      if (fq != null) {
         this.context.setFullyQualifyMode(NativeTypeConversion.string2boolean(fq, false) ? 1 : 0);
      }
   }

   @Override public List<SDLException> getWarnings() {
      return ImmutableList.of();
   }

   @Override
   public boolean requiresCurrentProject() {
      return false;
   }

   /**
    * Each header is set only when its getter returns non-null, so a view without these properties
    * leaves the response defaults untouched.
    */
   private final void setStandardHttpResponseHeaders() {
      TractionResponse response = context.getResponse();
      
      String contentType = getContentType();
      if (contentType != null) {
         response.setContentType(contentType);         
      }
      
      String contentDisposition = getContentDispositionHeader();
      if (contentDisposition != null) {
         response.setHeader("Content-Disposition", contentDisposition);
      }
      
      String pragmaHeader = getPragmaHeader();
      if (pragmaHeader != null) {
         response.setHeader("Pragma", pragmaHeader);
      }
   }
   
   @Override
   public void generate() throws IOException {

      // try-with-resources stops the SDL timer even when generation throws.
      try (Resource runningTimer = Stats.SDL.getTimer().start()) {
         generateImpl();
      }
   }


   private final void generateImpl() throws IOException {
      SdlFactory sdl = context.getSdlFactory();

      Tag tag;
      try (Resource runningTimer = Debug.view.getTimer(GET_ROOT_BLOCK_TIMER_MESSAGES).start()) {
         tag = getRootBlock();
      }

      PrintWriter pw = context.getWriter();

      try (Resource runningTimer = Debug.view.getTimer(EVAL_TIMER_MESSAGES).start()) {
         // The scope is always built from the root tag, even when a function block is evaluated
         // below, so the function runs with the root block's global scope.
         Scope scope = sdl.createGlobalScope(getTemplate(), context, tag);
         setMainObjects(scope);
         // The scope is registered on the context before evaluation starts, so code reached during
         // tag.eval can find it there.
         context.setCurrentScope(scope);
         tag = getRequestedFunction(tag, sdl);
         tag.eval(scope, pw);
      }

      // Reached only when evaluation succeeds, and after the eval timer has closed, so flushing is
      // not counted in that timer.
      pw.flush();
   }

   /**
    * With no "f" URL parameter the root tag comes back unchanged. For example, ?f=sidebar with
    * "sidebar" listed in the functions property returns getBlock("sidebar"). A listed name without
    * a block throws ConfigurationException, and an unlisted name throws
    * GenericNotFoundMessageException.
    */
   protected final Tag getRequestedFunction(Tag tag, SdlFactory sdl) {
      String function = context.getUrl().getParameter("f");
      if (function == null) {
         return tag;
      }
      if (SimpleProperties.loadSet(config, PROP_FUNCTIONS).contains(function)) {
         Tag block = getBlock(function);
         if (block == null) {
            throw new ConfigurationException("No block/function found for exported function '" + function + "'.");
         }
         return block;
      }
      throw new GenericNotFoundMessageException("There was no function named '" + function +
            "' exported by the " + config.getName() + " view in the " + skin.getName() + " skin.");
   }

   @Override public int getVolumeIndex() {
      return volumeIndex;
   }

   @Override public boolean canExecuteSearch() {
      return executesSearch;
   }
   
   @Override protected EntryFormat createDefaultEntryFormat() {
      return new StackedEntryFormat();
   }

   public CompiledTemplate getTemplate() {
      // Returns the view itself, which is the template that generateImpl passes to
      // createGlobalScope.
      return this;
   }
   
   @Override
   public String getTemplateName() {
      // The runtime subclass name, so each concrete view reports a different template name.
      return getClass().getName();
   }

   /**
    * Subclasses can override these three getters; returning null skips the matching header.
    */
   protected String getContentType() {
      return SimpleProperties.loadString(config, PROP_CONTENT_TYPE);
   }
   
   protected String getContentDispositionHeader() {
      return SimpleProperties.loadString(config, PROP_CONTENT_DISPOSITION);
   }
   
   protected String getPragmaHeader() {
      return SimpleProperties.loadString(config, PROP_PRAGMA);
   }
}
