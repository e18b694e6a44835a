/*
 * Drives a multi-page web form that emails a selection of journal entries, with a message the user
 * writes, to To, Cc and Bcc recipients, and records each send as a new entry. The form state lives
 * in the handler's fields. saveInstance writes it out as hidden properties, mostly under an "h_"
 * prefix, and loadInstance reads it back before the current page's process runs. ComposePage fills
 * in defaults on the first visit and re-renders the appended entry content through SDL templates
 * whenever an include option changes. On send it builds a MailMessage, adds uploaded files and
 * entry attachments, sends it and stores a record entry. EditPage lets the user hand-edit the
 * appended content, and HelpPage writes a static help page.
 */
package tsi.ui.mail;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.file.AttachmentStore;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.mail.AddressException;
import com.bralatix.sdk.mail.MailConfigurationException;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.ReadOnlyPropStore;
import com.bralatix.sdk.props.ReadWritePropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.tag.ProjectTag;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.FilterEntryFormat;
import com.bralatix.view.SingleEntryFormat;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.sdk.edit.NewEntry_;
import core.traction.sdk.mail.MailMessage;
import core.traction.sdk.view.NoMatchingHandlerPageException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.MessagingException;

import tsi.QuickExitException;
import tsi.admin.ServerAdmin;
import tsi.auth.AuthException;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.rs.RsProjectEntryID;
import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;
import tsi.sdk.RapidSelector_;
import tsi.sdk.TractionUrl_;
import tsi.ui.HandlerAction;
import tsi.ui.HtmlOutputStream;
import tsi.ui.OldHandler;
import tsi.ui.Page;
import tsi.ui.mail.html.edit;
import tsi.ui.mail.html.help;
import tsi.util.ContentRenderUtil;
import tsi.view.URLgen;
import tsi.view.URLspec;

/**
The handler for sending a single email out to multiple recipients
from the given project.
*/
@Deprecated
public final class MailHandler extends OldHandler {
    /**
     * Page names are matched case-insensitively in createPage; "select" is still recognised, but
     * only to log that it is unsupported before the lookup fails.
     */
    public static final String SELECT_PAGE  = "select";
    public static final String COMPOSE_PAGE = "compose";
    public static final String EDIT_PAGE    = "edit";

    public static final String HELP_PAGE    ="help";

    public static final String PREV_PAGE    = "returnto";

    /**
     * Method codes carried by HandlerAction and switched on in ComposePage.process; MAILTO_METHOD
     * has no case there, so process returns false for it.
     */
    protected static final int MAILTO_METHOD               = 1001;
    protected static final int SEND_METHOD                 = 2001;
    protected static final int CANCEL_METHOD               = 2002;

    /**
     * Each CHANGE_* code makes ComposePage regenerate the appended entry content, but only when
     * the reloaded option differs from its previous value; CHANGE_KILL_LIST always regenerates.
     */
    protected static final int CHANGE_INCLUDE_TRACTION     = 1005;
    protected static final int CHANGE_INCLUDE_RELATED      = 1100;
    protected static final int CHANGE_INCLUDE_LABELS       = 1150;
    protected static final int CHANGE_KILL_LIST            = 1175;
    protected static final int CHANGE_INCLUDE_MAIL_HEADERS = 1200;
    protected static final int TO_TEXT_METHOD              = 1006;
    protected static final int TO_HTML_METHOD              = 1007;

    /**
     * Names of the visible form fields; process reads these, while saveInstance and loadInstance
     * use the same names prefixed with "h_" for the hidden copies carried between requests.
     */
    private static final String ADDRTO                     = "addrto";
    private static final String ADDRCC                     = "addrcc";
    private static final String ADDRBCC                    = "addrbcc";
    private static final String ADDRREPLYTO                = "addrreplyto";
    private static final String SUBJECT                    = "subject";
    private static final String BODY                       = "body";            //user generated content
    private static final String APPENDBODY                 = "appendbody";      //traction generated content
    private static final String ATTACHMENTS                = "edit_attachments";
    private static final String FIRSTLOAD                  = "firstload";
    private static final String IS_ENTRY_DIRTY             = "isentrydirty";

    /**
     * RENDER_MODE is the mode chosen on the current request; when it is absent, loadInstance falls
     * back to PREV_RENDER_MODE, so the mode survives a post that does not set it.
     */
    private static final String RENDER_MODE                = "rendermode";
    private static final String PREV_RENDER_MODE           = "prevrendermode";
    /**
     * Bit flags, so RENDER_BOTH is 1 | 2 = 3; getTemplate and getContainerTemplate treat 3 like
     * HTML, and setRenderings uses it to build both parts.
     */
    protected static final int  RENDER_TEXT                = 1 << 0;
    protected static final int  RENDER_HTML                = 1 << 1;
    protected static final int  RENDER_BOTH                = RENDER_TEXT | RENDER_HTML;

    /**
     * Form field names for the include and logging options; loadInstance and saveInstance use them
     * with the "h_" prefix, and process reads some of them bare.
     */
    private static final String INCLUDE_TRACTION           = "keeptraction";
    private static final String LOG_ENTRY                  = "logentry";
    private static final String INCLUDE_CONTENT            = "includecontent";
    private static final String LOG_PROJECT                = "logproject";
    private static final String INCLUDE_RELATED            = "keeprelated";
    private static final String INCLUDE_LABELS             = "keeplabels";
    private static final String KILL_LIST                  = "kill_list";
    private static final String INCLUDE_MAIL_HEADERS       = "includemailheaders";
    private static final String RICH_TEXT_MODE             = "richtextmode";

    /**
     * Property name for the list of selected entry id strings, which parseEntryList turns into
     * RsProjectEntryID values.
     */
    public static final String ENTRIES                     = "entryid";

    /**
    Internal fields.
    */
    private String        addrTo      = "";
    /**
     * Recipient fields start empty, and onFirstPageLoad resets all four to "" before filling in
     * reply-to and, optionally, Bcc from the user's preferred address.
     */
    private String        addrCc      = "";
    private String        addrBcc     = "";
    private String        addrReplyTo = "";
    /**
     * A null subject is what ComposePage's constructor uses to decide that no state has been
     * loaded yet and that onFirstPageLoad must run.
     */
    private String        subject     = null;
    private String        body        = null;
    /**
     * Rendered entry content appended below the user's own body, in HTML or, in text mode, already
     * converted to plain text; EditPage can replace it with hand-edited text.
     */
    private String        appendbody  = null;

    /**
     * Entry id strings exactly as loaded from the form; each page re-parses them into its own
     * RsProjectEntryID list when it needs them.
     */
    private final List<String> entries     = new ArrayList<String>();
    /**
     * Uploaded files carried between requests in serialized form; cancel and CANCEL_METHOD delete
     * their temporary files.
     */
    private final List<FileData> attachments = new ArrayList<FileData>();

    // entry ids included in rendering
    private final Set<String> includedInRendering = new LinkedHashSet<String>();

    /**
     * Stays true only until the first saveInstance, which always writes false; handleFirstLoad
     * sets a default subject only while it is true.
     */
    private boolean       firstload    = true;
    /**
     * Current output mode, one of the RENDER_* flags; onFirstPageLoad replaces it with the user's
     * preference, which defaults to RENDER_BOTH.
     */
    protected int         renderMode   = RENDER_HTML;
    protected int         prevRenderMode = RENDER_HTML;
    /**
     * Set when EditPage sees the appended content change. While it is true, setRenderings uses the
     * edited appendbody for the text part instead of rendering it afresh. generateAppendContent
     * resets it, so regenerating discards hand edits.
     */
    private boolean       isEntryDirty = false;

    /**
     * Controls whether rendered entries show links (setShowLinks) and is passed to both templates
     * as emailarticles_includelinks.
     */
    private boolean       includeTraction     = false;
    private boolean       logentry        = false;
    /**
     * When 0, storeEmailRecord attaches the appended content, wrapped as a full HTML document, to
     * the logged record; other values leave it out.
     */
    private int           includeContent  = 1;
    /**
     * Field initializers run after the superclass constructor, so curProjId is already set here;
     * loadInstance and process later replace this value.
     */
    private int           logproject      = curProjId;
    private boolean       includeRelated      = false;
    private boolean       includeLabels       = false;
    /**
     * Id list of related entries to leave out; saveInstance keeps it only while includeRelated is
     * true, so turning related entries off clears it on the next round trip.
     */
    private String        killListStr         = "";
    /**
     * Header volume given to FilterEntryFormat and passed to the templates; 1 is the default used
     * everywhere it is loaded.
     */
    private int           includeMailHeaders = 1;

    /**
     * True when the body came from the rich text editor. It decides whether the HTML body is run
     * through mail_xf or wrapped as plain text, and which edit mode the logged entry gets.
     */
    private boolean       richtextmode = false;

    /**
     * Cache for userProperties so the user's property set is fetched once per handler.
     */
    private GetProperty userProps     = null;

