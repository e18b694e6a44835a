package core.traction.sdk.event;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.event.EventContext;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.http.client.wrappers.HttpHeaderCollection;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.journal.ReclassificationInfo;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.sdk.AbstractFileInternal;
import core.traction.util.task.ViewBasedTask;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import tsi.admin.ServerAdmin;
import tsi.config.ListenerConfig;
import tsi.http.TsiServletRequest;

/**
 * Static methods to bridge the gap between the {@link EventContext} and the
 * event listeners.
 *
 */
public final class EventListenerUtil
{
  /**
   * Fire the "init" events for all listeners on a new thread.  This
   * returns right after starting that thread.
   */
  public static final void runServerInitListenersInSeparateThread()
  {
    ViewBasedTask initListenersTask = EventListenerUtil.getInitListenersTask();
    // first=true makes InitListeners run the blocking startup path.
    initListenersTask.setParameters("first=true&skin=simple");

    Thread startup = new Thread(initListenersTask, "server-init-listeners");
    startup.start();
  }

  /**
   * Re-run the "init" events for all listeners on a new thread.  This
   * returns right after starting that thread.
   */
  public static final void runServerReinitListenersInSeparateThread()
  {
    ViewBasedTask initListenersTask = EventListenerUtil.getInitListenersTask();
    // first=false makes InitListeners run the re-init path, which does not wait for the tasks.
    initListenersTask.setParameters("first=false&skin=simple");

    Thread startup = new Thread(initListenersTask, "server-init-listeners");
    startup.start();
  }

  /**
   * Do not create instances of this class.  It's nothing but static
   * methods.
   */
  private EventListenerUtil()
  {
  }

  /**
   * Gets the Traction URL for the specified {@link Project}.
   *
   * @param source
   *        The Traction source
   *
   * @return The full URL of that record, which can be freestanding
   *         (not shortened for the event).
   */
  public static final String getUrlForProject(Context context,
    Project source)
  {
    // The context is not used; the URL depends only on the project key.
    return TractionUrlGenerator.getReadOnlyFormAction() + "?proj=" +
      UrlUtil.getUrlEncoding(source.getKey());
  }

  /**
   * Gets the Traction URL for the specified {@link User}.
   *
   * @param context
   *        The context for the user.
   * @param user
   *        The user to generate the url for.
   *
   * @return The full URL for that user.
   */
  public static final String getUrlForUser(Context context,
    User user)
  {
    StringBuilder url = new StringBuilder();
    url.append(TractionUrlGenerator.getReadOnlyFormAction());
    url.append("?rec=");
    url.append(UrlUtil.getUrlEncoding(String.valueOf(user.getId())));
    // proj=* is not tied to a single project.
    url.append("&proj=*");

    return url.toString();
  }

  /**
   * @param listener
   *        The listener configuration whose specified skin name is to be
   *        used for generating the base URL.
   * @param frozenContextUrl
   *        The Traction URL for the user in the context at the time the task URL was
   *        created.
   *
   * @return The Traction URL for the user in the context at the time the task URL was created,
   *         specifying the skin name of the specified listener configuration.
   */
  public static final String getBaseUrlWithSkin(ListenerConfig listener, String frozenContextUrl)
  {
    String useSkinName = listener.getSkinName();
    if (useSkinName == null)
    {
      // With no skin configured, the frozen URL passes through unchanged.
      return frozenContextUrl;
    }
    // The frozen URL is expected to carry a query string already, because the skin is appended
    // with '&'.
    return frozenContextUrl + '&' + UrlUtil.getQueryParameter(
      "skin", useSkinName);
  }

  /**
   * @return A new {@link ViewBasedTask} for the {@link InitListeners} view.
   */
  public static final ViewBasedTask getInitListenersTask()
  {
    return ViewBasedTask.createViewRequestTask(InitListeners.DEFAULT_VIEW_TYPE, Engine.atoms.getSuperUser());
  }

  /**
   * Gets the Traction URL for the specified file.
   *
   * @param context
   *        The context for this file event, with which the URL will be generated.
   * @param fileName
   *        The full file name, starting with the configuration file root
   *        (e.g. {@code /db/attachments/SV/xy.txt}).
   *
   * @return The full URL of that record, which can be freestanding
   *         (not shortened for the event).
   */
  public static final String getUrlForFile(Context context,
    String fileName)
  {
    String ret = TractionUrlGenerator.getReadOnlyFormAction() +
      "?userid=" + context.getUser().getId() + "&path=" + UrlUtil.getUrlEncoding(fileName);
    // The proj parameter is added only when the path maps to a project.
    Project_ proj = AbstractFileInternal.getProjectFromFilePath(fileName, null);
    if (proj != null)
    {
      ret += "&proj=" + UrlUtil.getUrlEncoding(proj.getKey());
    }
    return ret;
  }

