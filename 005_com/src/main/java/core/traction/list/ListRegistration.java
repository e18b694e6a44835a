/*
 * Tracks which websocket clients watch which lists, and turns a client's stored list settings into
 * a configured Context. A static ContentRegistry builds one ListRegistration per client message
 * and decodes the message's "lists" property into valid ListContext targets. The static get and
 * getWatchers methods look up registrations by list through that registry. Each registration
 * captures the socket plus the find, ts, drafts and proj values of its message. apply copies the
 * context's journal request and URL, writes those values into the copies, and installs them back
 * on the context and its view.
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
    public static final String CONTENT_REGISTRY_NAME = ListRegistration.EVENT_PROPERTY_NAME_LISTS; // @todo: figure out better names
    public static final String CONTENT_REGISTRY_EVENT_NAME = "list-register";

    /**
     * Anonymous subclass that supplies the registry's two hooks: how to build a registration from
     * a client message, and which lists that message targets.
     */
    private static final ContentRegistry<ListContext, ListRegistration> registry =
            new ContentRegistry<ListContext, ListRegistration>(
                    CONTENT_REGISTRY_NAME, CONTENT_REGISTRY_EVENT_NAME)
    {
        @Override
        public ListRegistration createRegistration(ClientMessageEvent event) {
            return new ListRegistration(event);
        }

        @Override
        public List<ListContext> getTargets(ClientMessageEvent event) {
            return ListRegistration.getLists(event);
        }
    };

    public static final void setHandler(ContentRegistry.Handler<ListContext, ListRegistration> handler) {
        registry.setHandler(handler);
    }

    public static final List<ListRegistration> get(ListContext list) {
        return registry.getRegistrations(list);
    }

    public static final String getWatchers(ListContext list) {
        return registry.getWatchers(list);
    }

    /**
     * Splits the "lists" property with string2list and decodes each element with
     * createInstanceFromEncoding. Elements whose ListContext is not valid are dropped, so a
     * malformed encoding never becomes a registration target.
     */
    private static final List<ListContext> getLists(ClientMessageEvent event) {
        String lists = event.getProperty(EVENT_PROPERTY_NAME_LISTS);
        return NativeTypeConversion.string2list(lists)
                .stream()
                .map(ListContext_::createInstanceFromEncoding)
                .filter(ListContext::isValid)
                .collect(Collectors.toList());
    }

    private final TractionWebSocketEndpoint websocket;
    private final String find;
    private final String ts;
    private final boolean drafts;
    private final String proj;

    private ListRegistration(ClientMessageEvent event) {
        this.websocket = event.getSourceWebSocket();
        this.find = SimpleProperties.loadString(event, "find");
        // ts falls back to "1" and drafts to true when the message lacks them, so a message
        // without drafts still previews drafts.
        this.ts = SimpleProperties.loadString(event, "ts", "1"); // @todo: Hard-coded default of "1" might need to be changed.
        this.drafts = SimpleProperties.loadBoolean(event, "drafts", true);
        this.proj = SimpleProperties.loadString(event, "proj");
    }

    public TractionWebSocketEndpoint getWebSocket() {
        return this.websocket;
    }

    /**
     * proj is resolved by id or by name, and only when it was sent. Null means the search is built
     * without a project.
     */
    private Project getProject() {
        return this.proj != null
                ? Engine.atoms.getProjectFromIdOrName(this.proj)
                : null;
    }

    /**
     * Asks the registry for the lists this registration's socket is registered against, rather
     * than re-reading the original message.
     */
    public List<ListContext> getLists() {
        return registry.getTargets(this.websocket);
    }

    public void apply(Context context) {
        // Works on a copy so the context's default request stays unchanged until the finished
        // request is set at the end of the method.
        JournalRequest jreq = context.getDefaultJournalRequest().copy();
        jreq.setDraftPreviewMode(this.drafts);
        context.setDraftPreviewMode(this.drafts);
        // A blank find, "(f )" or "()" counts as no search, and the copied request keeps whatever
        // search it already had.
        if (StringUtils.isNotBlank(this.find) && !"(f )".equals(this.find) && !"()".equals(this.find)) {
            try {
                SdkFactory sdk = context.getSdkFactory();
                SearchExpression search = sdk.createPrefixExpression(this.find, getProject(), context);
                jreq.setSearch(search);
                // The search is marked active only when the factory actually returned an
                // expression.
                jreq.setSearchActive(search != null);
            } catch (InvalidSearchException ise) {
                // An invalid find is only logged, so the URL and draft settings below are still
                // applied without a search.
                Debug.logWarning(Debug.sdk, ise, "Unable to make a valid search expression from '" + this.find + "'");
            }
        }
        TractionUrl url = context.getUrl().copy();
        url.setParameter("ts", this.ts);
        // A missing proj is written as "*" and drafts as "t" or "f". find is written as is, even
        // when blank.
        url.setParameter("proj", this.proj != null ? this.proj : "*");
        url.setParameter("drafts", this.drafts ? "t" : "f");
        url.setParameter("find", this.find);
        // The context's default request and the view's main request receive the same jreq object.
        context.setUrl(url);
        context.setDefaultJournalRequest(jreq);
        context.getTractionView().setMainJournalRequest(jreq);
    }

}