    /**
     * Holds the message of a mail-configuration failure found at construction, or null when the
     * check passed; ComposePage.display passes it to the view.
     */
    private final String emailConfigErrorMessage;

    /**
     * Checks that the user may send email before anything else. An authentication failure sends a
     * login prompt. A configuration failure does not stop the handler; only its message is kept so
     * the compose page can show it.
     */
    private MailHandler(final TsiServletRequest req, final TsiServletResponse res, final User_ user) throws IOException {
        super(req, res, user.getId(), user.getName());
        
        // set email configuration error message for use by the compose page interface
        Exception configError = null;
        try {
            this.context().getSecurityManager().checkEmailOutX();
        }
        catch (AuthenticationException e) {
            TractionSecurityException.sendLoginPrompt(e, this.context());
        }
        catch (MailConfigurationException e) {
            configError = e;            
        }
        this.emailConfigErrorMessage = configError != null ? configError.getMessage() : null;

        // Runs last, once every field of this handler has been set, including the final
        // emailConfigErrorMessage.
        this.initHandler();
    }

    /**
     * Entry point for a mail request: builds a handler for the request's user and runs it, and
     * turns an AuthException into a redirect. It returns true on both paths. The finally block
     * closes the handler; h is still null if construction threw.
     */
    public static final boolean handle(final TsiServletRequest req, final TsiServletResponse res) throws IOException {
        MailHandler h = null;
        try {
            final User_ user = req.getUser();

            h = new MailHandler(req, res, user);
            h.exec(null);

            return true;
        } catch (final AuthException ae) {
            ae.sendRedirect(req, res);
            return true;
        } finally {
            FileUtil.close(h);
        }
    }

    @Override
	public void saveInstance(final ReadWritePropStore out) {
        super.saveInstance(out);

        // Attachments are serialized as a FileData list, then converted so that quotes survive
        // inside an HTML form field value.
        String attstr = ComplexPropertyList.getSerializationFromList(this.attachments, "FileData");
        attstr = FormUtil.cvtQuotesForFormField(attstr);
        SimpleProperties.saveString(out, ATTACHMENTS, attstr);

        SimpleProperties.saveList(out, ENTRIES, entries, 1);

        SimpleProperties.saveBoolean(out, FIRSTLOAD, false);

        prevRenderMode = renderMode;
        SimpleProperties.saveInt(out, PREV_RENDER_MODE, prevRenderMode);

        SimpleProperties.saveString(out, "h_" + ADDRTO, this.addrTo);
        SimpleProperties.saveString(out, "h_" + ADDRCC, this.addrCc);
        SimpleProperties.saveString(out, "h_" + ADDRBCC, this.addrBcc);
        SimpleProperties.saveString(out, "h_" + ADDRREPLYTO, this.addrReplyTo);
        SimpleProperties.saveString(out, "h_" + SUBJECT, this.subject);
        SimpleProperties.saveString(out, "h_" + BODY, this.body);
        SimpleProperties.saveString(out, "h_" + APPENDBODY, this.appendbody);

        SimpleProperties.saveBoolean(out, IS_ENTRY_DIRTY, isEntryDirty);

        SimpleProperties.saveBoolean(out, "h_" + INCLUDE_TRACTION, this.includeTraction);
        SimpleProperties.saveBoolean(out, "h_" + INCLUDE_RELATED, this.includeRelated);
        SimpleProperties.saveBoolean(out, "h_" + INCLUDE_LABELS, this.includeLabels);
        // The kill list is only kept while related entries are included; otherwise an empty string
        // is saved in its place.
        if (includeRelated) {
            SimpleProperties.saveString(out, "h_" + KILL_LIST, this.killListStr);
        } else {
            SimpleProperties.saveString(out, "h_" + KILL_LIST, "");
        }
        SimpleProperties.saveBoolean(out, "h_" + LOG_ENTRY, this.logentry);
        SimpleProperties.saveInt(out, "h_" + INCLUDE_MAIL_HEADERS, this.includeMailHeaders);
        SimpleProperties.saveInt(out, "h_" + INCLUDE_CONTENT, this.includeContent);
        SimpleProperties.saveInt(out, "h_" + LOG_PROJECT, this.logproject);
    }

    /**
     * Absolute server base URL, used to turn root-relative links into links that still work inside
     * an email.
     */
    private static final String fqBase() {
        return ServerAdmin.getServerDataInterpreter().getServerBaseURL();
    }

    /**
     * Container template that wraps the user's body and the rendered entries; every mode except
     * RENDER_TEXT, including RENDER_BOTH, gets the HTML one.
     */
    private final String getContainerTemplate(final int mode) {
        switch(mode) {
            case RENDER_TEXT:
                return "com.bralatix.sdl.emailout.emailarticles_text_container";
            case RENDER_HTML:
            default:
                return "com.bralatix.sdl.emailout.emailarticles_html_container";
        }
    }

    /**
     * Template for rendering the selected entries themselves, chosen by the same rule: only
     * RENDER_TEXT gets the text template.
     */
    private final String getTemplate(final int mode) {
        switch(mode) {
            case RENDER_TEXT:
                return "com.bralatix.sdl.emailout.emailarticles_text";
            case RENDER_HTML:
            default:
                return "com.bralatix.sdl.emailout.emailarticles_html";
        }
    }

    @Override
	public boolean loadInstance(final ReadOnlyPropStore dp) {
        super.loadInstance(dp);

        this.firstload        = SimpleProperties.loadBoolean(this.dataparser, FIRSTLOAD, true);
        this.prevRenderMode   = SimpleProperties.loadInt(this.dataparser, PREV_RENDER_MODE, RENDER_HTML);
        this.renderMode       = SimpleProperties.loadInt(this.dataparser, RENDER_MODE, this.prevRenderMode);
        this.addrTo           = SimpleProperties.loadString(dp, "h_" + ADDRTO);
        this.addrCc           = SimpleProperties.loadString(dp, "h_" + ADDRCC);
        this.addrBcc          = SimpleProperties.loadString(dp, "h_" + ADDRBCC);
        this.addrReplyTo      = SimpleProperties.loadString(dp, "h_" + ADDRREPLYTO);
        this.subject          = SimpleProperties.loadString(dp, "h_" + SUBJECT);
        this.body             = SimpleProperties.loadString(dp, "h_" + BODY);
        this.appendbody       = SimpleProperties.loadString(dp, "h_" + APPENDBODY);

        this.isEntryDirty     = SimpleProperties.loadBoolean(dp, IS_ENTRY_DIRTY);

        this.includeTraction      = SimpleProperties.loadBoolean(dp, "h_" + INCLUDE_TRACTION);
        this.includeRelated       = SimpleProperties.loadBoolean(dp, "h_" + INCLUDE_RELATED);
        this.includeLabels        = SimpleProperties.loadBoolean(dp, "h_" + INCLUDE_LABELS);
        this.killListStr          = SimpleProperties.loadString(dp, "h_" + KILL_LIST, "");
        this.logentry         = SimpleProperties.loadBoolean(dp, "h_" + LOG_ENTRY);
        this.includeMailHeaders   = SimpleProperties.loadInt(dp, "h_" + INCLUDE_MAIL_HEADERS, 1);

        this.includeContent   = SimpleProperties.loadInt(dp, "h_" + INCLUDE_CONTENT, 1);
        this.logproject       = SimpleProperties.loadInt(dp, "h_" + LOG_PROJECT, -1);

        // add existing attachments

        final String attachmentsStr = SimpleProperties.loadString(dp, ATTACHMENTS, "");

        // Replaces the attachment list with the deserialized one; an empty string is the default
        // when nothing was saved.
        CollectionsUtil.clearAndCopy(
                ComplexPropertyList.getListFromSerialization(attachmentsStr, FileData.class, "FileData"),
                this.attachments);


        // add selected entries to entry list

        final List<String> en = SimpleProperties.loadList(this.dataparser, ENTRIES);
        // Replaces the entry list with the ids from the current request, so the selection always
        // follows the latest post.
        CollectionsUtil.clearAndCopy(en, this.entries);

        return true;
    }

    @Override
    public final void cancel(final String url) throws IOException {
        FileUtil.deleteTemporaryFiles(this.ctx(), this.attachments);

        super.cancel(url);
    }

    @Override
	protected Page createPage(final String name) {
        if (name.equalsIgnoreCase(COMPOSE_PAGE)) {
            return new ComposePage();
        } else if (name.equalsIgnoreCase(EDIT_PAGE)) {
            return new EditPage();
        } else if (name.equalsIgnoreCase(HELP_PAGE)) {
            return new HelpPage();
        } else if (name.equalsIgnoreCase(SELECT_PAGE)) {
            Debug.err.println("Select page is no longer supported (see help link from main compose page for information on selecting content to be emailed using an external mail client.");
        }

        throw new NoMatchingHandlerPageException(handler, name);
    }

