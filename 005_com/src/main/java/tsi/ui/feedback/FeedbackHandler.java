/*
 * Serves a two-page HTML feedback form. handle builds the handler for the request's user, runs
 * exec once, and closes the handler in a finally block. The first page, PostPage, prefills the
 * reporter's name and email and a plain-text diagnostic report. It also writes hidden properties,
 * including page set to "save" and the license type, into the form. SavePage reads the submitted
 * fields, HTML-escapes them and renders them into a save template. createPage picks a page by
 * case-insensitive name, and createFirstPage always starts with PostPage.
 */
package tsi.ui.feedback;

import com.bralatix.sdk.TractionWriter;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.PropertyPackerUtil;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import java.io.IOException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

import tsi.admin.CLicenseInfo;
import tsi.admin.CRuntimeInfo;
import tsi.admin.ServerAdmin;
import tsi.auth.AuthException;
import tsi.config.SkinFactory;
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
import tsi.ui.feedback.html.ppostfeedback;
import tsi.ui.feedback.html.savefeedback;

@Deprecated
public final class FeedbackHandler extends Handler {
    
    
    
    public static final String FEEDBACK_HANDLER = "feedback";
    
    public static final String LICENSE_TYPE = "licensetype"; //$NON-NLS-1$
    public static final String POST_PAGE    = "post"; //$NON-NLS-1$
    public static final String SAVE_PAGE    = "save"; //$NON-NLS-1$
    
    /**
     * Request property keys that gatherFeedbackInfo reads from dataparser; the STACK_TRACE value
     * arrives packed as one string and is unpacked to restore its line breaks.
     */
    public static final String ERROR_MESSAGE    = "errmsg";
    public static final String STACK_TRACE      = "stack";
    public static final String REQUEST_URL      = "requrl";
    
    
    
    /**
     * Appends a fixed-width section header, e.g. title "Error" gives "-- Error
     * ------------------------------" plus a newline.
     */
    private static final void writeSection(StringBuilder sb, String title) {
        sb.append("-- ").append(title).append(" ------------------------------").append("\n");
    }
    
    /**
     * The content type is set before initHandler so it is in place before any page writes output.
     */
    private FeedbackHandler(TsiServletRequest req, TsiServletResponse res, User_ user) throws IOException {
        super(req, res, user.getId(), user.getName());
        res.setContentType("text/html"); //$NON-NLS-1$
        initHandler();
    }
    
    /**
     * An AuthException falls back to the engine's visitor user, so the form stays reachable
     * without a login.
     */
    private static final User_ getUser(TsiServletRequest req) {
        try {
            return req.getUser();
        } catch (AuthException e) {
            return Engine.atoms.getVisitorUser();
        }
    }
    
    /**
     * Always returns true; an IOException from construction or exec propagates, but the finally
     * block still runs close on the handler.
     */
    public static final boolean handle(TsiServletRequest req, TsiServletResponse res) throws IOException {
        FeedbackHandler f = null;
        try {
            f = new FeedbackHandler(req, res, getUser(req));
            f.exec(null);
        } finally {
            FileUtil.close(f);
        }
        return true;
    }
    
    @Override
    protected final HandlerAction createAction(String trigger) {
        return new HandlerAction();
    }
    
    @Override
    protected final Page createPage(String name) {
        // Any name other than "post" or "save" yields null, and a null name would throw here.
        if (name.equalsIgnoreCase(FeedbackHandler.POST_PAGE)) {
            return new PostPage();
        } else if (name.equalsIgnoreCase(FeedbackHandler.SAVE_PAGE)) {
            return new SavePage();
        }
        return null;
    }

    @Override
    protected final Page createFirstPage() {
        return new PostPage();
    }
    
    private final class PostPage extends Page {
        
        /**
         * The grey variants replace the normal images when the server cannot reach the internet.
         */
        private static final String DONE_SMALL =
                "/images/donesmall.gif";
        private static final String DONE_SMALL_GREY =
                "/images/donesmallgrey.gif";
        private static final String DONE =
            "/images/done3.gif";
        private static final String DONE_GREY =
            "/images/done3grey.gif";
        
