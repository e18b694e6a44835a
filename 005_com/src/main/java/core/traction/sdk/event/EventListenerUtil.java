package core.traction.sdk.event;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.event.EventContext;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.journal.ReclassificationInfo;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.sdk.AbstractFileInternal;
import core.traction.util.task.ViewBasedTask;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import tsi.admin.ServerAdmin;
import tsi.config.ListenerConfig;
import tsi.http.TsiServletRequest;

/**
 * Utility methods for dealing with an event listener.
 */
public final class EventListenerUtil
{
    // ================
    //  Static factory
    // ================
    /**
	 * Runs the first-ever server init listeners in a separate thread.
	 */
	public static final void runServerInitListenersInSeparateThread()
	{
		ViewBasedTask initListenersTask = getInitListenersTask();
		// "first=true" makes InitListeners run the first-time init, which waits for its listeners
		// and marks startup complete.
		initListenersTask.setParameters("first=true&skin=simple");
		// Runs on a new, unpooled thread, so the caller never waits for the listeners.
		new Thread(initListenersTask, "server-init-listeners").start();
	}

	/**
	 * Runs the server init listeners again (not the "first time" listeners) in a separate thread.
	 */
	public static final void runServerReinitListenersInSeparateThread()
	{
		ViewBasedTask initListenersTask = getInitListenersTask();
		// "first=false" gives the re-init path, which does not wait for its listeners.
		initListenersTask.setParameters("first=false&skin=simple");
		new Thread(initListenersTask, "server-init-listeners").start();
	}

    private EventListenerUtil()
    {
        // use static methods
    }
    
    
    /**
     * Gets an URL to the given project's rec page.
     */
    public static final String getUrlForProject(Context context, Project source)
    {      
        String url = TractionUrlGenerator.getReadOnlyFormAction() + "?proj=" + UrlUtil.getUrlEncoding(source.getKey());
        return url;
    }

    /**
     * Gets an URL to the given user's rec page.
     */
    public static final String getUrlForUser(Context context, User user)
    {      
        // "proj=*" is used because the user page belongs to no single project.
        String url = TractionUrlGenerator.getReadOnlyFormAction() + "?rec=" + UrlUtil.getUrlEncoding(String.valueOf(user.getId())) + "&proj=*";
        return url;
    }
    
    /**
     * Gets the base-url for the given listener, given the URL that would be used by default for the
     * listener. This typically will just return listenerDefaultBaseUrl. It may add a skin
     * parameter, if the skin is set on the listener.
     */
    public static final String getBaseUrlWithSkin(ListenerConfig listener, String listenerDefaultBaseUrl)
    {
        // add skin to listener (if needed)
        Skin useSkin = listener.getSkin();
        if (useSkin == null)
        {
            return listenerDefaultBaseUrl;
        }
        // Appended with "&", so the default base URL must already hold a query string.
        return listenerDefaultBaseUrl + "&skin=" + UrlUtil.getUrlEncoding(useSkin.getName());
    }
    
    /**
     * Returns a superuser task to run the "init_listeners" view (see
     * {@link #runServerInitListenersInSeparateThread()}.
     */
    public static final ViewBasedTask getInitListenersTask()
    {
        return ViewBasedTask.createViewRequestTask(InitListeners.DEFAULT_VIEW_TYPE, Engine.atoms.getSuperUser());
    }

    /**
     * Gets an URL to the given file (just its context for now).
     *
     * @param context  the context with the user information to point at.
     * @param filePath  the path to the file.
     */
    public static final String getUrlForFile(Context context, String filePath)
    {      
        String url = TractionUrlGenerator.getReadOnlyFormAction() + "?userid=" + context.getUser().getId() + "&path=" + UrlUtil.getUrlEncoding(filePath);
        // The project parameter is added only when the path belongs to a project.
        Project_ proj = AbstractFileInternal.getProjectFromFilePath(filePath, null);
        if (proj != null)
        {
            url += "&proj=" + UrlUtil.getUrlEncoding(proj.getKey());
        }
        return url;
    }
    
