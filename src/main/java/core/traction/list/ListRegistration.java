/*
 * Records one websocket's subscription to lists, together with the view settings the client sent,
 * and owns the static ContentRegistry keyed by ListContext. The registry builds a registration
 * from each "list-register" client message and takes its targets from the message's "lists"
 * property. ListMessageService looks up registrations per list and calls apply so that a task's
 * context matches the client's view before it reads members.
 */
package core.traction.list;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.InvalidSearchException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.event.ClientMessageEvent;
import core.traction.server.jetty.TractionWebSocketEndpoint;
import core.traction.ws.ContentRegistry;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class ListRegistration {
  
  public static final String EVENT_PROPERTY_NAME_LISTS = "lists";
  public static final String CONTENT_REGISTRY_NAME = EVENT_PROPERTY_NAME_LISTS;
  public static final String CONTENT_REGISTRY_EVENT_NAME = "list-register";

  
  /**
   * Registry shared by all sockets; ListMessageService installs its handler through setHandler.
   */
  private static final ContentRegistry<ListContext,ListRegistration> registry = new ContentRegistry<ListContext,ListRegistration>(CONTENT_REGISTRY_NAME, CONTENT_REGISTRY_EVENT_NAME) {

    @Override
    public ListRegistration createRegistration(ClientMessageEvent event) {
      return new ListRegistration(event);
    }

    @Override
    public List<ListContext> getTargets(ClientMessageEvent event) {
      return getLists(event);
    }
    
  };
  
  
  public static final void setHandler(ContentRegistry.Handler<ListContext,ListRegistration> handler) {
    registry.setHandler(handler);
  }
  
  
  public static final List<ListRegistration> get(ListContext list) {
    return registry.getRegistrations(list);
  }
  
  public static final String getWatchers(ListContext list) {
    return registry.getWatchers(list);
  }
  

  /**
   * Each encoding in the property becomes a ListContext, and any that are not valid are dropped.
   */
  private static final List<ListContext> getLists(ClientMessageEvent event) {
    String lists = event.getProperty(EVENT_PROPERTY_NAME_LISTS);
    return NativeTypeConversion.string2list(lists).stream()
      .map(ListContext_::createInstanceFromEncoding)
      .filter(ListContext::isValid)
      .collect(Collectors.toList());
  }
  
  
  private final TractionWebSocketEndpoint websocket;
  /** The native Traction expression to find entries. */
  private final String find;
  /**
   * Read from the event's ts property, default 1, and copied into the URL by apply.
   */
  private final int ts;
  /** Whether drafts are included in this list viewing context. */
  private final boolean drafts;
  /** The project ID or name.*/
  private final String proj;
  
  /**
   * When properties are absent, ts defaults to 1 and drafts to true, while find and proj are read
   * by loadString.
   */
  private ListRegistration(ClientMessageEvent event) {
    websocket = event.getSourceWebSocket();
    find = SimpleProperties.loadString(event, "find");
    ts = SimpleProperties.loadInt(event, "ts", 1);
    drafts = SimpleProperties.loadBoolean(event, "drafts", true);
    proj = SimpleProperties.loadString(event, "proj");
  }
  
  public TractionWebSocketEndpoint getWebSocket() {
    return this.websocket;
  }
  
  private Project getProject() {
    return proj != null ? Engine.atoms.getProjectFromIdOrName(proj) : null;
  }
  
  
  public List<ListContext> getLists() {
    return registry.getTargets(this.websocket);
  }
  
  public void apply(Context context) {
    // Works on a copy of the journal request, and installs it as the default only at the end.
    JournalRequest jreq = context.getDefaultJournalRequest().copy();
    jreq.setDraftPreviewMode(drafts);
    context.setDraftPreviewMode(drafts);

    // A blank find, "(f )" or "()" leaves the search unset. An invalid expression is logged, and
    // the context keeps working without a search.
    if (StringUtils.isNotBlank(find) && !"(f )".equals(find) && !"()".equals(find)) {
      try {
        SdkFactory sdk = context.getSdkFactory();
        SearchExpression search = sdk.createPrefixExpression(find, getProject());
        jreq.setSearch(search);
        jreq.setSearchActive(search != null);
      } catch (InvalidSearchException ise) {
        Debug.logWarning(Debug.sdk, ise, "Unable to make a valid search expression from '"+find+"'");
      }
    }
    TractionUrl url = context.getUrl().copy();
    url.putIntProperty("ts", ts);
    // With no project, the URL uses "*".
    url.setProj(proj != null ? proj : "*");
    url.putBooleanProperty("drafts", drafts);
    url.setParameter("find", find);
    context.setUrl(url);
    context.setDefaultJournalRequest(jreq);
    context.getTractionView().setMainJournalRequest(jreq);
  }
  
  
}
