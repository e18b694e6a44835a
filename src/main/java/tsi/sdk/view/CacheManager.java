/*
 * An admin page that lists every cache type and clears the ones named in the submitted form.
 * process reads the request URL into formdata and, for the clear-caches trigger, checks the
 * browser id and calls clearCaches, which stores the cleared types and a confirmation or error
 * message in fields. modifyScopeOther runs process first if it has not run yet, then copies those
 * messages, the sorted list of all cache types and the cleared list into the template scope.
 * display renders the compiled template with that scope.
 */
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
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.EnumSet;

public class CacheManager extends AdminView {
	protected CTractionUrl formdata;
	/**
	 * Set once process has run, so that modifyScopeOther does not run it a second time for the
	 * same request.
	 */
	protected boolean processed = false;
	protected String errormessage = null;
	protected String confirmationmessage = null;
	protected ArrayList<CacheType> clearCacheTypes = null;
	
	public static final String TRIGGER_CLEAR_CACHES = "clearcaches";
	public static final String KEY_CACHE_NAMES = "cachenames";
	
	protected String cacheNames = null;
	protected ArrayList<String> cacheNameList = new ArrayList<String>();
	
	public CacheManager(ViewAssembly assembly)
	{
		super(assembly);
	}
	
	@Override
	protected final AdminType getAdminType()
	{
		return AdminType.SERVER;
	}
	
	@Override
	protected String getDefaultTitle()
	{
		return("Cache Manager");
	}
	
	@Override
	protected String getDefaultIconPath()
	{
		return("/images/modern/icons/ic_fileinspect.gif");
	}

	@Override
	protected String getDefaultSdlTemplate()
	{
		return("com.bralatix.sdl.admin.cachemanager");
	}
	
	@Override
	protected void process(String trigger) throws IOException
	{
		// formdata must be set before clearCaches runs, because clearCaches reads the cache names
		// from it.
		formdata=context.getUrl();
		if (TRIGGER_CLEAR_CACHES.equals(trigger))
		{
			ctx().checkBrowserIdX();
			try {
				clearCaches();
			} catch (AuthenticationException ae) {
				// An authentication failure during clearing sends the login prompt instead of
				// setting a page message.
				TractionSecurityException.sendLoginPrompt(ae, context);
			}		
		}
		processed = true;
	}
		
	@Override
	protected void modifyScopeOther(Scope scope)
	{
		if (!processed) {
			try {
				// An empty trigger only loads formdata and clears nothing, so the page can render
				// without a form submission.
				process("");
			} catch (IOException e) {
				;
			}
		}
		
		if (errormessage != null) {
			scope.setVariable("errormessage",errormessage);
		}
		if (confirmationmessage != null) {
			scope.setVariable("confirmationmessage", confirmationmessage);
		}
		
		ArrayList<CacheType> allCacheTypes = new ArrayList<>(EnumSet.allOf(CacheType.class));
		allCacheTypes.sort(CacheType.DISPLAY_NAME_ORDER);
		scope.setVariable(KEY_CACHE_NAMES, allCacheTypes);
		
		// Stays null unless a clear request was handled, so the template can tell whether anything
		// was attempted.
		scope.setVariable("clearedcaches", clearCacheTypes);
	}
	
	
	@Override
	protected void display(PrintWriter out) throws IOException
	{
		SdlFactory sdl=context.getSdlFactory();

		CompiledTemplate template = sdl.getCompiledTemplate(this.getSdlTemplate());
		Tag root=template.getRootBlock();

		Scope scope=sdl.createGlobalScope(template, context, root);
		// display builds the scope itself and fills it here, which is why displayBody is left
		// empty.
		this.modifyScopeOther(scope);
		root.eval(scope, out);
	}

	@Override
	protected void displayBody(Scope scope, PrintWriter out) throws IOException
	{
		/* Intentionally unused */
	}
	
	public void clearCaches() throws AuthenticationException
	{
		String clearCacheNames = SimpleProperties.loadString(formdata, CacheManager.KEY_CACHE_NAMES, "");
		
		Server server = context.getServer();
		// Unknown names yield no types, so an empty or invalid list gives an empty set.
		EnumSet<CacheType> cacheTypeSet = CacheType.cacheNamesToTypes(clearCacheNames);

		clearCacheTypes = new ArrayList<>(cacheTypeSet);
		clearCacheTypes.sort(CacheType.DISPLAY_NAME_ORDER);

		server.clearCaches(context, cacheTypeSet);
		
		int clearCacheCount = clearCacheTypes.size();
		// For example, 2 cleared types give "Successfully cleared 2 caches:  " and 1 gives
		// "cache". With 0 types, server.clearCaches has still been called with the empty set, and
		// only the error message is set.
		if (clearCacheCount >= 1) {
			confirmationmessage = "Successfully cleared "+clearCacheCount+" cache"+(clearCacheCount != 1 ? "s" : "")+":  ";
		} else {
			errormessage = "No caches were cleared because no valid cache names were specified.";
		}

		return;

	}
}
