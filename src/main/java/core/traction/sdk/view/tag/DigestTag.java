/*
 * Renders a digest by evaluating its child tags inside a temporary setup, and records the outcome
 * in the request's internal state. eval marks the status INCOMPLETE, checks the account and skin
 * requirements, then opens a DigestGenerationScope. That scope switches the renderer, URL
 * qualification, recipient address, logo and resource inclusion, and is closed after the children
 * run. Children can overwrite the "empty" global variable, which decides between EMPTY and
 * NOT_EMPTY. getStatus, getErrorMessage and getIncludedFilesProvider read back what the record
 * methods stored.
 */
package core.traction.sdk.view.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.ForwardingIcon;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Logo;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UserPreferences;
import com.bralatix.sdk.http.RequestTimeoutException;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.IncludeManager;
import com.bralatix.sdk.view.TractionView;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.sdk.view.CrossRequestIncludedFiles;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.http.InternalRequestState;
import tsi.http.TsiServletRequest;
import tsi.sdk.Context_;

/**
 * Generates a digest from its children and records the outcome in the
 * internal request state.
 */
public final class DigestTag extends Tag {

    /**
     * The primary email address to send a digest to.
     */
    public static final String URL_PARAM_DIGEST_EMAIL_ADDRESS = "email";

    /**
     * Global flag set to true before the children run; any child can overwrite it to mark the
     * digest non-empty, and wasEmpty reads it afterwards.
     */
    private static final String GLOBAL_VAR_NAME_EMPTY = "empty";
    /**
     * Internal request state keys: status is written at the start of each eval, error only on
     * failure, and included files only on success of a self-induced request.
     */
    private static final String INTERNAL_REQUEST_STATE_KEY_INCLUDED_FILES = "inludedFiles";
    private static final String INTERNAL_REQUEST_STATE_KEY_STATUS = "status";
    private static final String INTERNAL_REQUEST_STATE_KEY_ERROR = "error";

    /**
     * Scope variables for child tags: the recipient address and three links to the digest online,
     * namely as-is, through the present, and continuing after the focus range.
     */
    private static final String VAR_DIGEST_RECIPIENT_EMAIL_ADDRESS = "digest.recipientemailaddress";
    private static final String VAR_DIGEST_URL = "digest.url";
    private static final String VAR_DIGEST_URL_ONLINE_THROUGH_PRESENT = "digest.url.onlinethroughpresent";
    private static final String VAR_DIGEST_URL_ONLINE_CONTINUE = "digest.url.onlinecontinue";

    // ---------- ---------- ---------- ---------- Status
    public static enum Status {
        /**
         * The digest is still being generated
         */
        INCOMPLETE,

        /**
         * The digest was empty.
         */
        EMPTY,

        /**
         * The digest was not empty.
         */
        NOT_EMPTY,

        /**
         * The digest generation ran too long.
         */
        TIMEOUT,

        /**
         * An error occurred during digest generation.
         */
        ERROR,
    }

