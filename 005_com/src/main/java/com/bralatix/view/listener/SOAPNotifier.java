/*
 * Handles a listener event by reading the event name and entry id from the request URL, loading
 * the full entry, and, for "post" events only, sending the entry's metadata and joined item
 * content to a SOAP RPC endpoint. Settings come from the view assembly's configuration, with a
 * default for each. The ViewGenUtil field is set at the start of generate so that the url helper
 * can build absolute links. Failures inside the main block, from reading the entry to making the
 * remote call, are written to the event debug log rather than thrown.
 */
package com.bralatix.view.listener;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewGenUtil;

import java.io.IOException;
import java.net.URL;
import java.util.Vector;

import org.apache.soap.Fault;
import org.apache.soap.SOAPException;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;

/**
 * An Event Listener that posts a select portion of journal entries via
 * a SOAP RPC call on "post" events.
 *
 * The target of the RPC call can be specified with the <code>rpcurl</code>
 * configuration parameter; <code>uri</code> and <code>method</code> select the
 * target object and method. An optional <code>xform</code> names a transformer
 * applied to the content before sending it, and <code>itemseparator</code> is
 * placed between the entry's items in the content.
 *
 * <p>The properties file for the viewassembly might look as follows:
 *
 * <pre>
 *   rpcurl=http://traction.example/rpc
 * </pre>
 */
public class SOAPNotifier extends TractionView
{
  public static final String PROP_RPCURL         = "rpcurl";
  public static final String PROP_URI            = "uri";
  public static final String PROP_METHOD         = "method";
  public static final String PROP_ITEM_SEPARATOR = "itemseparator";
  public static final String PROP_XFORM          = "xform";

  /**
   * Set at the start of each generate call, before url(...) uses it; url depends on it being
   * non-null.
   */
  private ViewGenUtil util;

  public void generate () throws IOException
  {
    util = context.getViewGenUtil();

    CTractionUrl url = context.getUrl();
    String       event = url.getParameter("event");
    TractionId   id = url.getEntry();

    Debug.event.println("[SOAPNotifier] received "+ event +" event: id="+ id);

    try
    {
      Configuration config  = context.getViewAssembly().getConfiguration();
      // A missing setting takes its default. The endpoint defaults to this server's own /rpc path
      // made absolute by fqUrl, and xform defaults to null, which skips the transform step.
      String rpcurl        = SimpleProperties.loadString (config, PROP_RPCURL, util.fqUrl (context, "/rpc"));
      String uri           = SimpleProperties.loadString (config, PROP_URI, "urn:StandardTractionServices");
      String method        = SimpleProperties.loadString (config, PROP_METHOD, "notifyPost");
      String xform         = SimpleProperties.loadString (config, PROP_XFORM, null);
      String itemsep       = SimpleProperties.loadString (config, PROP_ITEM_SEPARATOR, "<br><br>");

      // Works on a copy so that the shared request keeps its own volume setting. The entry is
      // fetched for every event, so read failures are logged even when the event is not a post.
      JournalRequest fulljreq = jreq.copy();
      fulljreq.setVolume('n');
      Journal j = context.getJournal();
      Entry msg = j.getEntry(id, fulljreq);

      if ("post".equals(event))
      {
        // The order in which parameters are added fixes the argument order of the call: project,
        // id, tractionid, author, url, title, labels, content.
        Call call = new Call();
        call.setTargetObjectURI(uri);
        call.setMethodName(method);
        call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");

        Vector<Parameter> params = new Vector<Parameter>();
        params.addElement(new Parameter("project", String.class, id.getProject().getName(), null));
        params.addElement(new Parameter("id", Integer.class, new Integer(id.getEntry()), null));
        params.addElement(new Parameter("tractionid", String.class, id.getName(), null));
        params.addElement(new Parameter("author", String.class, msg.getAuthor().getName(), null));

        params.addElement(new Parameter("url", String.class, url(id), null));
        params.addElement(new Parameter("title", String.class, msg.getTitle(), null));

        // Labels come only from the title item, each in rapid-selector format, and are sent
        // together as one Vector parameter.
        Vector<String> labels = new Vector<String>();
	LabelIterator labeliter = msg.getTitleItem().getLabels();
        while (labeliter.hasNext()) { labels.add(labeliter.nextLabel().getLabelName().getRapidSelectorFormat()); }
        params.addElement(new Parameter("labels", Vector.class, labels, null));

	ItemIterator itemiter = msg.getItems();
	// Skip the title item; the content starts with the next item.
	itemiter.nextItem();
        // An entry with only a title sends empty content.
        String content = itemiter.hasNext() ? itemiter.nextItem().getContent() : "";
        // Joins the remaining items with the separator; for example, items A, B and C with the
        // default separator give A<br><br>B<br><br>C.
        while (itemiter.hasNext()) { content = content + itemsep + itemiter.nextItem().getContent(); }
        // The transformer runs once on the whole joined string, after the separators are in place.
        if (xform != null)
        {
          Transformer transformer = context.getSdkFactory().createTransformer(xform);
          content = transformer.transform(content);
        }

        params.addElement(new Parameter("content", String.class, content, null));
        call.setParams(params);

        try
        {
          // A fault in the response is only logged; the response is otherwise ignored and nothing
          // is retried.
          Response resp = call.invoke(new URL(rpcurl), "");
          if (resp.generatedFault())
          {
            Fault fault = resp.getFault();
            Debug.event.println("[SOAPNotifier] Generated fault: ");
            Debug.event.println("  Fault Code   = " + fault.getFaultCode());
            Debug.event.println("  Fault String = " + fault.getFaultString());
          }
        }
        catch (SOAPException e)
        {
          Debug.event.println("[SOAPNotifier] Caught SOAPException (" + e.getFaultCode() + "): "+e.getMessage());
          e.printStackTrace(Debug.event);
        }
      }

    }
    catch (AuthenticationException xcp)
    {
      // Raised when the entry cannot be read for the current user; it is logged together with a
      // hint about the listener's user setting.
      Debug.event.println(xcp.getMessage());

      Debug.event.println("The current user can't read the entry that they posted.");
      Debug.event.println("This can be avoided by setting user= in the listener .properties file.");
    }
    catch (EntryOutOfRangeException xcp)
    {
      Debug.event.println(xcp.getMessage());
    }
    catch (Exception e)
    {
      // Any other exception, such as a malformed rpcurl passed to new URL or a failure creating
      // the transformer, is reduced to one log line without a stack trace.
      Debug.event.println("[SOAPNotifier] " + e);
    }
  }

  /**
   * Builds the absolute link to the entry as /rs/ followed by the id's string form, so util must
   * already have been set by generate.
   */
  private String url(TractionId id) { return util.fqUrl(context,"/rs/"+id); }

  public int getVolumeIndex () { return 0; }
}
