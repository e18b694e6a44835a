package tsi.sdk.view;

import com.google.common.net.MediaType;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.sdk.view.InternalTractionView;

import java.io.IOException;

import tsi.http.TsiServletRequest;

/**
 * Generate JSON for the context menu
 */
public final class AjaxContextMenu extends InternalTractionView {

    /**
     * Property name used within a view assembly to obtain the name of the SDL template to use
     * when rendering the context menu. If not set, {@link #SDL_TEMPLATE_SPEC_DEFAULT} is used.
     */
    private static final String PROP_NAME_SDL_TEMPLATE = "sdlview";

    private static final String SDL_TEMPLATE_SPEC_DEFAULT = "com.bralatix.sdl.lib.ajaxcontextmenu";
    
    private static final class TargetObject {
        
        static final TargetObject createInstance(Context context) throws AuthenticationException, JournalException {
            
            final TractionId id = context.getUrl().getTargetId();
            // Thrown before any journal access, so a menu with no target id loads nothing.
            if (id == null) {
                throw new MessageException("The context menu requires a target entry.");
            }

            // -- Determine the source view type from the "curtype" parameter,
            // -- defaulting to single.
            String sourceViewType = SimpleProperties.loadString(context.getUrl(), "curtype", "single");
            // -- Paged views are treated as single.
            if (sourceViewType.startsWith("page/")) {
                sourceViewType = "single";
            }
            
            final Configuration sourceViewConfiguration = ServerConfiguration.getInstance().getViewFactory().getViewConfiguration(context.getViewAssembly().getSkin(), sourceViewType);
            
            // -- The contextmenu_request_type of the source view declares how the entry is to be loaded.
            // -- A value of "exact" or "exactentry" loads it as an exact entry; any other value
            // -- (default "single") loads it normally.
            final String contextMenuRequestType = SimpleProperties.loadString(sourceViewConfiguration, "contextmenu_request_type", "single");

            final boolean topLevel = SimpleProperties.loadBoolean(context.getUrl(), "topLevel", false);


            // -- Copy the journal request so the entry is loaded from the current volume
            // -- without search or filters.
            final JournalRequest jreq = context.getDefaultJournalRequest().copy();
            // Volume 'c' with search and all filters cleared, so the entry is found even when the
            // current view filters it out.
            jreq.setVolume('c');
            jreq.setSearch(null);
            // The copy keeps the default request's other settings while leaving the shared request
            // untouched.
            jreq.setFilters(JournalRequest.NO_FILTERS);
            jreq.setCustomFilter(null);
            final Entry entry;
            if ("exactentry".equals(contextMenuRequestType) || "exact".equals(contextMenuRequestType)) {
                entry = context.getJournal().getExactEntry(id, jreq);
            } else {
                entry = context.getJournal().getEntry(id, jreq);
            }

            return new TargetObject(entry,
                    getCurrentNonSyntheticBodyItem(context, entry),
                    topLevel,
                    sourceViewType,
                    sourceViewConfiguration
                    );
        }

        private static final Item getCurrentNonSyntheticBodyItem(Context context, Entry entry) {
            final TractionId itemId = context.getUrl().getCurrentItem();
            // Only a valid item id counts; anything else leaves the menu without a current item.
            if (itemId != null && itemId.isValid() && itemId.isItem()) {
                Item curItem = entry.getItem(itemId);
                // Synthetic and title items are never set as the current item.
                if (curItem != null && !curItem.isSynthetic() && !curItem.isTitle()) {
                    return curItem;
                }
                return null;
            } else {
                return null;
            }
        }
        
        private final Entry entry;
        private final Item item;
        private final boolean topLevel;
        private final String sourceViewType;
        private final Configuration sourceViewConfiguration;

        private TargetObject(Entry entry, Item item, 
                    boolean topLevel,
                    String sourceViewType,
                    Configuration sourceViewConfiguration
                ) {
            this.entry = entry;
            this.item = item;
            this.topLevel = topLevel;
            this.sourceViewType = sourceViewType;
            this.sourceViewConfiguration = sourceViewConfiguration;
        }
        
        public final void modifyScope(Scope scope) {
            scope.setVariable("curtype", sourceViewType);
            scope.setVariable("sourceViewConfiguration", sourceViewConfiguration);
            scope.setCurrentEntry(entry);
            // Without a usable item the scope's current item is left as createGlobalScope set it.
            if (item != null) {
                scope.setCurrentItem(item);
            }
            scope.putBooleanProperty("topLevel", topLevel);
        }

    }

    public AjaxContextMenu(ViewAssembly assembly) {
        super(assembly);
    }

    @Override
    public final void generate() throws IOException {
        
        final TargetObject target = getTargetObject();
        
        // -- Rewrite the url type with the "curtype" parameter so the SDL template
        // -- sees the source view type.
        
        TractionUrl url = context.getUrl().copy();
        // Takes the raw "curtype" value, so a "page/..." type or null is kept here even though
        // TargetObject treats it as "single".
        url.setType(url.getParameter("curtype"));

        context.setUrl(url);
        // Request logging is turned off for these menu calls.
        req().setLogLevel(TsiServletRequest.LogLevel.NONE);
        
        // -- jam variables into scope
        
        final SdlFactory sdl = context.getSdlFactory();
        
        String sdlTemplateSpec = SimpleProperties.loadString(context.getViewAssembly().getConfiguration(), PROP_NAME_SDL_TEMPLATE, SDL_TEMPLATE_SPEC_DEFAULT);
        
        final CompiledTemplate template = sdl.getCompiledTemplate(sdlTemplateSpec);
        final Tag root = template.getRootBlock();        
        // The target is loaded at the start of generate, before the URL is rewritten, so the
        // lookup uses the original URL.
        final Scope scope = sdl.createGlobalScope(template, context, root);
        
        target.modifyScope(scope);
        
        // Set before eval writes anything, since the header has to go out before the body.
        context.getResponse().setContentType(MediaType.JSON_UTF_8.toString());
        

        // -- eval to the output stream
        
        root.eval(scope, context.getOutputStream());

    }

    @Override
    public int getVolumeIndex() {
        // This value is rather meaningless since this view manages its own content
        return 0;
    }

    @Override
    protected final Entry loadExpectedMainEntry() {
        // Shares the cached target with generate, so the entry is loaded only once for each view.
        return getTargetObject().entry;
    }
    
    private TargetObject target;
    private final TargetObject getTargetObject() {
        if (target == null) { 
            try {
                target = TargetObject.createInstance(context);
            } catch (AuthenticationException ae) {
                try {
                    // If bail returns normally, target stays null and callers get null, which in
                    // loadExpectedMainEntry throws NullPointerException.
                    ae.bail(context);
                } catch (IOException e) {
                    throw new TractionRuntimeException(ae);
                }
            } catch (JournalException e) {
                throw new TractionRuntimeException(e);
            }
        }
        return target;
    }
}