    /**
     * Holds what close must undo: the fully qualify mode to restore (Integer.MIN_VALUE when there
     * is none) and the include manager's document scope. eval uses it in try-with-resources, so
     * close runs even on timeout or error.
     */
    private static final class DigestGenerationScope implements AutoCloseable {
        /**
         * Sets up everything that is only relevant while a digest is being
         * generated; closing the returned scope undoes it.
         */
        public static final DigestGenerationScope createInstance(Scope scope) {
            // Read before anything below changes the mode, so it holds the value close restores;
            // Integer.MIN_VALUE means the request is not self-induced and no mode change is made.
            final int oldFqMode = getMustRestoreUrlFqMode(scope.getContext());
            
            final Context context = scope.getContext();

            final Skin skin = context.getViewAssembly().getSkin();
            final TractionView view = context.getTractionView();
            
            // Applies the view's request timeout settings to the current thread while the children
            // are evaluated.
            ThreadLocalData.setEnforceRequestTimeout(view.enforceRequestTimeout(), view.getRequestTimeoutDuration());

            // Self-induced requests switch the scope's URL generator to fully qualify mode 1,
            // installing the generator that setFullyQualifyMode returns.
            if (oldFqMode != Integer.MIN_VALUE) {
                TractionUrlGenerator urlgen = scope.getCurrentUrlGenerator();
                urlgen = urlgen.setFullyQualifyMode(1);
                scope.setCurrentUrlGenerator(urlgen);
            }

            final Configuration skinConfig = skin.getConfiguration();
            final boolean showImages = skinConfig.getBooleanProperty("showimages");

            // switch to the digest renderer if the HTML renderer is set or the
            // image setting differs from the skin's
            final CJournalRequest jrequest = scope.getCurrentJournalRequest();
            // Example: a renderer set named "html" triggers the switch even when showImages
            // already matches, while any other set with matching showImages leaves the request
            // alone. The replacement is installed as the scope, context default and view main
            // request, so all later readers see it.
            if ("html".equals(jrequest.getRendererSet().getName())
                || jrequest.getShowImages() != showImages) {
                final JournalRequest jreq = jrequest.copy();
                jreq.setRenderer(DigestTag.getRenderer(scope.getContext()));
                jreq.setShowImages(showImages);

                scope.setCurrentJournalRequest(jreq);

                context.setDefaultJournalRequest(jreq);
                view.setMainJournalRequest(jreq);
            }

            final UserPreferences prefs = context.getPersonal().getPreferences();
            final String fromUrl = context.getUrl().getParameter(URL_PARAM_DIGEST_EMAIL_ADDRESS);
            final boolean emailAddressWasFromUrl;
            final String sendToAddress;
            // The address from the email URL parameter is used only when the user's preferences
            // recognise it; otherwise the preferred email is used. The flag records which, so the
            // digest links keep that parameter only in the first case.
            if (prefs.hasEmailAddress(fromUrl)) {
                sendToAddress = fromUrl;
                emailAddressWasFromUrl = true;
            } else {
                sendToAddress = prefs.getPreferredEmail();
                emailAddressWasFromUrl = false;
            }
            scope.setVariable(VAR_DIGEST_RECIPIENT_EMAIL_ADDRESS, sendToAddress);
            // Runs after the journal request may have been replaced, so the continue URL uses the
            // current request's focus range.
            setDigestUrlVariations(scope, oldFqMode, emailAddressWasFromUrl);

            // make sure that references to images/files are inlined when we are
            // self-induced and the "send_attachments" property is set
            final IncludeManager include = context.getIncludeManager();
            // Created before the include settings below and handed to the returned scope, whose
            // close ends it.
            final IncludeManager.DocumentScope docScope = include.createDocumentScope();

            // The DigestLogo constructor reads context.getLogo() before setLogo replaces it, so it
            // wraps the previous logo for its fallbacks.
            context.setLogo(new DigestLogo(context));

            // full-on send attachments
            final boolean attachInlineImages = showImages
                && skinConfig.getBooleanProperty("digest_attach_inline_images", false);

            // Content images and thumbnails are auto-included when inline image attachment or
            // send_attachments is on, and are switched to CONTENT_ID references only on
            // self-induced requests.
            if (attachInlineImages
                || skinConfig.getBooleanProperty("send_attachments", false)) {

                include.setAutomaticallyIncludeInResponseWhenIncludingInBody(Icon.ImageResourceType.CONTENT, true);
                include.setAutomaticallyIncludeInResponseWhenIncludingInBody(Icon.ImageResourceType.CONTENT_THUMBNAIL, true);

                if (isSelfInduced(context)) {
                    include.setDefaultIncludeMode(Icon.ImageResourceType.CONTENT, IncludeManager.Mode.CONTENT_ID);
                    include.setDefaultIncludeMode(Icon.ImageResourceType.CONTENT_THUMBNAIL, IncludeManager.Mode.CONTENT_ID);
                }
            }

            // A specially selected few static resources to "attach" to digests
            if (skinConfig.getBooleanProperty("digest_show_avatars", false)) {
                include.setAutomaticallyIncludeInResponseWhenIncludingInBody(Icon.ImageResourceType.PROFILE_PICTURE, true);

                // Avatars use CONTENT_ID only when the request is self-induced and inline images
                // are attached; with digest_show_avatars alone they are still auto-included.
                if (isSelfInduced(context) && attachInlineImages) {
                    include.setDefaultIncludeMode(Icon.ImageResourceType.PROFILE_PICTURE, IncludeManager.Mode.CONTENT_ID);
                }
            }

            // Logos and label icons are handled only when showimages and
            // digest_attach_inline_images are both set.
            if (attachInlineImages) {
                include.setAutomaticallyIncludeInResponseWhenIncludingInBody(Icon.ImageResourceType.LOGO, true);
                include.setAutomaticallyIncludeInResponseWhenIncludingInBody(Icon.ImageResourceType.LABEL_ICON, true);

                if (isSelfInduced(context)) {
                    include.setDefaultIncludeMode(Icon.ImageResourceType.LOGO, IncludeManager.Mode.CONTENT_ID);
                    include.setDefaultIncludeMode(Icon.ImageResourceType.LABEL_ICON, IncludeManager.Mode.CONTENT_ID);
                }
            }

            // inline stylesheets for digest generation
            if (skinConfig.getBooleanProperty("digest_inline_stylesheets", false)) {
                include.setDefaultIncludeMode(IncludeManager.ResourceType.CSS, IncludeManager.Mode.INLINE);
            }

            return new DigestGenerationScope(context, oldFqMode, docScope);
        }