    @Override
    protected final HandlerAction createAction(final String trigger) {
        if (trigger == null) {
            return new HandlerAction();
        } else if (trigger.equals("Mail To")) {
            return new HandlerAction(MAILTO_METHOD);
        } else if (trigger.equals("Send Email")) {
            return new HandlerAction(SEND_METHOD);
        } else if (trigger.equals("Cancel without Saving")) {
            return new HandlerAction(CANCEL_METHOD);
        } else if (trigger.equals("Go to the Edit Page") || trigger.equals("Edit the Entry Content")) {
            return new HandlerAction(EDIT_PAGE);
        } else if (trigger.equals("Go to the Email Page")) {
            return new HandlerAction(COMPOSE_PAGE);
        } else if (trigger.equals("Change Include Traction")) {
            return new HandlerAction(CHANGE_INCLUDE_TRACTION);
        } else if (trigger.equals("Change Include Related")) {
            return new HandlerAction(CHANGE_INCLUDE_RELATED);
        } else if (trigger.equals("Change Include Labels")) {
            return new HandlerAction(CHANGE_INCLUDE_LABELS);
        } else if (trigger.equals("Change Kill List")) {
            return new HandlerAction(CHANGE_KILL_LIST);
        } else if (trigger.equals("Change Include Mail Headers")) {
            return new HandlerAction(CHANGE_INCLUDE_MAIL_HEADERS);
        } else if (trigger.equals("Convert to Text")) {
            return new HandlerAction(TO_TEXT_METHOD);
        } else if (trigger.equals("Convert to Html")) {
            return new HandlerAction(TO_HTML_METHOD);
        }
        return new HandlerAction(); // didn't parse anything
    }

    /**
    Init views and set active one.
    */
    @Override
	protected final Page createFirstPage() {
        return new ComposePage();
    }

    /**
     * Parses entry id strings in the context of this handler's URL spec.
     */
    private final List<RsProjectEntryID> parseEntryList(final List<String> entries) {
        return RapidSelector_.loadRsProjectEntryIdList(entries, this.urlspec);
    }


    /**
     * Picks the project where the email record is logged. When the default journal request names
     * exactly one project, its default comment project is used if the user may author there.
     * Otherwise the choice falls to getDefaultLogProjectIdNone; for example, a request spanning
     * two projects always falls through.
     */
    private final int getDefaultLogProjectId() {
        final Context context = this.ctx();

        final Project[] jreqProjs = context.getDefaultJournalRequest().getProjects();
        if (jreqProjs.length != 1) {
            return getDefaultLogProjectIdNone();
        }

        final Project modProj = jreqProjs[0].getDefaultProjectForComments(context);
        if (context.getSecurityManager().checkAuthorQ(modProj)) {
            return modProj.getId();
        }

        return getDefaultLogProjectIdNone();
    }

    /**
     * Walks the selected entries in order, skipping invalid or unreadable ones, and returns the
     * first default comment project the user can author in. checkedProjs stops a project that
     * already failed from being checked again. If none qualifies, the user must author somewhere
     * or a MessageException is raised. The "emailarticles_logcontent_display" preference, true by
     * default, then makes it return -1 instead of the first author project.
     */
    private final int getDefaultLogProjectIdNone() {
        final Context context = this.ctx();

        final HashSet<Project> checkedProjs = new HashSet<Project>();

        final TractionSecurityManager security = context.getSecurityManager();

        final List<RsProjectEntryID> entryList = parseEntryList(this.entries);
        if (entryList != null) {
            for (RsProjectEntryID target : entryList) {
                final TractionId id = Engine.atoms.getId(target);

                if (id.isValid() && security.checkReadQ(id)) {
                    final Project modProj = id.getProject().getDefaultProjectForComments(context);

                    if (checkedProjs.contains(modProj)) {
                        continue;
                    } else {
                        if (security.checkAuthorQ(modProj)) {
                            return modProj.getId();
                        } else {
                            checkedProjs.add(modProj);
                        }
                    }
                }
            }
        }

        final Project[] authorProjs = context.getProjects().getAuthor();

        if (authorProjs == null || authorProjs.length == 0) {
            throw new MessageException(i18n.core("editentry_author_unauthorized_message"));
        }

        if (SimpleProperties.loadBoolean(this.userProperties(), "emailarticles_logcontent_display", true)) {
            return -1;
        }

        return authorProjs[0].getId();
    }

    /**
     * Null in gives null out. Otherwise the form-field encoding is undone first, then a
     * transformer is chosen from the rendering style: 2 uses the email transformer, 3 the smart
     * one, and every other value the flow one.
     */
    public static final String convertToTextOnly(String content, final int renderStyle) throws IOException {
        if (content == null) {return null;}

        content = FormUtil.uncvtHtmlFromFormField(content);

        String transformer;
        switch(renderStyle) {
            case 2:
                transformer = "textonly_email_xf";
                break;
            case 3:
                transformer = "textonly_smart_xf";
                break;
            default:
                transformer = "textonly_flow_xf";
                break;
        }
        return Transformer.getTransformer(transformer).transform(content);
    }

    /**
     * Extracts attachment references from the rendered HTML and maps each parsed id to its
     * original. addAttachments uses the result to mark those entry attachments as inline.
     */
    private static final Collection<TractionId> getEmailedArticlesAttachmentIds(final URLspec urlspec, final String content) {
        final Transformer transformer = Transformer.getTransformer("html2attachids_xf");
        final String imglist = transformer.transform(content);
        final TractionId[] ids = RapidSelector_.parseTractionIds(urlspec, imglist);

        final List<TractionId> ret = new ArrayList<TractionId>();

        for (TractionId id : ids) {
            ret.add(id.getOriginal());
        }

        return ret;
    }

    /**
     * Lists the image sources found in the user's own body. The first item of the transformer's
     * output list is removed. The rest go into an ordered set, so duplicate URLs collapse while
     * order is kept.
     */
    private static final Set<String> getAuthoredContentInlineImageUrls(final String content) {
        final Transformer transformer = Transformer.getTransformer("imgsrc_xf");
        final String imglist = transformer.transform(content);
        final List<String> ret = new ArrayList<String>();

        NativeTypeConversion.stringToList(imglist, ret);

        // drop the first item of the list
        if (ret != null && ret.size() > 0) {
            ret.remove(0);
        }

        return new LinkedHashSet<String>(ret);
    }

    // add line breaks to full html rendering for editing form
    private final String formatTextInHtml(String text) {
        if (text == null) {return null;}

        text = FormUtil.cvtHtmlForFormField(text);

        final char nl = '\n';
        final String br = "<br>";
        final String nbsp = "&nbsp;";
        int s = 0;
        final int slength = text.length();

        int e = text.indexOf(nl, s);
        if (e == -1) {
            return text;
        }

        StringBuilder ret = new StringBuilder();
        while (e != -1) {
            // text till next nl
            ret.append(text.substring(s, e));
            ret.append(br);
            // spin for spaces.  convert to nbsp's
            e++;
            while ((e < slength) && (text.charAt(e) == ' ')) {
                ret.append(nbsp);
                e++;
            }
            s = e;

            e = text.indexOf(nl, s);
        }
        ret.append(text.substring(s));

        text = ret.toString();

        text = "<span class=\"textonly\">" + text + "</span>";

        return text;
    }

    /**
     * Immutable carrier of the options handed to MailRenderer.render; today it holds only the
     * include-links flag.
     */
    protected static final class MailRenderProps {
       private final boolean includeTraction;

       public MailRenderProps(final boolean includeTraction) {
            this.includeTraction = includeTraction;
       }

       public final boolean includeTraction() {
            return this.includeTraction;
       }
    }

    /**
     * Builds a lookup from each kill-list id string to true, which the templates receive as
     * emailarticles_killed. When parsing yields null, the empty map returned cannot be modified.
     */
    private static final Map<String, Boolean> getIdToBooleanContainsMap(final Context context, final String killListStr) {
        final TractionId[] parsedKillIds = context.getRapidSelector().parseTractionIds(killListStr);

        if (parsedKillIds == null) {
            return Collections.emptyMap();        
        }

        final Map<String, Boolean> map = new HashMap<String, Boolean>();

        for (TractionId killedId : parsedKillIds) {
            map.put(killedId.toString(), true);
        }

        return map;
    }

    /**
     * Renders the selected entries for the email. Its constructor points the context's URL at an
     * absolute read-only base for the current project, so links produced during rendering are
     * fully qualified. That URL stays set on the shared context after rendering.
     */
    protected final class MailRenderer {

        /**
         * Set only by handleFirstLoad and read by handleDefaultSubject; it stays null when the
         * renderer is not on a first load.
         */
        protected String defaultSubject  = null;

        private final Vector<RsProjectEntryID> rsentries = new Vector<RsProjectEntryID>();
        private URLspec workurl = null;

        /**
         * Only root-relative URLs get the server base prefixed, so "/x" becomes base + "/x". Null,
         * empty and absolute URLs come back unchanged.
         */
        private final String fqLink(final String url) {
            if (url == null || url.length() == 0 || (url.charAt(0) != '/')) {
                return url;
            }
            return fqBase() + url;
        }

