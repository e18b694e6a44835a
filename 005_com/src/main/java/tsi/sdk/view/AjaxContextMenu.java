/*
 * Produces a context menu for one entry as JSON by evaluating an SDL template. The target is
 * resolved lazily and only once. The URL's target id, the "curtype" source view type and that
 * view's configuration decide whether the exact entry or the normal entry is loaded, and which
 * item is current. Both generate and getMainEntry trigger this resolution. generate then sets the
 * URL type back to the source view, turns off request logging and writes the template output with
 * a JSON content type.
 */
package tsi.sdk.view;

import com.google.common.net.MediaType;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;

import tsi.http.TsiServletRequest;
import tsi.sdk.Context_;

/**
 * meta view
 */
public class AjaxContextMenu extends TractionView {

  @Override
  protected void init(Context context) {
  }

  /**
   * Cached result; null until initTarget first succeeds.
   */
  private TargetInformation target;
  
  private final void initTarget() {
    try {
      initTarget_();
    } catch (AuthenticationException ae) {
      // An authentication failure is handed to bail; only if bail itself fails with IOException is
      // the original exception rethrown unchecked. Journal failures are always wrapped.
      try {
        ae.bail(context);
      } catch (IOException e) {
        throw new TractionRuntimeException(ae);
      }
    } catch (JournalException e) {
      throw new TractionRuntimeException(e);
    }
  }
  
  private final void initTarget_() throws AuthenticationException, JournalException {
    // Later calls reuse the cached target.
    if (target != null) {
      return;
    }

    TractionId id = context.getUrl().getTargetId();

    if (id == null) {
      throw new IllegalArgumentException("The context menu requires a target entry.");
    }
    
    // the view type the menu was opened from
    String sourceViewType = SimpleProperties.loadString(context.getUrl(), "curtype", "single");
    // Page view types use the "single" view's configuration; for example, curtype "page/x" becomes
    // "single".
    if (sourceViewType.startsWith("page/")) {
      sourceViewType = "single";
    }
    final Configuration sourceViewConfiguration = ServerConfiguration.getInstance().getViewFactory()
     .getViewConfiguration(context.getViewAssembly().getSkin(), sourceViewType);
    
    // The source view's setting picks the lookup: "exactentry" or "exact" calls getExactEntry, and
    // any other value calls getEntry.
    final String contextMenuRequestType = SimpleProperties.loadString(sourceViewConfiguration, "contextmenu_request_type", "single");
    final boolean topLevel = SimpleProperties.loadBoolean(context.getUrl(), "topLevel", false);
    
    final Entry entry;
    // in this case, we need to use the exact entry instead
    if("exactentry".equals(contextMenuRequestType) || "exact".equals(contextMenuRequestType)) {
      entry = context.getJournal().getExactEntry(id, context.getDefaultJournalRequest());
    } else {
      entry = context.getJournal().getEntry(id, context.getDefaultJournalRequest());
    }
    final Item item = getCurrentNonSyntheticBodyItem(context, entry);
    target = new TargetInformation(entry, item, topLevel, sourceViewType, sourceViewConfiguration);
  }
    
  /**
   * Immutable snapshot of the resolved target, copied into the template scope by modifyScope.
   */
  private static final class TargetInformation {
    private final Entry entry;
    private final Item item;
    
    private final boolean topLevel;
    private final String sourceViewType;
    private final Configuration sourceViewConfiguration;
    
    private TargetInformation(Entry entry, Item item, boolean topLevel, String sourceViewType, Configuration sourceViewConfiguration) {
      this.entry = entry;
      this.item = item;
      this.topLevel = topLevel;
      this.sourceViewType = sourceViewType;
      this.sourceViewConfiguration = sourceViewConfiguration;
    }
    
    public final void modifyScope(Scope sc) {
      // setup variables for getting the item for the entry...
      sc.setVariable("curtype", sourceViewType);
      sc.setVariable("sourceViewConfiguration", sourceViewConfiguration);
      
      sc.setCurrentEntry(entry);
      // No current item is set when none qualified.
      if (item != null) {
        sc.setCurrentItem(item);
      }

      sc.putBooleanProperty("topLevel", topLevel);
    }
  }
  
  @Override
  public Entry getMainEntry() {
    initTarget();
    return target.entry;
  }

  /**
   * Returns the URL's current item only if its id is valid, it is found in the entry, and it is
   * neither synthetic nor the title item; otherwise returns null.
   */
  private final static Item getCurrentNonSyntheticBodyItem(Context context, Entry entry) {

    TractionId itemId = context.getUrl().getCurrentItem();
    if (itemId != null && itemId.isValid()) {
      Item curItem = entry.getItem(itemId);
      if (curItem != null && !curItem.isSynthetic() && !curItem.isTitle()) {
        return curItem;
      } else {
        return null;
      }
    } else {
      return null;
    }
  }

  @Override
  public void generate() throws IOException {
    initTarget(); // resolve the target entry and source view

    // setup the URL so that everything comes back right.
    TractionUrl url = context.getUrl().copy();
    // Uses the raw "curtype" parameter, not the normalized source type, so a "page/" type is kept
    // here.
    url.setType(url.getParameter("curtype"));
    context.setUrl(url);

    // The request is reached through Context_ so that logging can be turned off for this response.
    final TsiServletRequest req = ((Context_)context).req;
    req.setLogLevel(TsiServletRequest.LogLevel.NONE);

    SdlFactory sdl = context.getSdlFactory();
    // The template name comes from the assembly's "sdlview" property and defaults to the library
    // context-menu template.
    String sdlspec = SimpleProperties.loadString(context.getViewAssembly().getConfiguration(), 
        "sdlview", "com.bralatix.sdl.lib.ajaxcontextmenu");
    CompiledTemplate template = sdl.createTemplate(sdlspec);
    Tag root = template.getRootBlock(sdl);
    Scope scope = sdl.createScope(template, context, root);

    target.modifyScope(scope);

    context.getResponse().setContentType(MediaType.JSON_UTF_8.toString());
    // Writes to the raw output stream rather than the context's writer.
    root.eval(scope, context.getOutputStream());

  }
  
  /**
   * 
   * @see com.bralatix.sdk.view.TractionView#getVolumeIndex()
   */
  @Override
  public int getVolumeIndex() {
    return 0;
  }
}