        /**
         * Publishes three links: the digest URL itself, one whose end date is now, and one running
         * from the focus range end to now.
         */
        private static final void setDigestUrlVariations(Scope scope, int oldFqMode,
            boolean emailAddressWasFromUrl) {
            
            final TractionUrl digestUrl = getBaseUrl(scope.getContext(), oldFqMode, emailAddressWasFromUrl);
            scope.setVariable(VAR_DIGEST_URL, digestUrl.getUrlGenerator().here());

            final TractionUrl onlineThroughPresentUrl = digestUrl.copy();
            modifyUrlForOnlineThroughPresent(onlineThroughPresentUrl);
            scope.setVariable(VAR_DIGEST_URL_ONLINE_THROUGH_PRESENT, onlineThroughPresentUrl.getUrlGenerator().here());

            final TractionUrl onlineContinueUrl = digestUrl.copy();
            modifyUrlForOnlineContinue(onlineContinueUrl, scope.getCurrentJournalRequest().getFocusRange());
            scope.setVariable(VAR_DIGEST_URL_ONLINE_CONTINUE, onlineContinueUrl.getUrlGenerator().here());
        }

        private static final TractionUrl getBaseUrl(final Context context, final int oldFqMode,
            final boolean emailAddressWasFromUrl) {

            // Starts from the request URL. Mode 1 is applied only when createInstance also changed
            // the generator, and the email parameter is kept only when it chose the recipient.
            final TractionUrl url = context.getUrl().copy();
            if (oldFqMode != Integer.MIN_VALUE) {
                url.setFullyQualifyMode(1);
            }

            if (emailAddressWasFromUrl) {
                url.keepParameter(URL_PARAM_DIGEST_EMAIL_ADDRESS);
            }

            return url;
        }

        private static final void modifyUrlForOnlineThroughPresent(final TractionUrl digestUrl) {
            digestUrl.setEdate("now");
        }

        /**
         * Turns the URL into the following period: the old end date becomes the start and the end
         * becomes now. Relative keywords are matched trimmed and case-insensitively, then replaced
         * by the focus range end date; e.g. edate " Week " becomes the formatted end of the focus
         * range. An explicit date string is used as the start unchanged, and a null edate stays
         * null.
         */
        private static final void modifyUrlForOnlineContinue(final TractionUrl digestUrl, final DateRange focusRange) {
            String edate = digestUrl.getEdate();
            switch (StringUtils.trimToEmpty(edate).toLowerCase()) {
            case "day":
            case "week":
            case "month":
            case "quarter":
            case "year":
            case "all":
            case "now":
                edate = DateFormats.getUrlDateTimeFormat().format(focusRange.getEndDate());
                break;
            }
            digestUrl.setSdate(edate);
            digestUrl.setEdate("now");
        }

        // ---------- instance ----------
        private final Context context;
        private final int oldFqMode;
        private final IncludeManager.DocumentScope docScope;

        private DigestGenerationScope(Context context, int oldFqMode, IncludeManager.DocumentScope docScope) {
            this.context = context;
            this.oldFqMode = oldFqMode;
            this.docScope = docScope;
        }

        @Override
        public final void close() {
            // Skipped for the Integer.MIN_VALUE marker, since the mode was never changed.
            if (oldFqMode != Integer.MIN_VALUE) {
                context.setFullyQualifyMode(oldFqMode);
            }

            docScope.close();
        }
    }

    /**
     * Logo for digests that prefers the skin's digest_logo_link_url and digest_logo_url and falls
     * back to the logo that was current when it was created; both lookups are cached after first
     * use.
     */
    private static final class DigestLogo implements Logo {

        private final Context context;
        private final Logo originalLogo;
        private Icon icon;
        private String link;

        private DigestLogo(Context context) {
            this.context = context;
            originalLogo = context.getLogo();
        }