        private MailRenderer(final Vector<RsProjectEntryID> rsentries) {
            final Context_ ctx = MailHandler.this.ctx();

            CollectionsUtil.clearAndCopy(rsentries, this.rsentries);

            this.workurl = new URLspec();
            this.workurl.setUserContext(ctx);
            this.workurl.setBase(this.fqLink(ServerAdmin.getReadOnlyFormAction(MailHandler.this.urlgen)));
            this.workurl.setProj(curProj);
            ctx.setUrl(new TractionUrl_(this.workurl, ctx));
        }

        /**
         * Changes the context's default journal request in place, so anything later in this
         * request that uses it sees these settings, including the copy made in storeEmailRecord.
         * Related entries switch the volume from 'n' to 'c', images are capped at 600, result
         * limits are set to -1 and any search is cleared.
         */
        public final void tweakDefaultJournalRequest(final MailRenderProps props) {
            final FilterEntryFormat entryformat = new FilterEntryFormat(new SingleEntryFormat());
            entryformat.setMailHeaderVolume(MailHandler.this.includeMailHeaders);

            final JournalRequest_ jreq = (JournalRequest_) MailHandler.this.ctx().getDefaultJournalRequest();

            jreq.setProjects(this.getProjectsForJournalRequest());
            jreq.setVolume(MailHandler.this.includeRelated ? 'c' : 'n');
            jreq.setEntryFormat(entryformat);
            jreq.setImageAlign(null);
            jreq.setImageMaxSize(new int[]{600, -1});
            jreq.setShowLinks(props.includeTraction());
            jreq.setFullyQualifyLinks(true);
            jreq.setSearchActive(false);
            jreq.setSearch(null);
            jreq.setMinResults(-1);
            jreq.setMaxResults(-1);
            jreq.setResultsOffset(0);
            jreq.setShowImages(true);
        }

        /**
         * Configures the journal request, then evaluates the entry template for the current
         * renderMode with the option flags as variables. The kill-list map is rebuilt from the
         * string on every render.
         */
        private final String render(final MailRenderProps props) throws IOException {
            tweakDefaultJournalRequest(props);

            final Context context = MailHandler.this.ctx();
            final SdlEvaluator sdlEval = context.getSdlFactory().createSdlEvaluator(context, getTemplate(renderMode));
            final HashMap<String, Object> sdlVars = new HashMap<String, Object>();

            sdlVars.put("emailarticles_tractionids", this.tractionids());
            sdlVars.put("emailarticles_url", this.urlForTractionView());

            sdlVars.put("emailarticles_includelinks", MailHandler.this.includeTraction);
            sdlVars.put("emailarticles_includerelated", MailHandler.this.includeRelated);
            sdlVars.put("emailarticles_includelabels", MailHandler.this.includeLabels);
            sdlVars.put("emailarticles_includeheaders", MailHandler.this.includeMailHeaders);

            sdlVars.put("related_kill_list", MailHandler.this.killListStr);
            sdlVars.put("emailarticles_killed", MailHandler.getIdToBooleanContainsMap(context, MailHandler.this.killListStr));

            // The set is passed by reference, not copied, so whatever the template does to it is
            // what addAttachments and getEmailsRelationships read afterwards.
            sdlVars.put("emailarticles_entries", includedInRendering);

            sdlEval.setVariables(sdlVars);

            return sdlEval.eval();
        }

        /**
         * Joins the entry ids with commas and no spaces, so two entries give "a,b" and an empty
         * list gives "".
         */
        private final String tractionids() {
            final StringBuilder ret = new StringBuilder();

            for (RsProjectEntryID rsId : this.rsentries) {
                if (ret.length() > 0) {
                    ret.append(",");
                }

                ret.append(rsId.toString());
            }

            return ret.toString();
        }

        /**
         * Builds an absolute link to view the selected entries: a single-entry URL when exactly
         * one is selected, otherwise a multiple-entries URL over all of them (an empty array when
         * there are none).
         */
        private final String urlForTractionView() throws IOException {
            String ret = null;

            final URLspec fq = new URLspec("/traction", true, true);
            final URLgen tempGen = fq.getUrlgen();

            final int sz = this.rsentries.size();
            if (sz == 1) {
                ret = this.fqLink(tempGen.singleEntry(Engine.atoms.getId(this.rsentries.get(0))).toString());
            } else {
                final TractionId[] tids = new TractionId[sz];
                for (int i = 0; i < sz; i++) {
                    tids[i] = Engine.atoms.getId(this.rsentries.get(i));
                }
                ret = this.fqLink(tempGen.multipleEntries(tids).toString());
            }

            return ret;
        }

        /**
         * Collects the projects of the valid entries, without duplicates and in first-seen order;
         * invalid ids are skipped, so the array can be empty.
         */
        private final Project[] getProjectsForJournalRequest() {
            final Set<Project> projects = new LinkedHashSet<Project>();

            for (RsProjectEntryID rsId : this.rsentries) {
                final TractionId id = Engine.atoms.getId(rsId);

                if (id.isValid()) {
                    projects.add(id.getProject());
                }
            }

            return projects.toArray(new Project[projects.size()]);
        }

    }

    /**
     * Appends relationship markup of the form "[[" + a fixed token + " this +:response:emails " +
     * tid + "]]". getEmailsRelationships calls it once per rendered entry, with tid being the
     * project name followed by the entry number.
     */
    public static final void appendEmailsRelationshipRS(final StringBuilder nsb, final String tid) {
         nsb.append("[["); //$NON-NLS-1$
         nsb.append("It3y3It"); //$NON-NLS-1$
         nsb.append(" this +:"); //$NON-NLS-1$
         nsb.append("response:emails"); //$NON-NLS-1$
         nsb.append(" "); //$NON-NLS-1$
         nsb.append(tid);
         nsb.append("]]"); //$NON-NLS-1$
    }

    /**
     * Wraps content in a minimal HTML document whose style removes link underlines; used for the
     * copy of the appended content attached to the logged record.
     */
    private static final String wrapInHTML(final String body) {
        final StringBuilder wrapped = new StringBuilder();
        wrapped.append("<html><head><title></title><style type=\"text/css\"><!-- a { text-decoration: none} --></style></head><body>");
        wrapped.append(body);
        wrapped.append("</body></html>");
        return wrapped.toString();
    }

    /**
     * Lazily loads the user's properties, defaults included, and reuses them for the life of the
     * handler.
     */
    private final GetProperty userProperties() {
        if (this.userProps == null) {
            this.userProps = ctx().user().getUserDataInterpreter().getPropertiesWithDefaults();
        }
        return this.userProps;
    }

    /**
     * The main form. It assembles recipients, subject, body and appended entry content, handles
     * option changes by re-rendering, and on send delivers the message and records it.
     */
    private final class ComposePage extends Page {

        /**
         * Placeholders used as the title and content of the record entry when no log message is
         * requested.
         */
        private static final String EMAIL_ENTRY_TITLE_TOKEN_STRING     = "[[ /token emailouttitle ]]";
        private static final String EMAIL_ENTRY_CONTENT_TOKEN_STRING   = "[[ /token emailoutbody ]]";

        /**
         * Message shown on the page after a failed send: missing permission, a bad from, reply-to
         * or recipient address, or a messaging error. attachError is shown separately.
         */
        private String addrError     = null;
        private String attachError   = null;

        /**
         * Parsed form of MailHandler.entries, refreshed before each render.
         */
        private final Vector<RsProjectEntryID> rsentries = new Vector<RsProjectEntryID>();

        private MessagingException messagingException = null;

        /**
         * Lets sendAndLog skip parsing when an earlier render on this page instance has already
         * filled rsentries.
         */
        private boolean parsedEntryList = false;

        /**
         * Set by storeEmailRecord to a copy of the default journal request with volume 'c'.
         */
        private JournalRequest jreq;

        /**
         * A null subject means no state was restored, so defaults are filled in here. The
         * IOException is rethrown unchecked because createPage cannot throw checked exceptions.
         */
        private ComposePage() {
            super();

            if (MailHandler.this.subject == null) {
                try {
                    this.onFirstPageLoad();
                } catch (IOException e) {
                    throw new TractionRuntimeException(e);
                }
            }
        }

        /**
         * The order matters. Entries are parsed first, the appended content is rendered from them,
         * the subject defaults need the renderer, and text conversion needs the rendered content.
         * Clearing isEntryDirty last means any hand edits from EditPage are replaced by the fresh
         * rendering.
         */
        private final void generateAppendContent() throws IOException {
            CollectionsUtil.clearAndCopy(
                    MailHandler.this.parseEntryList(MailHandler.this.entries),
                    this.rsentries);

            this.parsedEntryList = true;

            MailHandler.MailRenderer mr = new MailRenderer(this.rsentries);

            // append stuff
            MailHandler.this.appendbody = getAppendBodyForEntries(mr);

            // default subject
            handleFirstLoad(mr);
            handleDefaultSubject(mr);
            handleTextRenderMode();

            MailHandler.this.isEntryDirty = false;
        }

