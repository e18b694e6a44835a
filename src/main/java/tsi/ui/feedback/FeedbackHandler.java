/*
 * Shows a feedback form and then a page that echoes the submitted feedback. `handle` resolves the
 * requesting user, falling back to the visitor user when authentication fails, builds the handler
 * with an HTML content type and runs `exec(null)`. `PostPage` writes the form: it pre-fills name
 * and email, fills a diagnostic text from `gatherFeedbackInfo`, and emits hidden fields holding
 * the handler's instance state, the next page ("save") and the license type. It also greys out the
 * submit images when the server cannot reach the internet. `SavePage` escapes the posted fields
 * and writes them into the save template.
 */
package tsi.ui.feedback;

import com.bralatix.sdk.TractionPrintWriter;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.util.PropertyPackerUtil;
import com.bralatix.sdk.util.StringUtil;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

import tsi.admin.CLicenseInfo;
import tsi.admin.CRuntimeInfo;
import tsi.admin.ServerAdmin;
import tsi.auth.AuthException;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.sdk.ContextFactory;
import tsi.sdk.Context_;
import tsi.sdk.props.LogoImageProperty;
import tsi.ui.Handler;
import tsi.ui.HandlerAction;
import tsi.ui.HtmlOutputStream;
import tsi.ui.Page;
import tsi.ui.feedback.html.postfeedback;
import tsi.ui.feedback.html.savefeedback;

/**
 * The FeedbackHandler shows the feedback form and the page for saving feedback.
 */
@Deprecated
public final class FeedbackHandler extends Handler
{
	public static final String FEEDBACK_HANDLER = "feedback";
	public static final String LICENSE_TYPE = "licensetype";
	public static final String POST_PAGE = "post";
	public static final String SAVE_PAGE = "save";
	public static final String ERROR_MESSAGE = "errmsg";
	public static final String STACK_TRACE = "stack";
	public static final String REQUEST_URL = "requrl";

	
	
	public static final boolean handle(TsiServletRequest req, TsiServletResponse res) throws IOException
	{
		try (final FeedbackHandler handler = new FeedbackHandler(req, res, getUser(req)))
		{
			handler.exec(null);
		}

		return true;
	}

	private static final User_ getUser(TsiServletRequest req)
	{
		try
		{
			return req.getUser();
		}
		catch (AuthException e)
		{
			// Unauthenticated requests still get a handler, running as the visitor user.
			return Engine.atoms.getVisitorUser();
		}
	}
	
	// Section header for feedback output
	private static final void writeSection(StringBuilder sb, String header)
	{
		sb.append("-- ");
		sb.append(header);
		sb.append(" ------------------------------");
		sb.append("\n");
	}
	
	private FeedbackHandler(TsiServletRequest req, TsiServletResponse res, User_ user) throws IOException
	{
		super(req, res, user.getId(), user.getName());
		res.setContentType("text/html");
		initHandler();
	}

	@Override
	protected final HandlerAction createAction(String trigger)
	{
		return new HandlerAction();
	}

	@Override
	protected final Page createPage(String name)
	{
		if (name.equalsIgnoreCase(POST_PAGE))
		{
			return new PostPage();
		}
		else if (name.equalsIgnoreCase(SAVE_PAGE))
		{
			return new SavePage();
		}
		// Names are matched case-insensitively; any name other than "post" or "save" yields null.
		return null;
	}

	@Override
	protected final Page createFirstPage()
	{
		return new PostPage();
	}

	private final class PostPage extends Page
	{
		private static final String DONE_SMALL = "/images/donesmall.gif";
		private static final String DONE_SMALL_GREY = "/images/donesmallgrey.gif";
		private static final String DONE = "/images/done3.gif";
		private static final String DONE_GREY = "/images/done3grey.gif";

		public PostPage()
		{
		}

		@Override
		public final boolean process(HandlerAction action)
		{
			return true; // continue, stay on page
		}