    /**
     * Gets an URL to the given file move (just its context for now).
     *
     * @param context  the context with the user information to point at.
     * @param sourceFilePath  the path the file was moved from.
     * @param destinationFilePath  the path the file was moved to.
     * @param isDirectory  true if the moved path is a directory.
     */
    public static final String getUrlForFileMove(Context context, String sourceFilePath, String destinationFilePath, boolean isDirectory)
    {      
        String url = TractionUrlGenerator.getReadOnlyFormAction() + "?userid=" + context.getUser().getId() + "&path=" + UrlUtil.getUrlEncoding(sourceFilePath) + "&destination=" + UrlUtil.getUrlEncoding(destinationFilePath) + "&directory=" + NativeTypeConversion.booleanToString(isDirectory);
        // The project is taken from the source path, not the destination.
        Project_ proj = AbstractFileInternal.getProjectFromFilePath(sourceFilePath, null);
        if (proj != null)
        {
            url += "&proj=" + UrlUtil.getUrlEncoding(proj.getKey());
        }
        return url;
    }
    
    /**
     * Pulls the headers from the given incoming request so they
     * can be passed along with an outgoing notifier request.
     */
    public static final Multimap<String,String> getHeadersForNotifierTaskRequest(TsiServletRequest source)
    {
        // The list multimap keeps duplicates; for each header name every value returned by
        // getHeaders(key) is stored.
        ListMultimap<String,String> headers = MultimapBuilder.hashKeys().arrayListValues().build();
        Enumeration<String> names = source.getHeaderNames();
        while (names.hasMoreElements())
        {
            String key   = names.nextElement();
            Enumeration<String> values = source.getHeaders(key);
            while (values.hasMoreElements())
            {
                headers.put(key, values.nextElement());
            }
        }
        // The underscore-prefixed keys are added after the copied request headers, so any request
        // header with the same name gains a second value and is not replaced.
        headers.put("_remoteipaddress", source.getRemoteIpAddress());
        String remoteAddress = getRemoteDnsAddressHeaderValue(source);
        if (remoteAddress != null)
        {
            headers.put("_remotednsaddress", remoteAddress);
        }
        return headers;
    }

    /**
     * Returns the header value to use as a "_remotednsaddress" header when firing off notifier
     * requests.<br>
     * If {@link ServerDataInterpreter#getLogIPaddress()} is true, we return the remote host (which is a
     * DNS name). Otherwise we return the remote address (which is the IP address).
     */
    public static final String getRemoteDnsAddressHeaderValue(TsiServletRequest request)
	{
        return ServerAdmin.getServerDataInterpreter().getLogIPaddress() ? request.getRemoteHost() : request.getRemoteAddr();
	}
    
    /**
     * Returns the list of listener task managers for the given list of listeners and event data.
     *
     * @return the list of listener task managers, or the empty if: event listeners are disabled by
     *         the server configuration, or all the listeners were not listening to that event.
     */
    public static final List<ListenerTaskManager> getListenerTaskManagers(Collection<ListenerConfig> listeners, EventData eventData)
    {
        // With event listeners turned off in the server config, no managers are built and the
        // caller has nothing to run or schedule.
        if (!ServerAdmin.getServerDataInterpreter().getEnableEventListeners())
        {
            return ImmutableList.of();
        }
        
        String eventType = eventData.getEventContext().getEvent();
        // Worked out once per event, not once per listener.
        int targetRootType = getEventTargetRootType(eventData.getEventContext());
        ImmutableList.Builder<ListenerTaskManager> taskManagers = ImmutableList.builder();
        for (ListenerConfig listener : listeners)
        {
            if (shouldDispatchEventsTo(listener, eventType, targetRootType))
            {
                taskManagers.add(listener.getListenerTaskManager(eventData));
            }
        }
        return taskManagers.build();
    }
    