        @Override
        public final String getLink() {
            if (link == null) {
                link = loadLink();
            }

            // Only the raw link is cached; it is fully qualified on each call with the current
            // scope's URL generator, so the result follows that generator's mode.
            return context.getCurrentScope().getCurrentUrlGenerator().fullyQualify(link);
        }

        @Override
        public final String getText() {
            return originalLogo.getText();
        }

        @Override
        public final Icon getImage() {
            if (icon == null) {
                icon = loadIcon();
            }

            return icon;
        }

        @Override
        public final String toString() {
            return getLink();
        }

        /**
         * Equal to any Logo with an equal image and link; hashCode uses the same two values, so
         * the two methods stay consistent.
         */
        @Override
        public final boolean equals(Object other) {
            if (other instanceof Logo) {
                final Logo otherLogo = (Logo)other;
                if (getImage().equals(otherLogo.getImage())) {
                    if (getLink().equals(otherLogo.getLink())) {
                        return true;
                    }
                }
            }

            return false;
        }

        @Override
        public final int hashCode() {
            return Objects.hash(getImage(), getLink());
        }

        private final Configuration skinConfig() {
            return context.getViewAssembly().getSkin().getConfiguration();
        }

        private final String loadLink() {
            // A blank or missing digest_logo_link_url falls back to the original logo's link.
            return ObjectsUtil.defaultIfNotMatched(skinConfig().getProperty("digest_logo_link_url"),
                StringUtils::isNotBlank, originalLogo::getLink);
        }

        private final Icon loadIcon() {
            final String customLogoUrl = skinConfig().getProperty("digest_logo_url");
            if (StringUtils.isBlank(customLogoUrl)) {
                return originalLogo.getImage();
            }

            // A custom URL that yields no icon, or an invalid one, falls back to the original
            // image; a valid one is wrapped so its alt text is still the original logo's text.
            final Icon icon = context.getJournal().getIcon(customLogoUrl, context.getDefaultJournalRequest());
            if (icon == null || !icon.isValid()) {
                return originalLogo.getImage();
            }
            else {
                return new ForwardingIcon() {
                    @Override
                    protected final Icon delegate() {
                        return icon;
                    }

                    @Override
                    public final String getAltText() {
                        return originalLogo.getText();
                    }
                };
            }
        }
    }

    // ---------- ---------- ---------- ---------- getters
    public static final Status getStatus(TsiServletRequest req) {
        return req.getInternalRequestState().getValue(INTERNAL_REQUEST_STATE_KEY_STATUS, Status.class);
    }

    public static final String getErrorMessage(TsiServletRequest req) {
        return req.getInternalRequestState().getValue(INTERNAL_REQUEST_STATE_KEY_ERROR, String.class);
    }

    /**
     * Used for the URL mode restore, CONTENT_ID inlining and included-file recording, so the
     * dev-mode URL override affects all three.
     */
    private static final boolean isSelfInduced(final Context context) {
        if (context.isSelfInduced()) {
            return true;
        }

        if (context.getServer().runningInDevMode()
            && context.getUrl().getBooleanProperty("selfInduced", false)) {
            // if we are in dev mode, we aren't self-induced, but we act
            // self-induced if the URL has selfInduced=true
            return true;
        }

        return false;
    }

    /**
     * Returns the CrossRequestIncludedFiles that recordSuccess stores for self-induced requests;
     * returning it as a Function means that type implements Function.
     */
    public static final Function<Context, IncludeManager.IncludedFiles> getIncludedFilesProvider(TsiServletRequest req) {
        return req.getInternalRequestState()
            .getValue(INTERNAL_REQUEST_STATE_KEY_INCLUDED_FILES, CrossRequestIncludedFiles.class);
    }

    // ---------- ---------- ---------- ---------- static helpers
    /**
     * Requires a named account when the server data says digest generation
     * needs one.
     */
    private static final void checkNamedAccountRequirementX(final Context context) throws IOException {
        // When the server data doesn't require a named account, nothing is checked. This runs
        // outside eval's try blocks, so anything thrown here leaves the status at INCOMPLETE.
        if (!ServerAdmin
            .getServerDataInterpreter()
            .getDigestGenerationRequiresNamedUserAccount()) {
            return;
        }

        try {
            context.getSecurityManager().checkNamedAccountX();
        } catch (AuthenticationException e) {
            e.bail(context);
        }
    }