		@Override
		@SuppressWarnings("deprecation")
		public final void display() throws IOException
		{
			// Built as a login context, so the form renders even for the visitor user; the skin is
			// chosen with a null page name.
			final Context_ ctx = ContextFactory.createForLogin(req, res);
			Skin s = ctx.getSkinChooser().getSkin(ctx, null);

			// Check to see if the server can connect to the internet
			boolean connected = ServerAdmin.canSeeInternet();

			// Get the user's display name and email address for future convenience
			String name;
			String email;
			
			if (requestingUser != null)
			{
				name = StringUtils.defaultString(requestingUser.getDisplayName());
				email = StringUtils.defaultString(requestingUser.getPreferredEmail(ctx));
				
				// A display name of "Visitor" in any case blanks both fields, so the form is not
				// pre-filled with the visitor account's details.
				if (name.equalsIgnoreCase("Visitor"))
				{
					name = "";
					email = "";
				}
			}
			else
			{
				name = "";
				email = "";
			}
							
			// Set up the submit graphic
			final String lgsend;
			final String smsend;
			
			// The connection state picks the normal or greyed variant of both the large and the
			// small submit image.
			if (connected)
			{
				lgsend = DONE;
				smsend = DONE_SMALL;
			}
			else
			{
				lgsend = DONE_GREY;
				smsend = DONE_SMALL_GREY;
			}

			LogoImageProperty logoImage = LogoImageProperty.getFactoryDefault();

			// Create the page template
			final postfeedback html = new postfeedback(
					TractionUrlGenerator.getReadWriteFormAction(urlgen),
					"",
					logoImage.getIcon().getImageURL(ctx.getUrl().getUrlGenerator()),
					logoImage.getLink(),
					logoImage.getText(),
					"");
			
			HtmlOutputStream out = getHtmlOutputStream();
			html.writeOpen(out);
			writeStylesheets(out);
			
			// Write the form.
			html.writeAfterStylesheets(
					out, 
					ServerAdmin.getServerSettings().getFeedbackURL(), 
					smsend, 
					StringEscapeUtils.escapeHtml4(name), 
					StringEscapeUtils.escapeHtml4(email), 
					StringEscapeUtils.escapeHtml4(gatherFeedbackInfo(s)));
			
			// If there is a connection problem, write an error message explaining the problem.
			if (!connected)
				html.writeErrorMsg(out, "The greyed options are unavailable because there was a problem connecting to the internet.  If you are not connected to the internet, these options will become available when you connect and reload this page.  If you are connected to the internet, please contact Northwind Labs for assistance.  You may also save your feedback and email it later.");

			// Write the "after error messages" text and continue.
			html.writeAfterErrorMsgs(out, lgsend);

			// Get license information
			final CLicenseInfo li = ServerAdmin.getLicenseInfo();

			// `saveInstance` fills an insertion-ordered map, and each entry is then written to the
			// page as a hidden property in that order.
			final Map<String, String> instance = new LinkedHashMap<>();
			saveInstance(SimpleProperties.asGetPutProperty(instance));
			instance.forEach(out::putProperty);
			
			// Set the page.
			SimpleProperties.saveString(out, "page", SAVE_PAGE);
			
			// Save the license type
			SimpleProperties.saveInt(out, LICENSE_TYPE, li.getLicenseType().ordinal());
			html.writeAfterHiddenData(out);
			
			// Switch the offline flag on if there is no internet connection.
			out.println("");
			// Emits either "var connected = true;" or "var connected = false;" for the page's
			// script.
			out.println("var connected = " + (connected ? "true" : "false") + ";");

			// Write the javascript into the page
			html.writeAfterJavaScriptData(out);
		}