        /**
         * With no entries the appended content is the empty string and no template is evaluated.
         */
        private final String getAppendBodyForEntries(final MailRenderer mr) throws IOException {
            if (this.rsentries.isEmpty()) {
                return "";
            }

            return mr.render(new MailRenderProps(MailHandler.this.includeTraction));
        }

        /**
         * Runs only while firstload is true. Exactly one entry gives its title as the default
         * subject; zero or several give the localized multiple-entries title. A failed entry
         * lookup leaves the subject empty rather than failing the page.
         */
        private final void handleFirstLoad(final MailRenderer mr) throws IOException {
            if (!MailHandler.this.firstload) {
                return;
            }

            if (this.rsentries.size() != 1) { // switch on rsentries size
                mr.defaultSubject = i18n.core("mailhandler_mulitple_entries_message_title");
            } else {
                final TractionId id = Engine.atoms.getId(this.rsentries.get(0));

                try {
                    mr.defaultSubject =
                        MailHandler.this.ctx().getJournal().getEntry(id, MailHandler.this.jreq()).getTitleText();
                } catch(final Exception e) {
                    mr.defaultSubject = "";
                }
            }
        }

        /**
         * A subject the user has typed is kept; only a null or empty one takes the renderer's
         * default.
         */
        private final void handleDefaultSubject(final MailRenderer mr) {
            if (MailHandler.this.subject == null || MailHandler.this.subject.equals("")) {
                MailHandler.this.subject = mr.defaultSubject;
            }
        }

        /**
         * In text mode the rendered HTML is converted with the user's rendering style. Then
         * everything from the character before the last occurrence of the localized "click here"
         * message is cut off. For example, if the message starts at index 100, characters 0 to 98
         * are kept.
         */
        private final void handleTextRenderMode() throws IOException {
            if (MailHandler.this.renderMode != RENDER_TEXT) {
                return;
            }

            MailHandler.this.appendbody = convertToTextOnly(MailHandler.this.appendbody,
                     MailHandler.this.requestingUser.getUserDataInterpreter().getRenderingStyle());

            if (MailHandler.this.appendbody != null) {
                final int i =
                    MailHandler.this.appendbody.lastIndexOf(i18n.core("mailhandler_click_here_to_see_this_view_in_traction_message"));
                if (i != -1) {
                    MailHandler.this.appendbody = MailHandler.this.appendbody.substring(0, i - 1);
                }
            }
        }

        /**
         * Renders the appended content as if useRenderMode were current, by swapping renderMode
         * for the duration. Text output is converted only when convert is true and there is at
         * least one entry.
         */
        private final String getRenderedContent(final int useRenderMode, final boolean convert) throws IOException {
            String ret = "";

            final int oldRenderMode = MailHandler.this.renderMode;
            MailHandler.this.renderMode = useRenderMode;

            CollectionsUtil.clearAndCopy(
                    MailHandler.this.parseEntryList(MailHandler.this.entries),
                    this.rsentries);

            this.parsedEntryList = true;

            final MailHandler.MailRenderer mr = new MailRenderer(this.rsentries);
            ret = getAppendBodyForEntries(mr);

            if (!this.rsentries.isEmpty() && (MailHandler.this.renderMode == RENDER_TEXT) && convert) {
                ret =
                    convertToTextOnly(ret, MailHandler.this.requestingUser.getUserDataInterpreter().getRenderingStyle());
            }
            MailHandler.this.renderMode = oldRenderMode;

            return ret;
        }

        private final String getRenderedBodyText(final String body, final String articles) throws IOException {
            return getRenderedBody(RENDER_TEXT, body, articles);
        }

        private final String getRenderedBodyHtml(final String body, final String articles) throws IOException {
            return getRenderedBody(RENDER_HTML, body, articles);
        }

        /**
         * Evaluates the container template for the given mode. In HTML mode a rich-text body is
         * run through mail_xf inside a body tag carrying the server base, while a plain HTML body
         * is used unchanged. In text mode the body goes through html2text_xf.
         */
        private final String getRenderedBody(final int useRenderMode, final String body, final String articles) throws IOException {
            final Context context = MailHandler.this.ctx();
            final SdlEvaluator sdlEval = context.getSdlFactory().createSdlEvaluator(context, getContainerTemplate(useRenderMode));

            final Project_ destproj = Engine.atoms.getProject(MailHandler.this.logproject);

            String newbody = body;
            if (useRenderMode == RENDER_HTML) {
                if (MailHandler.this.richtextmode) {
                    final String bodyStartTag = "<body htmledit=\"true\" srcfqbase=\"" + fqBase() + "\">";
                    newbody = Transformer.getTransformer("mail_xf").transform(bodyStartTag + newbody + "</body>");
                }
            } else if (useRenderMode == RENDER_TEXT) {
                newbody = Transformer.getTransformer("html2text_xf").transform(newbody);
            }

            final HashMap<String, Object> sdlVars = new HashMap<String, Object>();

            sdlVars.put("emailarticles_body", newbody);
            sdlVars.put("emailarticles_articles", articles);

            sdlVars.put("emailarticles_includelinks", MailHandler.this.includeTraction);
            sdlVars.put("emailarticles_includerelated", MailHandler.this.includeRelated);
            sdlVars.put("emailarticles_includelabels", MailHandler.this.includeLabels);
            sdlVars.put("emailarticles_includeheaders", MailHandler.this.includeMailHeaders);

            // This is the handler's current mode, not useRenderMode, so in RENDER_BOTH both the
            // HTML and the text container receive 3.
            sdlVars.put("emailarticles_sendas", MailHandler.this.renderMode);
            sdlVars.put("emailarticles_log", MailHandler.this.logentry);
            sdlVars.put("emailarticles_project", destproj.getName());

            sdlVars.put("related_kill_list", MailHandler.this.killListStr);
            sdlVars.put("emailarticles_killed", MailHandler.getIdToBooleanContainsMap(context, MailHandler.this.killListStr));

            sdlEval.setVariables(sdlVars);

            // Makes project-dependent template tags resolve against the log project rather than
            // the request's project.
            ProjectTag.setCurrentProject(sdlEval.getScope(), destproj);

            return sdlEval.eval();
        }


        /**
         * Sets the defaults from the user's preferences: format (RENDER_BOTH when unset), include
         * options, logging and a default log project. All addresses are cleared, then reply-to
         * becomes the preferred address, with the full name added when present, and Bcc becomes
         * that address too if the user asked to be copied. Subject is set to "" before rendering,
         * so handleDefaultSubject fills it.
         */
        private final void onFirstPageLoad() throws IOException {
            final GetProperty props = userProperties();

            MailHandler.this.renderMode = SimpleProperties.loadInt(props, "emailarticlesformat", RENDER_BOTH);
            MailHandler.this.includeTraction = SimpleProperties.loadBoolean(props, "emailarticles_includelinks_default", true);

            MailHandler.this.includeRelated = SimpleProperties.loadBoolean(props, "emailarticles_includerelated_default", false);
            MailHandler.this.includeLabels = SimpleProperties.loadBoolean(props, "emailarticles_includelabels_default", false);
            MailHandler.this.includeMailHeaders = SimpleProperties.loadInt(props, "emailarticles_includeheaders_default", 1);

            MailHandler.this.logentry    = SimpleProperties.loadBoolean(props, "emailarticleslogcontent", false);
            MailHandler.this.logproject  = MailHandler.this.getDefaultLogProjectId();

            MailHandler.this.addrTo         = "";
            MailHandler.this.addrCc         = "";
            MailHandler.this.addrBcc        = "";
            MailHandler.this.addrReplyTo    = "";
            final String preferred   = MailHandler.this.requestingUser.getPreferredEmail();
            if (preferred != null) {
                MailHandler.this.addrReplyTo = preferred;

                if (SimpleProperties.loadBoolean(props, "emailbccme", false)) {
                    MailHandler.this.addrBcc = preferred;
                }
                final String fullname = MailHandler.this.ctx().getUser().getUserPreferences().getFullName();
                if (fullname != null && !fullname.trim().equals("")) {
                    MailHandler.this.addrReplyTo = MailUtil.makeFriendlyNameAddress(MailHandler.this.addrReplyTo, fullname);
                }
            }

            MailHandler.this.subject        = "";
            MailHandler.this.body           = "";

            generateAppendContent();
        }


        /**
         * Adds a comma-style address list under the MailMessage equivalent of the JavaMail
         * recipient type; parse failures surface as AddressException.
         */
        private final void addAddresses(final MailMessage msg, final String list, final Message.RecipientType type) throws AddressException {
            msg.addRecipients(list, MailMessage.cvtTypeInverse(type));
        }

        /**
         * Filled from the kill list by storeEmailRecord.
         */
        private final ArrayList<TractionId> killIdList = new ArrayList<TractionId>();

