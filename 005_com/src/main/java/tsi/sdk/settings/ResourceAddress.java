package tsi.sdk.settings;

import com.bralatix.sdk.AuthenticationException;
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
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tsi.admin.ServerAdmin;

/**
 * Traction resource address: a URL or a traction id that points to something that Traction knows how
 * to stream.
 * <p>
 * The format of this resource address is a URL, but if it contains the @ sign and does not contain a
 * forward slash it will be treated as a Traction ID instead. A value of the form <code>@2</code> refers
 * to an attachment of the current entry. A URL starting with a forward slash is resolved against the
 * server's own address.
 */
public class ResourceAddress
	extends Setting
{

	@Override
	public SettingEditor getEditor (SettingContainer container)
	{
		Editor ret = new Editor();
		ret.init(this, container);
		return ret;
	}

	
	// ---------------------------------------------------------------------------------
	// EDITOR
	
	public static class Editor
		extends AbstractSettingEditor
	{
		protected Context context;
		
		public void init (Setting setting, SettingContainer container)
		{
			this.init(setting);
			this.context = container.getContext();
		}
		
		protected static final Pattern
			THIS_ENTRY_ATTACHMENT_ID = Pattern.compile("(?i)^\\s*@([1-9][0-9]*)\\s*$");  // example : @2 ;

		@Override
		public boolean process (GetProperty form, GetPutProperty store)
		{
			String resourceAddress  = SimpleProperties.loadString(form, (String) null, null);
			this.parseReference(resourceAddress);
			// Parsing only fills the editor fields; process always succeeds.
			SimpleProperties.saveString(store, null, resourceAddress); // the value is stored even if it could not be interpreted
			
			return true;
		}

		
		@Override
		public boolean modifyScope (Scope scope, GetProperty store)
		{
			if (!super.modifyScope(scope, store)) return false;
						
			String resourceAddress = SimpleProperties.loadString(store, null, null);
			SimpleProperties.saveString(scope, "setting.value", resourceAddress);
			
			// Parses the stored value only if process has not already parsed in this editor.
			if (!this.parsed)
			{
				parseReference(resourceAddress);
			}
						
			if (sourcetype != null)
			{
				scope.setVariable("sourcetype", sourcetype);
			}
			// A checked attachment id takes priority over a bare attachment number, which takes
			// priority over a URL.
			if (tractionid != null)
			{
				scope.setVariable("entryid",tractionid.removeItem());
				scope.setVariable("attachmentid",tractionid.getId());
			}
			else if (attachmentid != -1)
			{
				scope.setVariable("attachmentid",attachmentid);
			}
			else if (urlspec != null)
			{
				scope.setVariable("url",urlspec);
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

		/**
		 * @return True only if it was successfully extracted.
		 */
		protected boolean parseReference(String resourceAddress)
		{
			this.parsed = true;
			if (resourceAddress == null) return false;
			
			// An @ without any / is read as a Traction ID; "user@host/x" falls to the URL branch.
			if (resourceAddress.contains("@") && !resourceAddress.contains("/"))
			{
				// tractionid
				this.tractionidspec = resourceAddress;
				this.sourcetype = SOURCETYPE_TRACTIONID;
				
				Matcher implicitEntry = Editor.THIS_ENTRY_ATTACHMENT_ID.matcher(this.tractionidspec);
				
				if (implicitEntry.matches())
				{
					// The pattern allows only digits, so this parse fails only when the number is
					// too large for an int; that is logged and leaves no attachment id.
					try
					{
						this.attachmentid = Integer.parseInt(implicitEntry.group(1));
					}
					catch (NumberFormatException e)
					{
						Debug.logWarning(Debug.setup, e, "failed to interpret attachment id " + this.tractionidspec);
					}
				}
				else
				{
					this.tractionid = this.context.getRapidSelector().parseTractionId(this.tractionidspec);
					
					// only valid attachment ids are kept
					if (this.tractionid == null || !this.tractionid.isValid() || 2 != this.tractionid.getType())
					{
						this.tractionid = null;
					}
					else
					{
						try
						{
							FileRepository attStore = ServerAdmin.getJournalInfo().getFileRepository();
							
							//Simply request the attachment: if this works, the attachment can be read.
							attStore.getAttachment(/*trustedContext=*/this.context.createCleanJournalRequest(), 
									attStore.getAttachmentInfo(this.context, this.tractionid), null, null, false);
						}
						catch(AuthenticationException | DocumentLoadFailedException invalid)
						{
							// Well, we could not read this token, so no need to continue now.
							this.tractionid = null;
						}
					}
				}
			}
			else
			{
				this.urlspec = resourceAddress;
				this.sourcetype = SOURCETYPE_URL;
				try {
					// A leading / is resolved against the server's fully qualified root, so "/a/b"
					// becomes that root plus "/a/b".
					if (this.urlspec.startsWith("/"))
					{
						// resolve the relative address against the server's own address
						TractionUrl tractionUrl = context.getUrl().copy();
						tractionUrl.setFullyQualifyMode(1);
						this.url = new URL(new URL(tractionUrl.getUrlGenerator().fullyQualify("/")), this.urlspec);
					}
					else
					{
						this.url = new URL(this.urlspec);
					}
				}
				catch(MalformedURLException mue) {
					// A malformed URL leaves url null, but sourcetype stays URL and the method
					// still returns true.
					Debug.logWarning(Debug.setup, mue, "failed to interpret URL " + this.urlspec);
				}
			}
			
			return this.sourcetype != null;
		}
	} //end editor
	
}