  /**
   * Gets the Traction URL for a file move operation.
   *
   * @param context
   *        The context for this file event, with which the URL will be generated.
   * @param fileName
   *        The full file name to be moved, starting with the configuration file root
   *        (e.g. {@code /db/attachments/SV/xy.txt}).
   * @param destinationFileName
   *        The full file name to move the file to, starting with the configuration file root.
   * @param isDirectory
   *        Whether the file being moved is a directory.
   *
   * @return The full URL.
   */
  public static final String getUrlForFileMove(
    Context context, String fileName, String destinationFileName, boolean isDirectory)
  {
    String ret = TractionUrlGenerator.getReadOnlyFormAction() +
      "?userid=" + context.getUser().getId() + "&path=" + UrlUtil.getUrlEncoding(fileName) +
        "&destination=" + UrlUtil.getUrlEncoding(destinationFileName) +
        "&directory=" + NativeTypeConversion.booleanToString(isDirectory);
    Project_ proj = AbstractFileInternal.getProjectFromFilePath(fileName, null);
    if (proj != null)
    {
      ret += "&proj=" + UrlUtil.getUrlEncoding(proj.getKey());
    }
    return ret;
  }

  /**
   * Gets the headers to include when posting requests to Traction listeners.
   *
   * @param request
   *        The overall request to the main Traction server.
   *
   * @return A map of headers to include in requests sent to listeners from the server
   *         to which the specified request belongs.
   */
  public static final HttpHeaderCollection getHeadersForNotifierTaskRequest(TsiServletRequest request)
  {
    // Starts from a copy of all request headers and adds the remote address headers on top.
    HttpHeaderCollection ret = HttpHeaderCollection.createInstance(request.getHeaders().all());

    ret.add("_remoteipaddress", request.getRemoteIpAddress());
    String remoteDnsAddress = getRemoteDnsAddressHeaderValue(request);
    if (remoteDnsAddress != null)
    {
      ret.add("_remotednsaddress", remoteDnsAddress);
    }

    return ret;
  }

  /**
   * Gets the value to provide for the remote DNS address HTTP header based on
   * the current server data configuration.
   *
   * @param request
   *        The current servlet request event.
   *
   * @return The address to provide for the remote DNS address HTTP header
   *         in tasks for the specified servlet request. If this value is
   *         {@code null}, then no DNS address header should be included.
   */
  public static final String getRemoteDnsAddressHeaderValue(TsiServletRequest request)
  {
    // With IP logging enabled, the remote host name is sent; otherwise only the address is.
    if (ServerAdmin.getServerDataInterpreter().getLogIPaddress())
    {
      return request.getRemoteHost();
    }
    else
    {
      return request.getRemoteAddr();
    }
  }

  /**
   * Gets <strong>all</strong> executable tasks for the specified event data.
   *
   * @param listenerConfigs
   *        The configuration snapshot of all of the listener CC's.
   * @param eventData
   *        The data to be sent to the listeners.
   *
   * @return An immutable list of the executable tasks dispatching the data.
   */
  public static final List<ListenerTaskManager> getListenerTaskManagers(
    Collection<ListenerConfig> listenerConfigs, EventData eventData)
  {
    // When listeners are disabled server-wide, no task managers are created at all.
    if (!ServerAdmin.getServerDataInterpreter().getEnableEventListeners())
    {
      return ImmutableList.of();
    }

    String event = eventData.getEventContext().getEvent();
    // The root type is computed once per event and shared by every listener check.
    int targetRootType = getEventTargetRootType(eventData.getEventContext());

    ImmutableList.Builder<ListenerTaskManager> taskManagers = ImmutableList.builder();
    for (ListenerConfig listener : listenerConfigs)
    {
      if (shouldDispatchEventsTo(listener, event, targetRootType))
      {
        taskManagers.add(listener.getListenerTaskManager(eventData));
      }
    }

    return taskManagers.build();
  }

  /**
   * Checks whether the specified listener should receive the specified event.
   *
   * @param listener
   *        The listener.
   * @param event
   *        The event that is to be dispatched to the listener if it returns {@code true}.
   * @param targetRootType
   *        The result of the method call {@link #getEventTargetRootType(EventContext)} for the
   *        context of this event.
   *
   * @return {@code true} If the listener settings indicate that this listener wants to receive
   *         this event.
   */
  private static final boolean shouldDispatchEventsTo(
    ListenerConfig listener, String event, int targetRootType)
  {
    if (!listener.isEnabled())
    {
      Debug.event.println("Not notifying " , listener ,
        " for " , event , " event (not enabled)." );

      return false;
    }

    if (!listener.isEventTrigger(event))
    {
      Debug.event.println("Not notifying " , listener , " of " , event ,
        " event (not listening for that type of event)." );
      return false;
    }

    //Note that if we can't compute the target root type, we'll send the event anyway.
    //17: template entry root type.
    if (targetRootType == 17 &&
      !listener.wantsTemplateEntryEvents())
    {
      Debug.event.println("Not notifying ", listener, " of ", event,
        " event (not listening for template entry events).");
      return false;
    }

    //Note that if we can't compute the target root type, we'll send the event anyway.
    //16: proxy entry root type.
    if (targetRootType == 16 &&
      !listener.wantsProxyEntryEvents())
    {
      Debug.event.println("Not notifying ", listener, " of ", event,
        " event (not listening for proxy entry events).");
      return false;
    }

    return true;
  }

