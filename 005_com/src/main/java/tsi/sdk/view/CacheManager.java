package tsi.sdk.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Server;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.config.CacheType;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.EnumSet;

public class CacheManager extends AdminView
{
    //
    // INSTANCE DATA
    
    protected CTractionUrl formdata;
    
    /**
     * Tracks whether the view has done its processing.
     */
    protected boolean processed = false;
    
    /**
     * If not null, there is an error message to display.
     */
    protected String errormessage = null;
    
    
    /**
     * If not null, there is a confirmation message to display.
     */
    protected String confirmationmessage = null;
    
    /**
     * The list of cache types cleared.
     */
    protected ArrayList<CacheType> clearCacheTypes = null;
    
    /**
     * A multi-valued parameter specifying the names of the cache(s) to clear.
     */
    protected String cacheNames = null;
    
    /**
     * A list of the names or partial name values for the caches to be cleared.
     */
    protected ArrayList<String> cacheNameList = new ArrayList<String>();
    
    //
    // CONSTANTS
    
    /**
     * The form trigger captured from the form action parameter to request clearing selected caches.
     */
    public static final String TRIGGER_CLEAR_CACHES = "clearcaches";
    
    
    public static final String KEY_CACHE_NAMES = "cachenames";
    
    //
    // PROPERTY ACCESS
    
    @Override
    protected final AdminType getAdminType()
    {
        return AdminType.SERVER;
    }


    @Override
    protected String getDefaultTitle()
    {
        return "Cache Manager";
    }

    @Override
    protected String getDefaultIconPath()
    {
        return "/images/modern/icons/ic_fileinspect.gif";
    }

    @Override
    protected String getDefaultSdlTemplate()
    {
        return "com.bralatix.sdl.admin.cachemanager";
    }
    
    //
    // FORM PROCESSING

    @Override
    protected void process(String trigger) throws IOException
    {
        // Form data is captured here because clearCaches reads the cache names from it.
        formdata = context.getUrl();
        
        if (TRIGGER_CLEAR_CACHES.equals(trigger))
        {
            // The browser id is checked before any cache is cleared, so a clear is never run
            // without that check.
            ctx().verifyBrowserIdX();
            try {
                clearCaches();
            } catch(AuthenticationException ae) {
                TractionSecurityException.sendLoginPrompt(ae, context);
            }
        }
        
        processed = true;
    }
    
    //
    // DISPLAY
    
    @Override
    protected void modifyScopeOther(Scope scope)
    {
        // Display can run without a prior process call; processing with an empty trigger still
        // sets formdata and marks the view processed without clearing anything.
        if (!processed)
        {
            try {
                process("");
            } catch(IOException e) {
            }
        }
        
        if (errormessage != null) {
            scope.setVariable("errormessage", errormessage);
        }
        
        if (confirmationmessage != null) {
            scope.setVariable("confirmationmessage", confirmationmessage);
        }

        // Every cache type is offered, sorted by display name, no matter what was cleared.
        ArrayList<CacheType> allCacheTypes = new ArrayList<CacheType>(EnumSet.allOf(CacheType.class));
        allCacheTypes.sort(CacheType.DISPLAY_NAME_ORDER);
        scope.setVariable(KEY_CACHE_NAMES, allCacheTypes);
        // Stays null unless a clear was requested.
        scope.setVariable("clearedcaches", clearCacheTypes);
        
    }
    
    @Override
    protected void display(PrintWriter out) throws IOException
    {
        // The page is rendered straight from the SDL template, and displayBody is left empty.
        SdlFactory sdl = context.getSdlFactory();
        CompiledTemplate template = sdl.createTemplate(getSdlTemplate());
        Tag root = template.getRootBlock(sdl);
        Scope scope = sdl.createScope(template, context, root);
        modifyScopeOther(scope);
        root.eval(scope, out);
    }
    
    @Override
    protected void displayBody(Scope scope, PrintWriter out) throws IOException
    {
    }
    

    //
    // ACTION METHODS
    
    /**
     * Clear all the selected caches from the form data. 
     * @throws AuthenticationException 
     */
    public void clearCaches() throws AuthenticationException
    {
        String clearCacheNames = SimpleProperties.loadString(formdata, KEY_CACHE_NAMES, "");
        Server server = context.getServer();

        // Names that don't map to a cache type are dropped, so the set can be empty.
        EnumSet<CacheType> cacheTypeSet = CacheType.cacheNamesToTypes(clearCacheNames);
        clearCacheTypes = new ArrayList<CacheType>(cacheTypeSet);
        clearCacheTypes.sort(CacheType.DISPLAY_NAME_ORDER);
        // The server is asked to clear the set even when it is empty; only the message below tells
        // the cases apart.
        server.clearCaches(context, cacheTypeSet);

        int clearCacheCount = clearCacheTypes.size();
        if (clearCacheCount >= 1) {
            // Plural only when more than one cache is cleared, e.g. 1 gives "1 cache", 3 gives "3
            // caches".
            confirmationmessage = "Successfully cleared " + clearCacheCount + " cache" + (clearCacheCount != 1 ? "s" : "") + ":  ";
        } else {
            errormessage = "No caches were cleared because no valid cache names were specified.";
        }
    }
}