        public PostPage() {
        }
        
        @Override
        public final boolean process(HandlerAction action) {
            return true;
        }
        
        @Override
        public final void display() throws IOException {
            // The login context supplies the skin, which is used only for the runtime section of
            // the report.
            Context_ ctx = ContextFactory.createForLogin(req, res);
            Skin skin = SkinFactory.getSkin(null, ctx);
            
            boolean connected = ServerAdmin.canSeeInternet();
            
            String name;
            String email;
            
            if (requestingUser != null) {
                name = StringUtils.defaultString(requestingUser.getDisplayName());
                email = StringUtils.defaultString(requestingUser.getPreferredEmail());
                
                // A display name equal to "Visitor" in any case is treated as anonymous, so both
                // prefilled fields are cleared.
                if (name.equalsIgnoreCase("Visitor")) {
                    name = "";
                    email = "";
                }
            } else {
                name = "";
                email = "";
            }
            
            String lgsend;
            String smsend;
            
            if (connected) {
                lgsend = DONE;
                smsend = DONE_SMALL;
            } else {
                lgsend = DONE_GREY;
                smsend = DONE_SMALL_GREY;
            }
            
            LogoImageProperty defaultLogo = LogoImageProperty.getFactoryDefault();
            
            postfeedback p = new postfeedback(ServerAdmin.getReadWriteFormAction(urlgen), "",
                 defaultLogo.getIcon().getImageURL(null),defaultLogo.getLink(),defaultLogo.getText(),"");
            
            HtmlOutputStream out = getHtmlOutputStream();

            p.writeOpen(out);
            writeStylesheets(out);
            // Name, email and report are escaped with escapeHtml4 before insertion, e.g. "<b>"
            // becomes "&lt;b&gt;".
            p.writeAfterStylesheets(out, ServerAdmin.getServerSettings().getFeedbackURL(),
                    smsend, StringEscapeUtils.escapeHtml4(name), StringEscapeUtils.escapeHtml4(email),
                    StringEscapeUtils.escapeHtml4(gatherFeedbackInfo(skin)));
            // When offline, a fixed explanation is written between the stylesheet section and the
            // error-message section.
            if (!connected) {
                p.writeErrorMsg(out,
                        "The greyed options are unavailable because there was a problem connecting to the internet.  If you are not connected to the internet, these options will become available when you connect and reload this page.  If you are connected to the internet, please contact Northwind Labs for assistance.  You may also save your feedback and email it later.");
            }
            p.writeAfterErrorMsgs(out, lgsend);
            CLicenseInfo li = ServerAdmin.getLicenseInfo();
            
            // The hidden properties are written after writeAfterErrorMsgs and before
            // writeAfterHiddenData, so they land in the template's hidden-data slot.
            saveInstance(out.asReadWritePropStore());
            SimpleProperties.saveString(out, "page", SAVE_PAGE);
            SimpleProperties.saveInt(out, LICENSE_TYPE, li.getLicenseType());
            p.writeAfterHiddenData(out);
            // Unless p is a ppostfeedback, the connectivity flag is emitted as a script variable,
            // e.g. "var connected = false;" when offline, followed by the template's remaining
            // script section.
            if (!(p instanceof ppostfeedback)) {
                out.println("");
                out.println("var connected = " + (connected? "true" : "false") + ";");
                p.writeAfterJavaScriptData(out);
            }
        }
        