  /**
   * Given an event, try to compute the type ID of the entry that is at the
   * "root" of the event's target, taking reclassification into account. This
   * is used by {@link #shouldDispatchEventsTo} to avoid dispatching events to
   * listeners that do not want template or proxy entry events.
   * <p>
   * If the original entry's root type is 2 or 3 and all of its
   * reclassification targets share the same root type, that shared type is
   * returned; otherwise the original entry's root type is returned.
   * <p>
   * If this value cannot be computed (e.g. the event has no source, or the
   * source has an invalid ID, or the original entry ID cannot be loaded), this
   * will return {@link Integer#MIN_VALUE}. Listeners for these events should be
   * invoked, since they were not explicitly restricted.
   *
   * @param eventContext
   *        The context for the event that is to be dispatched to the listener.
   *
   * @return The entry type ID (see {@link EntryInfo#getRootType}) as
   *         described in this method's description.
   */
  private static final int getEventTargetRootType(EventContext eventContext)
  {
    TractionId sourceId = eventContext.getSource();

    if (sourceId != null)
    {
      return getEventTargetRootType(sourceId);
    }
    else
    {
      String sourcePath = eventContext.getFileSource();
      if (sourcePath != null)
      {
        return getEventTargetRootType( sourcePath );
      }
      else
      {
        // Events with neither an entry source nor a file source cannot be filtered by entry type.
        return Integer.MIN_VALUE;
      }
    }
  }

  /**
   * Gets the entry root type of an entry ID, dealing with reclassification as
   * described in {@link #getEventTargetRootType(EventContext)}.
   *
   * @param sourceId
   *        The entry ID, or its reclassification ID.
   *
   * @return The type ID, or {@link Integer#MIN_VALUE} if it cannot be
   *         computed.
   */
  private static final int getEventTargetRootType(TractionId sourceId)
  {
    if (!sourceId.isValid())
    {
      return Integer.MIN_VALUE;
    }

    try
    {
      long originalId =
        Engine.meta.getOriginal(sourceId.getFqid());

      EntryInfo<?, ?, ?, ?, ?, ?, ?> entry =
        Engine.meta.getEntryInfo(originalId);
      int rootType = entry.getRootType();
      // Reclassification is only looked at for root types 2 and 3; any other type is final.
      if ((rootType != 2) &&
        (rootType != 3))
      {
        return rootType;
      }

      Iterator<? extends ReclassificationInfo> recatInfo =
        entry.getReclassificationInfo().iterator();
      if (!recatInfo.hasNext())
      {
        //The entry has not been reclassified, so its type is whatever
        //type it was created as.
        return rootType;
      }

      //Load the first target, and make sure that all other targets have
      //the same root type. If they don't, fall back to the original entry's
      //root type.
      int recatTargetRootType =
        Engine.meta.getEntryInfo(recatInfo.next().getTargetFqid()).getRootType();
      while (recatInfo.hasNext())
      {
        if (Engine.meta.getEntryInfo(recatInfo.next().getTargetFqid()).getRootType() !=
          recatTargetRootType)
        {
          return rootType;
        }
      }

      return recatTargetRootType;
    }
    catch (EntryOutOfRangeException e)
    {
      Debug.logWarning(Debug.event, e, "Unable to load EntryInfo for ID " + sourceId);
      return Integer.MIN_VALUE;
    }
  }

  /**
   * Gets the entry root type for an entry at the specified path, dealing with reclassification as
   * described in {@link #getEventTargetRootType(EventContext)}.
   *
   * @param sourcePath
   *        The lookup path.
   *
   * @return The type ID, or {@link Integer#MIN_VALUE} if it cannot be computed.
   */
  private static final int getEventTargetRootType(String sourcePath)
  {
    // Only attachment paths map to an entry; other files always give MIN_VALUE.
    if (sourcePath.startsWith("/db/attachments/"))
    {
      TractionId_ sourceId = AbstractFileInternal.getEntry(
        sourcePath.substring("/db/attachments/".length()));
      if (sourceId != null)
      {
        return getEventTargetRootType(sourceId);
      }
    }

    return Integer.MIN_VALUE;
  }
}