    /**
     * Both failures throw MessageException with no throws clause, so it is unchecked and eval's
     * RuntimeException handler records it as ERROR.
     */
    private static final void checkDigestSkinX(final Context context) {
        final Skin skin = context.getViewAssembly().getSkin();

        if (skin == null) {
            throw new MessageException("No digest skin was set on this request.");
        } else if (!skin.isDigest()) {
            throw new MessageException("The skin set on this request was not a digest skin.");
        }
    }

    private static final int getMustRestoreUrlFqMode(final Context context) {
        if (isSelfInduced(context)) {
            return context.getFullyQualifyMode();
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Only a view assembly named digest_text gets the text renderer; any other name gets
     * digesthtml.
     */
    private static final String getRenderer(final Context context) {
        if ("digest_text".equals(context.getViewAssembly().getConfiguration().getName())) {
            return "text";
        } else {
            return "digesthtml";
        }
    }

    /**
     * Sets EMPTY or NOT_EMPTY; included files are captured only for self-induced requests, so this
     * method stores none otherwise.
     */
    private static final void recordSuccess(final Context context, final boolean emptyDigest) {
        final InternalRequestState state = internalRequestState(context);
        state.setValue(INTERNAL_REQUEST_STATE_KEY_STATUS, emptyDigest ? Status.EMPTY : Status.NOT_EMPTY);
        if (isSelfInduced(context)) {
            state.setValue(INTERNAL_REQUEST_STATE_KEY_INCLUDED_FILES, CrossRequestIncludedFiles.createInstance(context));
        }
    }

    private static final void recordFailure(final Context context, final Throwable e) {
        final InternalRequestState state = internalRequestState(context);
        state.setValue(INTERNAL_REQUEST_STATE_KEY_STATUS, Status.ERROR);
        // The stored message is whatever the exception reports, and may be null.
        state.setValue(INTERNAL_REQUEST_STATE_KEY_ERROR, e.getMessage());
    }

    /**
     * Timeouts store a status only, with no error message.
     */
    private static final void recordTimeout(final Context context) {
        internalRequestState(context).setValue(INTERNAL_REQUEST_STATE_KEY_STATUS, Status.TIMEOUT);
    }

    private static final InternalRequestState internalRequestState(final Context context) {
        return tsiReq(context).getInternalRequestState();
    }

    private static final TsiServletRequest tsiReq(final Context context) {
        // Assumes the context is a Context_; any other implementation fails here with
        // ClassCastException.
        return ((Context_)context).req;
    }

    /**
     * Default behavior: empty.
     */
    private static final boolean wasEmpty(final Scope scope) {
        // A missing variable counts as empty. Otherwise its text is parsed: the Boolean.TRUE set
        // by eval gives "true" and an empty digest, while a child's false gives a non-empty one.
        final Object empty = scope.getGlobalVariable(GLOBAL_VAR_NAME_EMPTY);
        if (empty == null) {
            return true;
        }

        return NativeTypeConversion.stringToBoolean(empty.toString(), true);
    }

    public DigestTag(Configuration config) {
        super(config);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        final Context context = scope.getContext();
        // Written first, so readers see INCOMPLETE if anything below throws past the handlers.
        internalRequestState(context).setValue(INTERNAL_REQUEST_STATE_KEY_STATUS, Status.INCOMPLETE);

        checkNamedAccountRequirementX(context);

        // a failed skin check is recorded, and generation stops
        try {
            checkDigestSkinX(context);
        } catch (RuntimeException e) {
            recordFailure(context, e);
            Debug.logError(e, "No digest skin set?");
            return;
        }

        // Children are evaluated in a scope created from this one, and all generation state is set
        // on it rather than on the caller's scope.
        final Scope s = scope.create(this);

        // the digest starts out as empty
        s.setGlobalVariable(GLOBAL_VAR_NAME_EMPTY, true);

        // try-with-resources closes the generation scope on success, timeout and error alike,
        // before the catch blocks run; if createInstance itself throws, there is nothing to close
        // and the failure is recorded.
        try (DigestGenerationScope genScope = DigestGenerationScope.createInstance(s)) {
            evalChildren(s, out);
            // Reached only if all children finished; the empty flag is read from the same child
            // scope it was set on.
            recordSuccess(context, wasEmpty(s));

        } catch (RequestTimeoutException e) {
            // A timeout has its own branch, so it is recorded as TIMEOUT and not logged as an
            // error.
            recordTimeout(context);

        } catch (RuntimeException e) {
            recordFailure(context, e);
            Debug.logError(e, "Failed to generate digest");
        }
    }
}
