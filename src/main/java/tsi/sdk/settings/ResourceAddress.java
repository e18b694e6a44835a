/*
 * Stores a resource address exactly as typed and works out, for display, whether it names a URL or
 * an attachment. process and modifyScope both go through parseReference, which fills the editor's
 * fields. modifyScope parses the stored value only if process has not already parsed one on this
 * editor. It then exposes the source type and one of three things: entry and attachment ids, a
 * bare attachment id, or the URL text.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.file.FileRepository;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AbstractSettingEditor;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.log.Debug;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tsi.admin.ServerAdmin;

/**
 * Represents an address to a resource, which could be a URL or an attachment
 * TractionID.
 *
 */
public class ResourceAddress extends Setting
{
	public static class Editor extends AbstractSettingEditor
	{
		public Editor(SettingContainer container, Setting setting)
		{
			super(container, setting);
		}

		@Override
		public boolean process(GetProperty form, GetPutProperty store)
		{
			String resourceAddress = SimpleProperties.loadString(form, null,  null);
			parseReference(resourceAddress);
			// The raw address is saved even when parsing finds nothing usable; parseReference only
			// fills the fields that modifyScope reads.
			SimpleProperties.saveString(store, null, resourceAddress);
			return true;
		}

		@Override
		public boolean modifyScope(final Scope scope, final GetProperty store) {
			if (!super.modifyScope(scope, store)) {
				return false;
			}

			String resourceAddress = SimpleProperties.loadString(store, null, null);
			SimpleProperties.saveString(scope, "setting.value", resourceAddress);

			if (!parsed) {
				//	process() has not parsed a value yet, so parse the stored one
				parseReference(resourceAddress);
			}

			if (sourcetype != null) {
				scope.setVariable("sourcetype", sourcetype);
			}
			// A resolved TractionID comes first: removeItem() supplies entryid and getId()
			// supplies attachmentid. A bare "@n" id, then the URL text, are used only when no
			// TractionID was kept.
			if (tractionid != null) {
				scope.setVariable("entryid", tractionid.removeItem());
				scope.setVariable("attachmentid", tractionid.getId());
			} else if (attachmentid != -1) {
				scope.setVariable("attachmentid", attachmentid);
			} else if (urlspec != null) {
				scope.setVariable("url", urlspec);
			}
			return true;
		}

		protected boolean parsed = false;
		protected String sourcetype = null;
		protected String tractionidspec = null;
		protected TractionId tractionid = null;
		protected int attachmentid = -1;
		protected String urlspec = null;
		protected URL url = null;

		protected static final String SOURCETYPE_TRACTIONID = "tractionid";
		protected static final String SOURCETYPE_URL = "url";

		protected static final Pattern THIS_ENTRY_ATTACHMENT_ID =
			Pattern.compile("(?i)^\\s*@([1-9][0-9]*)\\s*$");

		protected boolean parseReference(String resourceAddress)
		{
			parsed = true;
			if (resourceAddress == null) {
				return false;
			}
			// An address with no "@", or with any "/", is treated as a URL. For example
			// "/files/a.pdf" is resolved against the server base URI, and "x@y/z" counts as a URL
			// despite its "@".
			if (!resourceAddress.contains("@") || resourceAddress.contains("/"))
			{
				urlspec = resourceAddress;
				sourcetype = SOURCETYPE_URL;
				try {
					if (urlspec.startsWith("/")) {
						url = this.serverBaseUri().resolve(urlspec).toURL();
					} else {
						url = URI.create(urlspec).toURL();
					}
				} catch (URISyntaxException | MalformedURLException | IllegalArgumentException e) {
					Debug.logWarning(Debug.setup, e, "failed to interpret URL " + urlspec);
				}
			}
			else
			{
				tractionidspec = resourceAddress;
				sourcetype = SOURCETYPE_TRACTIONID;
				Matcher implicitEntry = THIS_ENTRY_ATTACHMENT_ID.matcher(tractionidspec);
				if (implicitEntry.matches()) {
					// A number too large for an int is logged and leaves no attachment id.
					try {
						attachmentid = Integer.parseInt(implicitEntry.group(1));
					} catch (NumberFormatException e) {
						Debug.logWarning(Debug.setup, e, "failed to interpret attachment id " + tractionidspec);
					}
				} else {
					Context context = this.getContext();
					tractionid = context.getRapidSelector().parseTractionId(tractionidspec);
					// Only a valid TractionID of type 2 is kept. It is then checked by fetching
					// the attachment, and an authentication or load failure clears it.
					if (tractionid == null || !tractionid.isValid() || tractionid.getType() != 2) {
						tractionid = null;
					} else {
						//	validate an actual attachment accessor
						try {
							final FileRepository attStore = ServerAdmin.getJournalInfo().getFileRepository();
							attStore.getAttachment(context.createCleanJournalRequest(),
									attStore.getAttachmentInfo(context, tractionid),
									null, null, false);
						} catch (AuthenticationException | DocumentLoadFailedException e) {
							tractionid = null;
						}
					}
				}
			}
			// Both branches set sourcetype, so any non-null address returns true.
			return sourcetype != null;
		}

		private final URI serverBaseUri() throws URISyntaxException {
			// Fully-qualify mode 1 is set on the copied URL, and leading-slash paths in
			// parseReference resolve against the URI built from fullyQualify("/").
			final TractionUrl tractionUrl = this.getContext().getUrl().copy();
			tractionUrl.setFullyQualifyMode(1);
			return new URI(tractionUrl.getUrlGenerator().fullyQualify("/"));
		}
	}

	public ResourceAddress(Configuration config)
	{
		super(config);
	}

	@Override
	public SettingEditor getEditor(SettingContainer container)
	{
		return new Editor(container, this);
	}
}
