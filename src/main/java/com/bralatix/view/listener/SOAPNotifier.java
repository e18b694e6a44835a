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
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewGenUtil;

import java.io.IOException;
import java.net.URI;
import java.util.Vector;

import org.apache.soap.Fault;
import org.apache.soap.SOAPException;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;

/**
 * This view reports posted entries via SOAP. The SOAP parameters are:
 * <ul>
 * <li>project: the name of the project, e.g. 'Wiki'
 * <li>id: the id of the record
 * <li>tractionid: the full name of the entry, e.g. Wiki001a
 * <li>author: the name of the author that posted the note
 * <li>url: the fully qualified URL of the entry
 * <li>title: the title of the record
 * <li>labels: a Vector of String label names
 * <li>content: a concatenation of the entry's content items after the title,
 * separated by <i>itemseparator</i>
 * </ul>
 * All SOAP parameters are type String except id, which is type Integer, and
 * labels, which is type Vector.
 */
public class SOAPNotifier extends TractionView {
	public static final String PROP_RPCURL = "rpcurl";
	public static final String PROP_URI = "uri";
	public static final String PROP_METHOD = "method";
	public static final String PROP_ITEM_SEPARATOR = "itemseparator";
	public static final String PROP_PLAINTEXT = "plainText";

	/**
	 * This field is initialized from the inherited context during construction, after the super
	 * constructor has run.
	 */
	private final ViewGenUtil util = context.getViewGenUtil();

	/**
	 * Constructor for SOAPNotifier.
	 * 
	 * @param assembly
	 */
	public SOAPNotifier(ViewAssembly assembly) {
		super(assembly);
	}

	/**
	 * 
	 * @throws IOException
	 * @see com.bralatix.sdk.view.TractionView#generate()
	 */
	@Override
	public void generate() throws IOException {
		// The entry id and event name are read from the URL. Any event other than "post" only
		// loads the entry and sends nothing.
		final CTractionUrl url = context.getUrl();
		final String event = url.getParameter("event");
		final TractionId id = url.getEntry();
		Debug.event.println("[SOAPNotifier] received " + event + " event: id="
				+ id);
		try {

			// parse config params
			final Configuration config = context.getViewAssembly()
					.getConfiguration();
			// Each setting falls back to a default when unset. The RPC URL defaults to this
			// server's own fully qualified "/rpc".
			final String rpcurl = SimpleProperties.loadString(config,
					SOAPNotifier.PROP_RPCURL, context.getUrl()
							.getUrlGenerator().fullyQualify("/rpc"));
			final String uri = SimpleProperties.loadString(config,
					SOAPNotifier.PROP_URI, "urn:StandardTractionServices");
			final String method = SimpleProperties.loadString(config,
					SOAPNotifier.PROP_METHOD, "notifyPost");
			final String itemsep = SimpleProperties.loadString(config,
					SOAPNotifier.PROP_ITEM_SEPARATOR, "<br><br>");
			// The plainText value is read but its result is not kept.
			SimpleProperties.loadBoolean(config,
					SOAPNotifier.PROP_PLAINTEXT, false);

			// get the entry
			final JournalRequest fulljreq = jreq.copy();
			fulljreq.setVolume('n');
			final Journal j = context.getJournal();
			final Entry msg = j.getEntry(id, fulljreq);

			if ("post".equals(event)) {
				// create Call object
				final Call call = new Call();
				call.setTargetObjectURI(uri);
				call.setMethodName(method);
				call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");

				// initialize parameters
				final Vector<Parameter> params = new Vector<Parameter>();

				// The "id" parameter is declared as Integer, matching the class comment; every
				// other scalar parameter is a String.
				params.addElement(new Parameter("project", String.class, id
						.getProject().getName(), null));
				params.addElement(new Parameter("id", Integer.class,
						id.getEntry(), null));
				params.addElement(new Parameter("tractionid", String.class, id
						.getName(), null));
				params.addElement(new Parameter("author", String.class, msg
						.getAuthor().getName(), null));
				params.addElement(new Parameter("url", String.class, url(id),
						null));
				params.addElement(new Parameter("title", String.class, msg
						.getTitle(), null));

				final Vector<String> labels = new Vector<String>();
				LabelIterator labeliter = msg.getTitleItem().getLabels()
						.getNormal();
				while (labeliter.hasNext())
					labels.add(labeliter.next().getLabelName()
							.getRapidSelectorFormat());
				params.addElement(new Parameter("labels", Vector.class, labels,
						null));

				// The first item is the title and is discarded. The second item's raw content
				// starts the body, and each later item appends the separator followed by its HTML
				// text. With the default separator, items A, B and C give "A<br><br>B<br><br>C".
				// An entry with only a title sends empty content.
				final ItemIterator itemiter = msg.getItems();
				itemiter.next(); // all items except the first, which is the
									// title
				final StringBuilder content = new StringBuilder(
						itemiter.hasNext() ? itemiter.next().getContent() : "");
				while (itemiter.hasNext()) {
					content.append(itemsep).append(
							itemiter.next().getContentHtmlText());
				}
				params.addElement(new Parameter("content", String.class, content
						.toString(), null));
				call.setParams(params);

				// invoke the call to the SOAP server
				try {
					final Response resp = call.invoke(new URI(rpcurl).toURL(),
							"");
					if (resp.generatedFault()) {
						final Fault fault = resp.getFault();
						Debug.event.println("[SOAPNotifier] Generated fault: ");
						Debug.event.println("  Fault Code   = "
								+ fault.getFaultCode());
						Debug.event.println("  Fault String = "
								+ fault.getFaultString());
					}
				} catch (final SOAPException e) {
					Debug.event.println("[SOAPNotifier] Caught SOAPException ("
							+ e.getFaultCode() + "): " + e.getMessage());
					e.printStackTrace(Debug.event);
				}

			}
		} catch (AuthenticationException xcp) {
			Debug.event.println(xcp.getMessage());
			Debug.event
					.println("The current user can't read the entry that they posted.");
			Debug.event
					.println("This can be avoided by setting user= in the listener .properties file.");
		} catch (EntryOutOfRangeException xcp) {
			Debug.event.println(xcp.getMessage());
		} catch (final Exception e) {
			Debug.event.println("[SOAPNotifier] " + e);
		}
	}

	/**
	 * Builds the fully qualified "/rs/<id>" URL for the entry.
	 */
	private String url(final TractionId id) {
		return (context.getUrl().getUrlGenerator()
				.fullyQualify("/rs/" + id));
	}

	/**
	 * This view doesn't specify what volume to use by default, so assume it's
	 * 0.
	 * 
	 * @see TractionView#getVolumeIndex()
	 */
	@Override
	public int getVolumeIndex() {
		return 0;
	}
}
