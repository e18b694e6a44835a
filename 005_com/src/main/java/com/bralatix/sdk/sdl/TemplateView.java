/*
 * Base for views driven by a compiled template, which the view itself implements. init reads the
 * view configuration: volume index, search flag, response headers, link qualification, main entry
 * and all-projects mode. generate resolves the root block and builds a scope seeded with the main
 * entry and file. It may replace the root with an exported block named by the "f" URL parameter,
 * then evaluates into the context writer. init must run first, because generate relies on the main
 * entry and the journal request that init may install.
 */
package com.bralatix.sdk.sdl;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.EntryFormat;
import com.bralatix.sdk.view.StackedEntryFormat;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Function;

import org.apache.commons.lang3.ArrayUtils;

public abstract class TemplateView extends TractionView implements CompiledTemplate {
  public static final String PROP_CONTENT_TYPE            = "Content-type";
  public static final String PROP_CONTENT_DISPOSITION     = "Content-disposition";
  public static final String PROP_PRAGMA                  = "Pragma";
  public static final String PROP_VOLUME_INDEX            = "volumeindex";
  public static final String PROP_EXECUTE_SEARCH          = "executesearch";
  public static final String PROP_FORCE_ALL_PROJECTS      = "forceallprojects";
  /** Whether to request the exact entry or the potentially versioned entry in exact entry requests. Overrides the exactentry part of view configuration name. */
  public static final String PROP_EXACT_ENTRY             = "exactentry";
  public static final String PROP_MAIN_ENTRY              = "mainentry";
  public static final String PROP_MAIN_ENTRY_SETSDATE     = "mainentry_setsdate";
  public static final String PROP_FORCE_LOGIN             = "forcelogin";
  public static final String PROP_FULLY_QUALIFY_LINKS     = "fullyqualifylinks";
  public static final String PROP_FUNCTIONS               = "functions";
  
  /**
   * Used as a timer message source: true (start) gives the text, false gives an empty string.
   */
  private static final Function<Boolean,String> GET_ROOT_BLOCK_TIMER_MESSAGES =
      start -> start ? "getRootBlock..." : "";

  private static final Function<Boolean,String> EVAL_TIMER_MESSAGES =
      start -> start ? "getRootBlock..." : "";

  @Override
  public SDLException[] getWarnings() {
    // This view never reports warnings.
    return new SDLException[] { };
  }

  /**
   * Stays -1 until init runs, which falls back to 0 when the property is absent.
   */
  private int volumeIndex = -1;
  private boolean executesSearch = true;
  private Entry main = null;
  private File mainFile = null;

  @Override
  public Entry getMainEntry() {
    return main;
  }

  @Override
  public void setMainEntry(Entry e) {
    main = e;
  }

  @Override
  public File getMainFile() {
    return mainFile;
  }

  @Override
  public void setMainFile(File f) {
    mainFile = f;
  }

  @Override
  public boolean requiresCurrentProject() {
	  return false;
  }

  @Override
  protected void init(Context context) {
    Configuration config = viewConfiguration();
    volumeIndex = SimpleProperties.loadInt(config, PROP_VOLUME_INDEX, 0);
    executesSearch = SimpleProperties.loadBoolean(config, PROP_EXECUTE_SEARCH, true);

    // Headers are set during init, before generate writes any body, because a servlet response
    // ignores header changes once it is committed.
    setStandardHttpResponseHeaders();

    String fq = config.getProperty(PROP_FULLY_QUALIFY_LINKS);

    if (fq != null) {
      // Only an explicit setting changes the context. A true value gives mode 1, any other value
      // gives 0, and an absent property leaves the context's mode as it is.
      context.setFullyQualifyMode(NativeTypeConversion.string2boolean(fq, false) ? 1 : 0);
    }

    boolean single = SimpleProperties.loadBoolean(config, PROP_MAIN_ENTRY, false);
    if(single) {
      // Only the mainentry property makes this view load the URL's entry as its main entry.
      setMainEntry();
    }
    
    boolean forceAllProjects = SimpleProperties.loadBoolean(config, PROP_FORCE_ALL_PROJECTS, false);
    if(forceAllProjects) {
      forceAllProjects(this);
    }

  }

  private final void setStandardHttpResponseHeaders() {
    String contentType = getContentType();

    if(contentType != null) {
      context.getHttpResponse().setContentType(contentType);
    }

    String contentDisposition = getContentDispositionHeader();
    if(contentDisposition != null) {
      context.getServletResponse().setHeader("Content-Disposition", contentDisposition);
    }

    String pragmaHeader = getPragmaHeader();
    if(pragmaHeader != null) {
    	context.getServletResponse().setHeader(PROP_PRAGMA, pragmaHeader);
    }
  }