        //should the new email out record also be published?
        private final boolean publishOnSubmit(final Project_ proj) {
            if (!proj.isDraftPublishEnabled()) {
                Debug.edit.println("Not publishing email out record because moderation is not enabled in the ", proj.getName(), " project.");
                return false;
            }

            if (!SimpleProperties.loadBoolean(proj.getProjectDataInterpreter().getPropertiesWithDefaults(), "publish_immediately_default")) {
                Debug.edit.println("Not publishing email out record because the default moderation status in the ", proj.getName(), " project is draft.");
                return false;
            }

            if (!security().checkPublishOwnQ(proj)) {
                Debug.edit.println("Not publishing email out record because the user ", ctx().getUser().getName(), " does not have permission to publish their own entries in the ", proj.getName(), " project.");
                return false;
            }

            Debug.edit.println("Publishing email out record for user ", ctx().getUser().getName(), " in the ", proj.getName(), " project.");
            return true;
        }

        @Override
        public final boolean process(final HandlerAction action) throws IOException {
            MailHandler.this.addrTo         = SimpleProperties.loadString(MailHandler.this.dataparser, ADDRTO);
            MailHandler.this.addrCc         = SimpleProperties.loadString(MailHandler.this.dataparser, ADDRCC);
            MailHandler.this.addrBcc        = SimpleProperties.loadString(MailHandler.this.dataparser, ADDRBCC);
            MailHandler.this.addrReplyTo    = SimpleProperties.loadString(MailHandler.this.dataparser, ADDRREPLYTO);
            MailHandler.this.subject        = SimpleProperties.loadString(MailHandler.this.dataparser, SUBJECT);
            MailHandler.this.body           = Transformer.getTransformer("mail_xf").transform("<body htmledit=\"true\">" + SimpleProperties.loadString(MailHandler.this.dataparser, BODY) + "</body>");

            MailHandler.this.logentry       = SimpleProperties.loadBoolean(MailHandler.this.dataparser, LOG_ENTRY);
            MailHandler.this.includeContent = SimpleProperties.loadInt(MailHandler.this.dataparser, INCLUDE_CONTENT, 1);
            MailHandler.this.logproject     = SimpleProperties.loadInt(MailHandler.this.dataparser, LOG_PROJECT, MailHandler.this.getDefaultLogProjectId());

            MailHandler.this.richtextmode    = SimpleProperties.loadBoolean(MailHandler.this.dataparser, RICH_TEXT_MODE);

            boolean ret = true;
            // A request with no action method still keeps the reloaded fields; only the
            // action-specific work is skipped.
            if (action.method == -1) {
                return true;
            }
            switch(action.method) {
                // The send is timed in the statistics counter whether it succeeds or throws.
                case SEND_METHOD: {
                    final long start = Stats.email_sent.enter();
                    try {
                        this.sendAndLog();
                    } finally {
                        Stats.email_sent.exit(start);
                    }
                    break;
                }
                case CANCEL_METHOD:
                    FileUtil.deleteTemporaryFiles(MailHandler.this.ctx(), MailHandler.this.attachments);
                    MailHandler.this.cancel();
                    break;
                // The new flag comes from the bare form field; regeneration is skipped when it did
                // not change, to avoid a needless template evaluation.
                case CHANGE_INCLUDE_TRACTION: {
                    final boolean old = MailHandler.this.includeTraction;
                    MailHandler.this.includeTraction = SimpleProperties.loadBoolean(MailHandler.this.dataparser, INCLUDE_TRACTION);
                    if (MailHandler.this.includeTraction == old) break;

                    generateAppendContent();

                    break;
                }
                case CHANGE_INCLUDE_RELATED: {
                    final boolean old = MailHandler.this.includeRelated;
                    MailHandler.this.includeRelated = SimpleProperties.loadBoolean(MailHandler.this.dataparser, INCLUDE_RELATED);
                    if (MailHandler.this.includeRelated == old) break;

                    generateAppendContent();

                    break;
                }
                case CHANGE_INCLUDE_LABELS: {
                    final boolean old = MailHandler.this.includeLabels;
                    MailHandler.this.includeLabels = SimpleProperties.loadBoolean(MailHandler.this.dataparser, INCLUDE_LABELS);
                    if (MailHandler.this.includeLabels == old) break;

                    generateAppendContent();

                    break;
                }
                // The kill list itself was already restored by loadInstance from its hidden field,
                // so this only needs to regenerate.
                case CHANGE_KILL_LIST: {
                    generateAppendContent();
                    break;
                }
                case CHANGE_INCLUDE_MAIL_HEADERS: {
                    final int oldval = MailHandler.this.includeMailHeaders;
                    MailHandler.this.includeMailHeaders =
                        SimpleProperties.loadInt(MailHandler.this.dataparser, INCLUDE_MAIL_HEADERS, MailHandler.this.includeMailHeaders);
                    if (MailHandler.this.includeMailHeaders == oldval) break;

                    generateAppendContent();

                    break;
                }
                // The body is flattened to text here; the mode switch itself arrives through
                // RENDER_MODE in loadInstance, so generateAppendContent renders in the new mode.
                case TO_TEXT_METHOD: {
                    MailHandler.this.body = Transformer.getTransformer("html2text_xf").transform(MailHandler.this.body);

                    generateAppendContent();
                    break;
                }
                // The body is left as it is; regeneration picks up the HTML mode loaded from the
                // form.
                case TO_HTML_METHOD: {
                    generateAppendContent();
                    break;
                }
                // Any other method code, MAILTO_METHOD included, reports that the action was not
                // handled.
                default:
                    ret = false;
                    break;
            }

            return ret;
        }

        /**
         * The checks run in order, and each early return leaves addrError set for display. When
         * logging, the user must be able to author in the log project; a usable server from
         * address is needed; recipients must parse. A bad reply-to is reported but does not stop
         * the send. The record is stored only after a successful send.
         */
        private final void sendAndLog() throws IOException {
            if (MailHandler.this.logentry) {
                final Project_ destproj = Engine.atoms.getProject(MailHandler.this.logproject);

                if (!security().checkAuthorQ(destproj)) {
                    this.addrError = i18n.core("mailhandler_no_permission_to_post_entires_to_project_message", new String[]{destproj.toString()});
                    return;
                }
            }

            final MailMessage msg = MailMessage.createWithDefaultSmtpSettings();

            final String addrFrom = MailUtil.getDefaultServerEmailFromAddressWithFriendlyName(MailHandler.this.ctx());
            if (addrFrom == null || addrFrom.trim().length() == 0) {
                this.addrError = i18n.core("mailhandler_must_have_valid_from_address_message");
                return;
            }
            try {
                msg.setFrom(addrFrom);
            }
            catch (javax.mail.internet.AddressException e) {
                // Server administrators see the underlying address error; other users get a
                // generic message.
                if (security().checkServerAdminQ()) {
                    this.addrError = i18n.core("mailhandler_must_have_valid_from_address_message_serveradmin_user") + " " + e.getMessage();
                }
                else {
                    this.addrError = i18n.core("mailhandler_must_have_valid_from_address_message_normal_user");
                }
                Debug.logWarning(Debug.sendmail, e, "Invalid From address trying to email articles");
                return;
            }
            if (MailHandler.this.addrReplyTo != null) {
                try {
                    msg.setReplyTo(MailHandler.this.addrReplyTo);
                } catch(final javax.mail.internet.AddressException e) {
                    Debug.logWarning(Debug.sendmail, e, "Invalid reply-to address trying to email articles");
                    this.addrError = MailHandler.this.addrReplyTo + ": " + e.getMessage();
                }
            }

            try {
                this.addAddresses(msg, MailHandler.this.addrTo, Message.RecipientType.TO);
                this.addAddresses(msg, MailHandler.this.addrCc, Message.RecipientType.CC);
                this.addAddresses(msg, MailHandler.this.addrBcc, Message.RecipientType.BCC);
            } catch (final AddressException e) {
                this.addrError = e.getMessage();
                Debug.logWarning(Debug.sendmail, e, "Failed to set recipients for email articles");
                return;
            }

            msg.setSubject(MailHandler.this.subject);

            // The returned text is the HTML part, or the text part in text mode; it is searched
            // for attachment references to decide what is inline.
            final String useBody = this.setRenderings(msg);

            if (!this.parsedEntryList) {
                CollectionsUtil.clearAndCopy(parseEntryList(MailHandler.this.entries), this.rsentries);
                this.parsedEntryList = true;
            }

            // Re-renders with the current options so that includedInRendering matches what was
            // sent before attachments and relationships are read from it.
            this.evaluateSdlForCurrentContentState();

            this.addAttachments(msg,
                    getEmailedArticlesAttachmentIds(MailHandler.this.urlspec, useBody),
                    getAuthoredContentInlineImageUrls(MailHandler.this.body));

            try {
                msg.tsi_send();
                this.storeEmailRecord(msg);
            }
            catch (final MessagingException e) {
                this.addrError = e.getMessage();
                this.messagingException = e;
                // A MessagingException with no message still needs a non-null addrError, since
                // display only shows the error block when addrError is set.
                if (this.addrError == null) {
                    this.addrError = "";
                }
                Debug.logWarning(Debug.sendmail, e, "Unable to email articles");
            }
            catch (SubmitException e) {
                Debug.logWarning(Debug.sendmail, e, "Failed to create email articles record");
                throw new TractionRuntimeException(e);
            }
            catch (AuthenticationException e) {
                try {
                    e.bail(ctx());
                } catch (IOException ioe) {
                    throw new TractionRuntimeException(e);
                }
            }
        }

