package tsi.sdk.gwt.sdl;

import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.IOUtil;
import com.tractionsoftware.commons.util.ThreadsUtil;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.config.ConfigurationManager;
import tsi.config.GwtFactory;
import tsi.config.GwtWidgetConfig;
import tsi.config.SdlFactory_;
import tsi.sdk.sdl.Tokenizer;

import util.admin.Util;

/**
 * GWT code generator
 * 
 * Evaluates the SDL template of each configured GWT widget. Widgets without a template
 * or whose template fails to compile are reported on standard error.
 */
public final class GwtGenerator {
  
  /**
   * Configured and initialized state for this generator, which allows
   * the same static methods to be used either from a command-line
   * invocation or from within a running server
   */
  public static final class GeneratorState implements AutoCloseable {
    private final SdlFactory_ sdl;
    private final GwtFactory gwt;
    private final PrintWriter err;
    
    /**
     * Reuses the server's factories, so the configuration must already be initialized or this
     * throws IllegalStateException.
     */
    public static final GeneratorState createInstanceForRunningServer() {
      if (!ConfigurationManager.isInitialized()) throw new IllegalStateException();
      return new GeneratorState(ConfigurationManager.getSdlFactory(), ConfigurationManager.getGwtFactory());
    }
    
    /**
     * Initialize a new SDL factory and GWT factory from the configuration location.
     * Only the GWT and SDL configuration is initialized.
     */
    private static final GeneratorState createInstanceForCommandLine() {
      // A standalone run builds its own factories from the "config" location, covering only SDL
      // and GWT.
      SdlFactory_ sdl = new SdlFactory_();
      sdl.init("config", false);

      GwtFactory gwt = new GwtFactory();
      gwt.init("config");

      return new GeneratorState(sdl, gwt);
    }
    
    private GeneratorState(SdlFactory_ sdl, GwtFactory gwt) {
      this.sdl = sdl;
      this.gwt = gwt;
      // The writer wraps System.err so that close() flushes it without closing standard error.
      this.err = IOUtil.getFlushInsteadOfClosePrintWriter(System.err);
    }
    
    @Override
    public final void close() {
      // nothing except to close the PrintWriter
      err.close();
    }
    
    public final SdlFactory sdlFactory() {
      return sdl;
    }
    
    public final GwtFactory gwtFactory() {
      return gwt;
    }
  }

  /** 
   * Compiles all widgets, or only the widgets named in the arguments
   */
  public static final void main(String[] args) throws IOException {
    // The i18n tag name must be set before any template is compiled so that message tags tokenize
    // as gwt.msg.
    ThreadsUtil.tryToSetCurrentThreadName("GwtGenerator");
    Util.basicInitForOtherProcess();
    Tokenizer.setI18nMsgTagName("gwt.msg");
    
    try (GeneratorState state = GeneratorState.createInstanceForCommandLine()) {
      // With no arguments every widget is built. Unknown widget names are reported and skipped,
      // and the run continues.
      if (args.length == 0) {
        compileAll(state);
      } else {
        for (String arg : args) {
          GwtWidgetConfig widget = state.gwt.getWidget(arg);
          if (widget == null) {
            state.err.println("Widget not found: " + arg);
          } else {
            compile(state, widget);
          }
        }
      }
    }
  }
  
  public static final void compileAll(GeneratorState state) throws IOException {
    for (GwtWidgetConfig widget : state.gwt.getWidgets()) {
      compile(state, widget);
    }
  }
  
  public static final void compile(GeneratorState state, GwtWidgetConfig widget) throws IOException {
    // now we have the result, as long as we supplied a generator SDL
    CompiledTemplate template = widget.getTemplate(state.sdl);
    // A missing template and a failed compile are both only reported, so one bad widget does not
    // stop compileAll.
    if (template == null) {
      state.err.println("Nothing to do for " + widget + " (no SDL template)");
    } else if (!template.isValid()) {
      state.err.println("SDL compilation for " + widget + " failed: " + template.getFatalError());
    } else {
      // now we have a valid template, so let's create a scope from
      // it and evaluate it
      Tag root = template.getRootBlock(state.sdl);
      Scope scope = state.sdl.createScope(template, null, root);
      // Templates reach the factories through this scope entry, which includeSdl requires.
      scope.setCurrent(GeneratorState.class, state);
      // The generated output goes to standard error.
      root.eval(scope, state.err);
    }
  }
}