  private final void setMainEntry() {
    TractionId[] ids = context.getUrl().getEntries();
    // Only the first entry id in the URL is used. With none, main keeps its current value.
    if (ArrayUtils.getLength(ids) == 0) return;
    TractionId id = ids[0];
    Configuration config = viewConfiguration();

    try {
      // The exactentry property wins. Without it, a configuration named "exactentry" selects
      // getExactEntry and any other name selects getEntry.
      boolean exactEntryRequest = SimpleProperties.loadBoolean(config,PROP_EXACT_ENTRY, "exactentry".equals(config.getName()));

      main = exactEntryRequest ? context.getJournal().getExactEntry(ids[0], context.getDefaultJournalRequest()) :
        context.getJournal().getEntry(ids[0], context.getDefaultJournalRequest());

      // Show a draft main entry using draft preview mode.

      if (main.isDraft() && !jreq.isDraftPreviewMode()) {
        // The journal request is copied, not changed in place. The copy is then installed on the
        // context, as the main journal request, and in jreq, so every later query sees drafts.
        JournalRequest copy = jreq.copy();
        copy.setDraftPreviewMode(true);

        context.setDraftPreviewMode(true);
        context.setDefaultJournalRequest(copy);
        setMainJournalRequest(copy);

        jreq = copy;
      }
      
      // Moves the URL's start date to the entry's date with an end of "day", and sets the focus
      // range around that date. The same copy-then-install order keeps the earlier request
      // untouched.
      if(SimpleProperties.loadBoolean(config, PROP_MAIN_ENTRY_SETSDATE, false)) {
        Date msgdate = main.getDate();
        TractionUrl url = context.getUrl().copy();

        SimpleDateFormat dateformat = DateFormats.getUrlDateFormat();
        url.setSdate(dateformat.format(msgdate));
        url.setEdate("day");
        context.setUrl(url);

        JournalRequest copy = jreq.copy();
        copy.setFocusRange(new StandardDateRange(msgdate,10));
        context.setDefaultJournalRequest(copy);
        setMainJournalRequest(copy);

        jreq = copy;
      }

    } catch(AuthenticationException ae) {
      // Depending on the skin, an authentication failure either sends a login prompt or is only
      // logged. Either way generation goes on, with main left as it was.
      if (context.getViewAssembly().getSkin().getSingleEntryForcesLogin()) {
        Debug.view.println("Forcing login for single entry centered request (",ae,
            ") for ",id, ".");
        TractionSecurityException.sendLoginPrompt(ae, context);
      } else {
        Debug.logWarning(Debug.view,ae,"Failed to load " + id + " for single entry centered request.");
      }
    } catch(JournalException e) {
      // Other journal failures are logged, and the view renders without a main entry.
      Debug.logWarning(Debug.view,e,"Failed to load " + id + " for single entry centered request.");
    }

  }

  @Override
  public void generate() throws IOException {
    // The whole generation is timed. try-with-resources closes the timer even when evaluation
    // throws.
    try(Resource t = Stats.SDL.getTimer().start()) {
      generateImpl();
    }
  }
  
  private final void generateImpl() throws IOException {
    final SdlFactory sdl = context.getSdlFactory();

    Tag tag;
    try(Resource t = Debug.view.getTimer(GET_ROOT_BLOCK_TIMER_MESSAGES).start()) {
      tag = getRootBlock(sdl);
    }

    PrintWriter pw = context.getWriter();

    try(Resource t = Debug.view.getTimer(EVAL_TIMER_MESSAGES).start()) {
      // The scope is built around the root block, and the main entry and file become its current
      // items so the template can see them.
      final Scope scope = sdl.createScope(getTemplate(), context, tag);

      if(main != null) {
        scope.setCurrentEntry(main);
      }

      if(mainFile != null) {
        scope.setCurrentFile(mainFile);
      }
      
      // Registered on the context before evaluation so that code reached during eval can find the
      // active scope.
      context.setCurrentScope(scope);
      
      // The swap happens after the scope is created, so the scope keeps the root block while the
      // exported block is evaluated.
      tag = getRequestedFunction(tag,sdl);
      
      tag.eval(scope, pw);
    }

    // Flushes so buffered output reaches the response.
    pw.flush();
  }
  
  protected final Tag getRequestedFunction(Tag defaultFunction, SdlFactory sdl) {
    // Without an "f" parameter the root block is evaluated.
    String function = context.getUrl().getParameter("f");
    
    if(function ==null)
      return defaultFunction;
    
    // The name must appear in the functions property. For example, with f=sidebar and "sidebar"
    // listed, getBlock supplies the block. If the name is listed but has no block, a
    // ConfigurationException is thrown; if it is not listed, a not-found exception is thrown.
    if(SimpleProperties.loadSet(viewConfiguration(),PROP_FUNCTIONS).contains(function)) {
      
      Tag block = getBlock(sdl,function);
      
      if(block == null)
        throw new ConfigurationException("No block/function found for exported function '" + function + "'.");
      else
        return block;
    } else {
      throw new GenericNotFoundMessageException(
          "There was no function named '" + function + "' exported by the " + viewConfiguration().getName() +
          " view in the " + skin().getName() + " skin.");
    }
  }

  @Override
  public int getVolumeIndex() {
    return volumeIndex;
  }

  @Override
  public boolean canExecuteSearch() {
    return executesSearch;
  }

@Override
  protected EntryFormat createDefaultEntryFormat() {
    return new StackedEntryFormat();
  }

  public CompiledTemplate getTemplate() {
    // The view serves as its own compiled template.
    return this;
  }

  @Override
  public String getTemplateName() {
    // The concrete class name identifies the template.
    return this.getClass().getName();
  }

  protected String getContentType() {
    return SimpleProperties.loadString(viewConfiguration(), PROP_CONTENT_TYPE);
  }

  protected String getContentDispositionHeader() {
    return SimpleProperties.loadString(viewConfiguration(), PROP_CONTENT_DISPOSITION);
  }

  protected String getPragmaHeader() {
	return SimpleProperties.loadString(viewConfiguration(), PROP_PRAGMA);
  }
}