        /**
         * Uploaded files are attached as temp files and marked inline when their absolute URL
         * appears among the image sources in the user's body. Then each rendered entry's
         * attachments are added, inline when the rendered HTML references them. A failing
         * attachment is logged and skipped, and an entry that cannot be read is skipped whole.
         */
        private final void addAttachments(final MailMessage msg, final Collection<TractionId> inlineAttachmentIds, final Set<String> contentInlineImageUrls) throws IOException {
            final Context context = ctx();
            final String fqBase = fqBase();

            // attach uploaded files
            for (FileData fd : MailHandler.this.attachments) {
                final FileInfo fi = context.getSdkFactory().createTempFile(context, fd);
                final String fqUrl = fqBase + fi.getDirectURL(null);
                msg.addAttachment(fi, contentInlineImageUrls.contains(fqUrl));
            }

            // attach the attachments of the rendered entries
            for (String entryIdSpec : includedInRendering) {
                // get the id
                final TractionId entryId = context.getRapidSelector().parseTractionId(entryIdSpec);

                // get the attachment list
                try {
                    final AttachmentIterator eAttach = context.getJournal().getEntry(entryId, jreq()).getAttachments();
                    while (eAttach.hasNext()) {
                        try {
                            final Attachment attachment = eAttach.nextAttachment();
                            msg.addAttachment(attachment, inlineAttachmentIds.contains(attachment.getTractionId()));
                        } catch (final Exception e) {
                            Debug.logWarning(Debug.sendmail, e, "Unable to ");
                        }
                    }
                } catch (JournalException e) {
                    // ignore
                } catch (AuthenticationException e) {
                    // ignore
                }
            }
        }

        /**
         * Text mode sends only a text part built from the raw body. HTML mode wraps a plain-text
         * body in HTML unless rich text is on, renders it and escapes ampersands in URLs.
         * RENDER_BOTH, and any other value, builds that HTML part and also a text part, and
         * returns the HTML.
         */
        private final String setRenderings(final MailMessage msg) throws IOException {
            String usebody = null;

            String newbody;
            String newappend;
            switch(MailHandler.this.renderMode) {
                case RENDER_TEXT:
                    usebody = MailHandler.this.body;
                    usebody = getRenderedBodyText(usebody, MailHandler.this.appendbody);

                    // just assign the body
                    msg.setBodyText(usebody);
                    break;
                case RENDER_HTML:
                    usebody = MailHandler.this.richtextmode ? MailHandler.this.body : ContentRenderUtil.wrapTextEmailBodyInHtml(MailHandler.this.body);
                    usebody = getRenderedBodyHtml(usebody, MailHandler.this.appendbody);
                    usebody = StringUtil.escapeAmpsInURLs(usebody);

                    msg.setBodyHtml(usebody);
                    break;
                case RENDER_BOTH:
                default:
                    newbody = MailHandler.this.richtextmode ? MailHandler.this.body : ContentRenderUtil.wrapTextEmailBodyInHtml(MailHandler.this.body);
                    newappend = MailHandler.this.appendbody;

                    // render html
                    newbody = getRenderedBodyHtml(newbody, newappend);
                    newbody = StringUtil.escapeAmpsInURLs(newbody);

                    msg.setBodyHtml(newbody);

                    usebody = newbody;

                    // render text
                    newbody     = MailHandler.this.body;
                    // In both mode appendbody holds HTML, so the text part gets a fresh text
                    // rendering unless the user hand-edited the content, in which case the edit is
                    // used as it is.
                    if (MailHandler.this.isEntryDirty) {
                        newappend   = MailHandler.this.appendbody;
                    } else {
                        newappend   = this.getRenderedContent(RENDER_TEXT, true);
                    }
                    newbody = getRenderedBodyText(newbody, newappend);

                    msg.setBodyText(newbody);

                    break;
            }
            return usebody;
        }

        /**
         * Creates the email-out record in the log project. With logging on, the record takes the
         * subject, the relationships plus the normalized raw body from the form, non-reference
         * uploads and optionally the appended content. It is then submitted, possibly published,
         * and the user is redirected to it. QuickExitException ends further processing. Without
         * logging, placeholder title and content are submitted and the form is cancelled.
         */
        private final void storeEmailRecord(final MailMessage msg) throws SubmitException, AuthenticationException, IOException, MessagingException {
            final Context context = MailHandler.this.ctx();

            final Project_ logProj = Engine.atoms.getProject(MailHandler.this.logproject);
            final NewEntry_ mess =
                NewEntry_.createForEmailOut(msg, MailHandler.this.logentry, context, logProj);

            mess.setTitle(MailHandler.this.logentry ? MailHandler.this.subject : EMAIL_ENTRY_TITLE_TOKEN_STRING);

            final TractionId parsedKillIds[] = context.getRapidSelector().parseTractionIds(MailHandler.this.killListStr);

            if (parsedKillIds != null) {
                CollectionsUtil.clearAndCopy(Arrays.asList(parsedKillIds), this.killIdList);
            }

            // A copy, so the volume change here does not alter the default request used elsewhere.
            this.jreq = context.getDefaultJournalRequest().copy();
            jreq.setVolume('c');

            if (MailHandler.this.logentry) {
                // Uses the BODY form field as posted, not the mail_xf-normalized field, and
                // normalizes it for text when the mode is RENDER_TEXT.
                mess.setContent(this.getEmailsRelationships() + 
                        (Transformer.getNormalizedContent(SimpleProperties.loadString(MailHandler.this.dataparser, BODY), false, MailHandler.this.renderMode == RENDER_TEXT)));

                final ArrayList<FileData> tempFileAttachments = new ArrayList<FileData>();
                for (FileData attachment : MailHandler.this.attachments) {
                    if (!attachment.isReference()) {
                        tempFileAttachments.add(attachment);
                    }
                }

                mess.setAttachments(tempFileAttachments);

                if (MailHandler.this.includeContent == 0) {
                    mess.setAttachEmailOutContent(wrapInHTML(MailHandler.this.appendbody));
                }

                mess.setEditMode(MailHandler.this.richtextmode ? "htmledit" : "text");

                mess.setPublishOnSubmit(this.publishOnSubmit(logProj));

                final TractionId newid = mess.submit();
                final URLspec noFind = MailHandler.this.urlspec.copy();
                // The find part of the URL is removed so the redirect shows the new entry itself.
                noFind.removeFind();
                MailHandler.this.res.sendRedirect(noFind.getUrlgen().singleEntry(newid));

                throw new QuickExitException();
            } else {
                mess.setContent(this.getEmailsRelationships() + EMAIL_ENTRY_CONTENT_TOKEN_STRING);

                final TractionId newid = mess.submit();

                Debug.log.println("Successfully added new email out entry (" + (MailHandler.this.logentry ? "with log message" : "with no log message") + ") " + newid + " received via web interface as " + context.getUser().getName() + ".");
                MailHandler.this.cancel();
            }

        }

        /**
         * Re-parses and re-renders with the current options and discards the output; an
         * IOException is only logged, so sending goes on.
         */
        private final void evaluateSdlForCurrentContentState() {
            CollectionsUtil.clearAndCopy(parseEntryList(MailHandler.this.entries),
                    this.rsentries);

            final MailHandler.MailRenderer mr = new MailRenderer(this.rsentries);

            try {
                // rendered only for the side effects of evaluating the template
                getAppendBodyForEntries(mr);
            }
            catch (final IOException e) {
                // Swallow the exception for the purpose of evaluating the template
                e.printStackTrace(Debug.log);
            }
        }

        /**
         * Builds one relationship marker per valid rendered entry; for example, project "Ops"
         * entry 42 gives the id "Ops42". Invalid or unparsable ids are skipped.
         */
        private final String getEmailsRelationships() {
            StringBuilder emailsRelationships = new StringBuilder();

            for (String entryIdSpec: MailHandler.this.includedInRendering) {
                TractionId entryId = ctx().getRapidSelector().parseTractionId(entryIdSpec);
                 if (entryId != null && entryId.isValid())
                         MailHandler.appendEmailsRelationshipRS(emailsRelationships,
                                 entryId.getProject().getName()+entryId.getEntry());
            }

            return emailsRelationships.toString();
        }