        /**
         * Builds the report in a fixed order: Error, then Request and Stack Trace only when
         * non-blank, then runtime info, database info and license info. A blank error message is
         * replaced by a generic sentence, so the Error section always appears.
         */
        private final String gatherFeedbackInfo(Skin skin) {
            final boolean brief = useBriefFormat();

            String msg = SimpleProperties.loadString(dataparser, ERROR_MESSAGE, null);

            String reqUrl = SimpleProperties.loadString(dataparser, REQUEST_URL, null);

            String stackTrace =  PropertyPackerUtil.unpackMultiLineString(
                SimpleProperties.loadString(dataparser, STACK_TRACE, null));

            StringBuilder feedback = new StringBuilder();

            if (StringUtils.isBlank(msg)) {
                msg = "A user decided to send some feedback about Traction TeamPage.";
            }

            writeSection(feedback, "Error");
            feedback.append(msg);
            feedback.append("\n\n");

            if (!StringUtils.isBlank(reqUrl)) {
                writeSection(feedback, "Request");
                feedback.append(reqUrl);
                feedback.append("\n\n");
            }

            if (!StringUtils.isBlank(stackTrace)) {
                writeSection(feedback, "Stack Trace");
                feedback.append(stackTrace);
                feedback.append("\n\n");
            }
            
            CRuntimeInfo
                .load(req, skin)
                .formatForFeedback(feedback, brief);
            
            // The non-short-circuit & evaluates both sides; database details are added only in the
            // full format and only when a current database exists.
            if(ServerAdmin.getDbList().hasCurrent() & !brief) {
                ServerAdmin.getDbList().getCurrent().formatForFeedback(feedback);
            }
            
            
            // The license section follows the same brief/full switch as the runtime section.
            if (brief) {
                licenseInfo.formatMinimalForFeedback(feedback);
            } else {
                licenseInfo.formatForFeedback(feedback);
            }
            
            return feedback.toString();
        }
        
        // Users without the feedback-details permission get the short report
        private final boolean useBriefFormat() {
            return !ctx().getSecurityManager().checkPermissionQ(Permission.FEEDBACK_DETAILS);
        }
    }
    
    private final class SavePage extends Page {
        
        /**
         * Form field keys read back from the submitted PostPage form.
         */
        private static final String NAME        = "name"; //$NON-NLS-1$
        private static final String EMAIL       = "email"; //$NON-NLS-1$
        private static final String DESCRIPTION = "description"; //$NON-NLS-1$
        private static final String EXPLANATION = "explanation"; //$NON-NLS-1$
        private static final String OTHER       = "other"; //$NON-NLS-1$
        
        public SavePage() {
        }
        
        @Override
        public final boolean process(HandlerAction action) {
            return true;
        }
        
        @Override
        public final void display() throws IOException {
            LogoImageProperty defaultLogo = LogoImageProperty.getFactoryDefault();
            
            savefeedback s = new savefeedback("", defaultLogo.getIcon().getImageURL(null),
                 defaultLogo.getLink(),defaultLogo.getText(),"");
            TractionWriter out = res.getTractionWriter();
            s.writeOpen(out);
            // Each field is loaded without a default and escaped separately before insertion.
            String name = StringEscapeUtils.escapeHtml4(SimpleProperties.loadString(dataparser, NAME));
            String email = StringEscapeUtils.escapeHtml4(SimpleProperties.loadString(dataparser, EMAIL));
            String desc = StringEscapeUtils.escapeHtml4(SimpleProperties.loadString(dataparser, DESCRIPTION));
            String exp = StringEscapeUtils.escapeHtml4(SimpleProperties.loadString(dataparser, EXPLANATION));
            // Newlines become <br> after escaping so the tags themselves are not escaped, e.g.
            // "a\nb" becomes "a<br>b".
            exp = FormUtil.findReplace(exp, "\n", "<br>");
            String other = StringEscapeUtils.escapeHtml4(SimpleProperties.loadString(dataparser, OTHER));
            // Output goes through the response's TractionWriter rather than getHtmlOutputStream,
            // but keeps the same order as PostPage: open, stylesheets, then the body.
            writeStylesheets(out);
            // The explanation is packed with packMultiLineString before the template writes it.
            s.writeAfterStylesheets(out,name,email,desc,PropertyPackerUtil.packMultiLineString(exp),other);
            
            
        }
        
        
    }
    
}