    private static final boolean shouldDispatchEventsTo(ListenerConfig listener, String eventType, int targetRootType)
    {
    	// ================================
    	// Shortcuts
    	// ================================
    	if (!listener.isEnabled())
    	{
    		Debug.event.println("Not notifying ", listener, " for ", eventType, " event (not enabled).");
    		return false;
    	}
    
    	if (!listener.isEventTrigger(eventType))
    	{
    		Debug.event.println("Not notifying ", listener, " of ", eventType, " event (not listening for that type of event).");
    		return false;
    	}
    	// 17: template entries
    	if (targetRootType == 17 && listener.wantsTemplateEntryEvents() == false)
    	{
    		Debug.event.println("Not notifying ", listener, " of ", eventType, " event (not listening for template entry events).");
    		return false;
    	}
    	// 16: proxy entries
    	if (targetRootType == 16 && listener.wantsProxyEntryEvents() == false)
    	{
            Debug.event.println("Not notifying ", listener, " of ", eventType, " event (not listening for proxy entry events).");
    		return false;
    	}
    	
    	return true;
    }

	/**
     * Returns the Root type of the entry that was the source of the given event.
     *
     * @return  the root type of the source entry; or {@link Integer#MIN_VALUE} if the event has no
     *          source entry, or the source entry could not be determined.
     */
    private static final int getEventTargetRootType(EventContext eventContext)
    {
    	// An entry source takes precedence over a file source.
    	TractionId sourceId = eventContext.getSource();
    	if (sourceId != null)
    	{
    		return getEventTargetRootType(sourceId);
    	}
    	
    	String sourcePath = eventContext.getFileSource();
    	if (sourcePath != null)
    	{
    		return getEventTargetRootType(sourcePath);
    	}
    
    	return Integer.MIN_VALUE;
    }

    /**
     * Returns the Root type of an entry, from its ID.
     *
     * @return  the root type of the entry; or {@link Integer#MIN_VALUE} if the entry could
     *          not be found.
     */
    private static final int getEventTargetRootType(TractionId sourceId)
    {
        if (!sourceId.isValid())
        {
            return Integer.MIN_VALUE;
        }
        try
        {
            // The root type is read from the original entry for this id, not the id itself.
            long originalId = Engine.meta.getOriginal(sourceId.getFqid());
            EntryInfo<?,?,?,?,?,?,?> entry = Engine.meta.getEntryInfo(originalId);
            int rootType = entry.getRootType();
            
    		// we need to check for reclassified entries: if all reclassification targets share
    		// one root type, that type is used
    		if ((rootType == 2) || (rootType == 3))
    		{
    			Iterator<? extends ReclassificationInfo> recatInfo = entry.getReclassificationInfo().iterator();
    			if ( !recatInfo.hasNext() )
                {
                    return rootType;                
                }
    			
    			int recatTargetRootType = Engine.meta.getEntryInfo(recatInfo.next().getTargetFqid()).getRootType();
    			while ( recatInfo.hasNext() )
    			{
                    if (Engine.meta.getEntryInfo(recatInfo.next().getTargetFqid()).getRootType() != recatTargetRootType)
                    {
                        return rootType;
                    }
    			}
    			return recatTargetRootType;
    		}
    		
    		return rootType;
        }
        catch (EntryOutOfRangeException ex)
        {
            Debug.logWarning(Debug.event, ex, "Unable to load EntryInfo for ID " + sourceId);
        }
        // Reached only after EntryOutOfRangeException, which is logged and not rethrown.
        return Integer.MIN_VALUE;
    }

    /**
     * Returns the Root type of an entry, from its source path (if it is a /db/attachments path).
     *
     * @return  the root type of the entry; or {@link Integer#MIN_VALUE} if the file source
     *          did not tie to an entry, or the entry cannot be determined.
     */
    private static final int getEventTargetRootType(String sourcePath)
    {
        // Only attachment paths map to entries; every other path is treated as having no root
        // type.
        if (sourcePath.startsWith("/db/attachments/"))
        {
            // The entry is looked up using the path that follows the "/db/attachments/" prefix.
            TractionId_ sourceId = AbstractFileInternal.getEntry(sourcePath.substring("/db/attachments/".length()) );
            if (sourceId != null)
            {
                return getEventTargetRootType(sourceId);
            }
        }
        
        return Integer.MIN_VALUE;
    }
}