        /**
         * The skin can override the compose view template through emailarticles_view_sdl;
         * otherwise the built-in template is used.
         */
        private final String getViewTemplate() {
            return SimpleProperties.loadString(ctx().getViewAssembly().getSkin().getConfiguration(),"emailarticles_view_sdl","com.bralatix.sdl.edit.emailarticles");
        }

        /**
         * Captures saveInstance output as a string so the view can embed the hidden fields. As
         * with any save, this also sets prevRenderMode. UTF-8 is tried first, with the platform
         * default as fallback.
         */
        private final String getViewHiddens() throws IOException {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final HtmlOutputStream hiddenStream = new HtmlOutputStream(bytes);
            try {
                MailHandler.this.saveInstance(hiddenStream.asReadWritePropStore());

                FileUtil.flush(hiddenStream);
                FileUtil.flush(bytes);

                try {
                    return bytes.toString("UTF-8");
                } catch(final UnsupportedEncodingException e) {
                    return bytes.toString();
                }
            } finally {
                FileUtil.close(hiddenStream);
                FileUtil.close(bytes);
            }
        }

        /**
        Old "home" page.  This is the page for creating and
        sending a new mailing.
        */
        @Override
		public final void display() throws IOException {
            // Fills the compose view template with the current form state and evaluates it
            // straight into the response.
            final Context context = MailHandler.this.ctx();

            final SdlEvaluator sdlEval = context.getSdlFactory().createSdlEvaluator(context, this.getViewTemplate());

            final HashMap<String,Object> sdlVars = new HashMap<String,Object>();

            // Null when the construction-time configuration check passed.
            sdlVars.put("configErrorMessage", emailConfigErrorMessage);// email configuration error message
            sdlVars.put("pagetype", "compose");
            sdlVars.put("title", i18n.core("compose_title"));
            sdlVars.put("formaction", ServerAdmin.getReadWriteFormAction(MailHandler.this.urlgen));

            sdlVars.put("isdirty", String.valueOf(MailHandler.this.isEntryDirty));
            sdlVars.put("hiddens", getViewHiddens());
            sdlVars.put("attachmentcount", String.valueOf(MailHandler.this.attachments.size()));

            sdlVars.put("selectedprojectid", String.valueOf(MailHandler.this.logproject));

            sdlVars.put("handler_name", "handler");
            sdlVars.put("handler_value", MailHandler.this.handler);

            sdlVars.put("pagekey_name", "page");
            sdlVars.put("pagekey_value", "compose");

            sdlVars.put("recipients_to", MailHandler.this.addrTo);

            sdlVars.put("rendermode", String.valueOf(MailHandler.this.renderMode));

            sdlVars.put("includelinks", String.valueOf(MailHandler.this.includeTraction));
            sdlVars.put("includerelated", String.valueOf(MailHandler.this.includeRelated));
            sdlVars.put("includelabels", String.valueOf(MailHandler.this.includeLabels));
            sdlVars.put("includemailheaders", String.valueOf(MailHandler.this.includeMailHeaders));

            sdlVars.put("logentry", String.valueOf(MailHandler.this.logentry));
            sdlVars.put("includecontent", String.valueOf(MailHandler.this.includeContent));

            sdlVars.put("recipients_cc", MailHandler.this.addrCc);
            sdlVars.put("recipients_bcc", MailHandler.this.addrBcc);
            sdlVars.put("replyTo", MailHandler.this.addrReplyTo);
    
            // errorMessage is converted for safe form display; exceptionType is added only when
            // the failure came from JavaMail messaging.
            if (this.addrError != null) {
                sdlVars.put("errorMessage", FormUtil.cvtHtmlForFormField(this.addrError));
                if (this.messagingException != null) {
                    sdlVars.put("exceptionType", this.messagingException.getClass().getName());
                }
            }

            sdlVars.put("subject", MailHandler.this.subject);
            sdlVars.put("body", MailHandler.this.body);
            // In text mode the appended content is plain text, so it is converted to HTML with
            // line breaks and leading spaces kept for the preview.
            sdlVars.put("entrycontent", (MailHandler.this.renderMode == RENDER_TEXT) ?
                    formatTextInHtml(MailHandler.this.appendbody) :
                    MailHandler.this.appendbody);

            final AttachmentStore attachStore =
                ServerAdmin.getJournalInfo().getAttachmentStore();

            // Each attachment becomes a pair: its direct URL first, its file name second.
            final int sz = MailHandler.this.attachments.size();
            final String files[][] = new String[sz][2];
            for (int i = 0; i < sz; i++) {
                final FileData fd = MailHandler.this.attachments.get(i);
                final FileInfo fi = attachStore.getFileInfo(fd, context);

                files[i][0] = fi.getDirectURL(MailHandler.this.urlgen);
                files[i][1] = fd.fname;
            }
            sdlVars.put("attachments", files);

            if (this.attachError != null) {
                sdlVars.put("attachmenterrormsg", this.attachError);
            }

            sdlEval.setVariables(sdlVars);
            sdlEval.eval(MailHandler.this.getHtmlOutputStream());
        }

    }

    /**
     * Lets the user edit the appended entry content directly; the edited text replaces appendbody
     * and can mark it dirty.
     */
    private final class EditPage extends Page {

        /**
         * Null on either side counts as a change, and line breaks are ignored, so "a\r\nb" and
         * "ab" are equal and not dirty.
         */
        private final boolean checkIsDirty(String oldtext, String newtext) {
            if (oldtext == null || newtext == null) {
                return true;
            }

            oldtext = FormUtil.findReplace(oldtext, "\n", "");
            oldtext = FormUtil.findReplace(oldtext, "\r", "");

            newtext = FormUtil.findReplace(newtext, "\n", "");
            newtext = FormUtil.findReplace(newtext, "\r", "");

            return !oldtext.equals(newtext);
        }

        @Override
        public final boolean process(final HandlerAction action) throws IOException {
            final String newappendbody = SimpleProperties.loadString(MailHandler.this.dataparser, APPENDBODY);

            if (!MailHandler.this.isEntryDirty) {
                MailHandler.this.isEntryDirty = checkIsDirty(MailHandler.this.appendbody, newappendbody);
            }

            MailHandler.this.appendbody = newappendbody;

            if (MailHandler.this.renderMode != RENDER_TEXT) {
                MailHandler.this.appendbody = FormUtil.findReplace(MailHandler.this.appendbody, "<br><br>\r\n\r\n","<br><br>");
                MailHandler.this.appendbody = FormUtil.findReplace(MailHandler.this.appendbody, "<br><br>\n\n","<br><br>");
                MailHandler.this.appendbody = FormUtil.findReplace(MailHandler.this.appendbody, "<br><br>\r\r","<br><br>");
            }

            boolean ret = true;
            // No actions are handled here beyond keeping the edited content.
            if (action.method == -1) {return true;}

            switch(action.method) {
                default:
                    ret = false;
                    break;
            }

            return ret;
        }

        @Override
		public final void display() throws IOException {
            final edit e = new edit(ServerAdmin.getReadWriteFormAction(MailHandler.this.urlgen));

            final String entryname = (MailHandler.this.entries != null && MailHandler.this.entries.size() > 1) ? "Entries" : "Entry";

            final HtmlOutputStream out = MailHandler.this.getHtmlOutputStream();
            e.writeOpen( out, "Send Email from Traction | Edit "+entryname );

            MailHandler.this.writeStylesheets(out);
            e.writeAfterStylesheets(out);
            SimpleProperties.saveString(out, "page", "edit"); // save page in html for callback use

            MailHandler.this.saveInstance(out.asReadWritePropStore());

            e.writeAfterHiddenData(out,
                    MailHandler.this.getLogoLink(),
                    MailHandler.this.getLogoImage(),
                    MailHandler.this.getLogoText(),
                    entryname);

            // configure message and return if SMTP not defined

            if (ServerAdmin.getServerDataInterpreter().getSMTPserver() == null) {
                e.writeNoSMTP(out, MailHandler.this.urlgen.serverSetup());
            } else {
                String app = MailHandler.this.appendbody;
                if (MailHandler.this.renderMode != RENDER_TEXT) {
                    app = FormUtil.findReplace(app, "<br><br>","<br><br>\n\n");
                } else {
                    app =  FormUtil.cvtHtmlForFormField(app);
                }


                e.writeMailContent(out, app );

            }
        }

    }

    /**
     * Static help page with no actions.
     */
    private final class HelpPage extends Page {

        @Override
        public final boolean process(final HandlerAction action) throws IOException {
            boolean ret = true;

            if (action.method == -1) {return true;}
            switch(action.method) {
                default:
                    ret = false;
                    break;
            }

            return ret;
        }

        @Override
		public final void display() throws IOException {
            final help h = new help();
            final HtmlOutputStream out = MailHandler.this.getHtmlOutputStream();
            h.writeOpen( out );
            MailHandler.this.writeStylesheets(out);
            h.writeAfterStylesheets(out);

            h.writeAfterDetail(out);
            h.writeAfterAttachDetail(out);
        }

    }

}