		/**
		 * Gathers all the feedback information and generates it as a string. 
		 * @return The feedback information.
		 */
		private final String gatherFeedbackInfo(Skin s)
		{
			// Brief when the user lacks the FEEDBACK_DETAILS permission; it trims both the runtime
			// and the license sections and drops the database section.
			boolean brief = useBriefFormat();
			
			String msg = SimpleProperties.loadString(dataparser, ERROR_MESSAGE, null);
			String reqUrl = SimpleProperties.loadString(dataparser, REQUEST_URL, null);
			// The stack trace arrives packed into one parameter and is unpacked back into separate
			// lines here.
			String stackTrace = PropertyPackerUtil.unpackMultiLineString(SimpleProperties.loadString(dataparser, STACK_TRACE, null));
			
			final StringBuilder feedback = new StringBuilder();
			
			boolean hasMsg = !StringUtils.isBlank(msg);
			
			boolean hasStack = !StringUtils.isBlank(stackTrace);
			
			// A blank or missing message is replaced, so the Error section always has text;
			// Request and Stack Trace appear only when non-blank.
			if (!hasMsg)
			{
				// Filler message. We don't require that an error message be provided
				msg = "A user decided to send some feedback about Northwind Pages.";
			}
			
			writeSection(feedback, "Error");
			feedback.append(msg);
			feedback.append("\n\n");
			
			// Get the URL that was requested
			boolean hasReqUrl = !StringUtils.isBlank(reqUrl);
			if (hasReqUrl)
			{
				writeSection(feedback, "Request");
				feedback.append(reqUrl);
				feedback.append("\n\n");
			}
			
			if (hasStack)
			{
				writeSection(feedback, "Stack Trace");
				feedback.append(stackTrace);
				feedback.append("\n\n");
			}
			
			// After the optional sections come runtime info, then database info (only when a
			// current database exists and the format is not brief), then license info.
			CRuntimeInfo.load(req, s).formatForFeedback(feedback, brief);
			
			if (ServerAdmin.getDbList().hasCurrent() & !brief)
				ServerAdmin.getDbList().getCurrent().formatForFeedback(feedback);
			
			// The brief format gets the minimal license summary; the full format gets the complete
			// license details.
			if(brief)
				licenseInfo.formatMinimalForFeedback(feedback);
			else
				licenseInfo.formatForFeedback(feedback);
			
			return feedback.toString();
		}
		
		/**
		 * Does the requesting user lack permission to view all feedback information?
		 */
		private final boolean useBriefFormat()
		{
			return !ctx().getSecurityManager().checkPermissionQ(Permission.FEEDBACK_DETAILS);
		}
	}

	private final class SavePage extends Page
	{
		private static final String NAME = "name";
		private static final String EMAIL = "email";
		private static final String DESCRIPTION = "description";
		private static final String EXPLANATION = "explanation";
		private static final String OTHER = "other";

		public SavePage()
		{
		}

		@Override
		public final boolean process(HandlerAction action)
		{
			return true; // continue, stay on page
		}

		@Override
		@SuppressWarnings("deprecation")
		public final void display() throws IOException
		{
			LogoImageProperty logoImage = LogoImageProperty.getFactoryDefault();

			savefeedback html = new savefeedback(
					"",
					logoImage.getIcon().getImageURL(null),
					logoImage.getLink(),
					logoImage.getText(),
					"");

			// Writes straight to the response writer, not to the handler's HTML output stream that
			// `PostPage` uses.
			TractionPrintWriter out = new TractionPrintWriter(res.getWriter());

			html.writeOpen(out);

			String savedName = StringEscapeUtils.escapeHtml4(SimpleProperties.loadString(dataparser, NAME));
			String savedEmail = StringEscapeUtils.escapeHtml4(SimpleProperties.loadString(dataparser, EMAIL));
			String savedDescription = StringEscapeUtils.escapeHtml4(SimpleProperties.loadString(dataparser, DESCRIPTION));
			String savedExplanation = StringEscapeUtils.escapeHtml4(SimpleProperties.loadString(dataparser, EXPLANATION));
			// Replacement runs after escaping, so the inserted `<br>` tags survive while markup
			// typed by the user stays escaped; "a\nb" becomes "a<br>b".
			savedExplanation = StringUtil.findReplace(savedExplanation, "\n", "<br>");
			String savedOther = StringEscapeUtils.escapeHtml4(SimpleProperties.loadString(dataparser, OTHER));

			writeStylesheets(out);

			// The explanation is packed into its multi-line form before it reaches the template;
			// the other four fields are passed as escaped.
			html.writeAfterStylesheets(
					out,
					savedName,
					savedEmail,
					savedDescription,
					PropertyPackerUtil.packMultiLineString(savedExplanation),
					savedOther);
		}
	}
}
