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
import com.bralatix.sdk.RequestTimeoutException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UserPreferences;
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
 * Generate a digest email.
 * <p>
 * The contents of the body of the tag represent the digest email.
 *
 * <p>
 * A new {@link IncludeManager.DocumentScope} is created for the duration of this tags evaluation.
 */
public final class DigestTag extends Tag {
    public static final String URL_PARAM_DIGEST_EMAIL_ADDRESS = "email";
    /**
     * Global variable telling whether the generated digest turned out empty.
     */
    private static final String GLOBAL_VAR_NAME_EMPTY = "empty";
    /**
     * The key value is stored and read only through this constant, so its spelling must stay as it
     * is.
     */
    private static final String INTERNAL_REQUEST_STATE_KEY_INCLUDED_FILES = "inludedFiles";
    private static final String INTERNAL_REQUEST_STATE_KEY_STATUS = "status";
    private static final String INTERNAL_REQUEST_STATE_KEY_ERROR = "error";
    private static final String VAR_DIGEST_RECIPIENT_EMAIL_ADDRESS = "digest.recipientemailaddress";
    private static final String VAR_DIGEST_URL = "digest.url";
    private static final String VAR_DIGEST_URL_ONLINE_THROUGH_PRESENT = "digest.url.onlinethroughpresent";
    private static final String VAR_DIGEST_URL_ONLINE_CONTINUE = "digest.url.onlinecontinue";



    // =========================== PUBLIC CLASSES ==========================

    /**
     * The different states that the status of a digest can be in.
     */
    public enum Status {
        /**
         * The status of the digest generation has not been set yet.
         * <ul>
         * <li>Digest is still generating
         * <li>An Error occurred midway through digest generation that was not properly handled
         * <li>Request was interrupted
         * </ul>
         */
        INCOMPLETE,
        /**
         * The digest generation has completed successfully but there is no content to send.<br>
         * The digest will not be sent as a result.
         */
        EMPTY,
        /**
         * The digest generation has completed successfully and has content to send.<br>
         * The digest will be sent if otherwise possible.
         */
        NOT_EMPTY,
        /**
         * A timeout occurred before digest generation completed.
         */
        TIMEOUT,
        /**
         * An error occurred that prevent digest generation from starting or finishing.<br>
         * {@link DigestTag#getErrorMessage(TsiServletRequest)} gives more information.
         */
        ERROR,
    }


    /**
     * Controls changes to the state of the view that we must make in order to properly generate an engine-side digest
     * for this user.
     * <p>
     * This class is a resource that must be {@link #close() closed} after it has been {@link DigestTag#eval(Scope,
     * PrintWriter) evaluated}.
     *
     * @see DigestTag#eval(Scope, PrintWriter)
     */
    private static final class DigestGenerationScope implements AutoCloseable {
        /**
         * Initialize the given view context to properly generate an engine-side digest for the user to whom it
         * pertains.
         * <p>
         * Returns a simple transaction object that must be closed after evaluating the view. To wit:<code><pre>
         * try (DigestGenerationScope gen = DigestGenerationScope.createInstance(scope)) {
         *     evalChildren(scope, out);
         * }
         * </pre></code>
         *
         * @param  scope the scope to initialize the view for
         * @return       the transaction object that must be closed after digest generation is complete
         */
        @SuppressWarnings("resource")
        public static final DigestGenerationScope createInstance(Scope scope) {
            // Integer.MIN_VALUE marks a request that is not self-induced, meaning the
            // fully-qualify mode was not changed and must not be restored.
            int oldFqMode = getMustRestoreUrlFqMode(scope.getContext());
            Context context = scope.getContext();
            Skin skin = context.getViewAssembly().getSkin();

            /* Enforce any request timeout we may have, we're an engine stand-in! */
            TractionView view = context.getTractionView();

            // The timeout is enforced in this thread, so a long digest ends in
            // RequestTimeoutException, which eval records as TIMEOUT.
            ThreadLocalData.setEnforceRequestTimeout(view.enforceRequestTimeout(), view.getRequestTimeoutDuration());

            // Setting Fully Qualified Mode to always include the server name in the URL.
            if (oldFqMode != Integer.MIN_VALUE) {
                // The mode is set on the scope's generator, but close restores it on the context,
                // so the two must stay consistent.
                TractionUrlGenerator urlgen = scope.getCurrentUrlGenerator();
                urlgen = urlgen.setFullyQualifyMode(1);
                scope.setCurrentUrlGenerator(urlgen);
            }

            // Should we show images?
            Configuration skinConfig = skin.getConfiguration();

            boolean showImages = skinConfig.getBooleanProperty("showimages");
            CJournalRequest jrequest = scope.getCurrentJournalRequest();

            // The request is copied rather than changed in place, and the copy is installed in
            // scope, context and view so that all three render with the digest renderer.
            if ("html".equals(jrequest.getRendererSet().getName()) || jrequest.getShowImages() != showImages) {
                JournalRequest jreq = jrequest.copy();

                jreq.setRenderer(getRenderer(scope.getContext()));
                jreq.setShowImages(showImages);

                scope.setCurrentJournalRequest(jreq);
                context.setDefaultJournalRequest(jreq);
                view.setMainJournalRequest(jreq);
            }

            // Setting the Digest Recipient Variable
            UserPreferences prefs = context.getPersonal().getPreferences();
            String fromUrl = context.getUrl()
                                    .getParameter(URL_PARAM_DIGEST_EMAIL_ADDRESS);
            String sendToAddress;
            boolean emailAddressWasFromUrl;

            // An address from the URL is used only when it is one of the user's own addresses;
            // otherwise the preferred address is used.
            if (prefs.hasEmailAddress(fromUrl)) {
                sendToAddress = fromUrl;
                emailAddressWasFromUrl = true;
            }
            else {
                sendToAddress = prefs.getPreferredEmail();
                emailAddressWasFromUrl = false;
            }

            scope.setVariable(VAR_DIGEST_RECIPIENT_EMAIL_ADDRESS, sendToAddress);
            setDigestUrlVariations(scope, oldFqMode, emailAddressWasFromUrl);

            /* Setup communication of any responselets, icons, etc, back to tractioncore */
            IncludeManager include = context.getIncludeManager();
            // The document scope is opened here and closed in close, so includes from the digest
            // body are collected apart from the rest of the request.
            IncludeManager.DocumentScope docScope = include.createDocumentScope();

            /* Override logo with a special one, if set */
            context.setLogo(new DigestLogo(context));

            // Inline images are attached only when images are shown at all.
            boolean attachInlineImages = showImages && skinConfig.getBooleanProperty("digest_attach_inline_images", false);

            if (attachInlineImages || skinConfig.getBooleanProperty("send_attachments", false)) {
                include.setAutomaticallyIncludeInResponseWhenIncludingInBody(Icon.ImageResourceType.CONTENT, true);
                include.setAutomaticallyIncludeInResponseWhenIncludingInBody(Icon.ImageResourceType.CONTENT_THUMBNAIL, true);

                // Content-ID inclusion is used only for self-induced requests, where the parts
                // will be attached to the mail.
                if (isSelfInduced(context)) {
                    include.setDefaultIncludeMode(Icon.ImageResourceType.CONTENT, IncludeManager.Mode.CONTENT_ID);
                    include.setDefaultIncludeMode(Icon.ImageResourceType.CONTENT_THUMBNAIL, IncludeManager.Mode.CONTENT_ID);
                }
            }

            if (skinConfig.getBooleanProperty("digest_show_avatars", false)) {
                include.setAutomaticallyIncludeInResponseWhenIncludingInBody(Icon.ImageResourceType.PROFILE_PICTURE, true);

                // Avatars are embedded as Content-ID parts only when inline images are attached
                // too; otherwise they stay linked.
                if (isSelfInduced(context) && attachInlineImages) {
                    include.setDefaultIncludeMode(Icon.ImageResourceType.PROFILE_PICTURE, IncludeManager.Mode.CONTENT_ID);
                }
            }

            if (attachInlineImages) {
                include.setAutomaticallyIncludeInResponseWhenIncludingInBody(Icon.ImageResourceType.LOGO, true);
                include.setAutomaticallyIncludeInResponseWhenIncludingInBody(Icon.ImageResourceType.LABEL_ICON, true);

                if (isSelfInduced(context)) {
                    include.setDefaultIncludeMode(Icon.ImageResourceType.LOGO, IncludeManager.Mode.CONTENT_ID);
                    include.setDefaultIncludeMode(Icon.ImageResourceType.LABEL_ICON, IncludeManager.Mode.CONTENT_ID);
                }
            }

            if (skinConfig.getBooleanProperty("digest_inline_stylesheets", false)) {
                include.setDefaultIncludeMode(IncludeManager.ResourceType.CSS, IncludeManager.Mode.INLINE);
            }

            return new DigestGenerationScope(context, oldFqMode, docScope);
        }


        /**
         * Set up a number of new view scope variables that represent variations of URLs pertaining to the digest being
         * generated.
         *
         * @param  scope                  the scope to set the variables on
         * @param  oldFqMode              the URL generation FQ mode at the time this request was initiated
         * @param  emailAddressWasFromUrl whether the recipient address was taken from the URL
         * @see                           #VAR_DIGEST_URL
         * @see                           #VAR_DIGEST_URL_ONLINE_THROUGH_PRESENT
         * @see                           #VAR_DIGEST_URL_ONLINE_CONTINUE
         * @see                           #modifyUrlForOnlineThroughPresent(TractionUrl)
         * @see                           #modifyUrlForOnlineContinue(TractionUrl, DateRange)
         */
        private static final void setDigestUrlVariations(Scope scope, int oldFqMode, boolean emailAddressWasFromUrl) {
            TractionUrl digestUrl = getBaseUrl(scope.getContext(), oldFqMode, emailAddressWasFromUrl);

            // here() is taken from the generator of the base URL, so it carries that URL's
            // fully-qualify mode.
            scope.setVariable(VAR_DIGEST_URL, digestUrl.getUrlGenerator().here());

            // Each variation edits its own copy, so the base URL stays unchanged for the next one.
            TractionUrl onlineThroughPresentUrl = digestUrl.copy();

            modifyUrlForOnlineThroughPresent(onlineThroughPresentUrl);
            scope.setVariable(VAR_DIGEST_URL_ONLINE_THROUGH_PRESENT, onlineThroughPresentUrl.getUrlGenerator().here());

            TractionUrl onlineContinueUrl = digestUrl.copy();

            modifyUrlForOnlineContinue(onlineContinueUrl, scope.getCurrentJournalRequest()
                                                               .getFocusRange());
            scope.setVariable(VAR_DIGEST_URL_ONLINE_CONTINUE, onlineContinueUrl.getUrlGenerator().here());
        }


        /**
         * Retrieve the URL the client used to make this view request.
         *
         * @param  context                the view context we're generating the URL for
         * @param  oldFqMode              the URL generation FQ mode at the time this request was initiated
         * @param  emailAddressWasFromUrl whether the recipient address parameter should be kept
         * @return                        the URL the client used to make this view request
         */
        private static final TractionUrl getBaseUrl(Context context, int oldFqMode, boolean emailAddressWasFromUrl) {
            TractionUrl url = context.getUrl()
                                     .copy();

            // Same Integer.MIN_VALUE sentinel as in createInstance: only self-induced requests get
            // absolute URLs.
            if (oldFqMode != Integer.MIN_VALUE) {
                /* Always include the server name */
                url.setFullyQualifyMode(1);
            }

            // The address parameter is kept only when it was accepted as the recipient, so an
            // address that was not accepted never reaches the digest links.
            if (emailAddressWasFromUrl)
                url.keepParameter(URL_PARAM_DIGEST_EMAIL_ADDRESS);

            return url;
        }


        /**
         * Make the given digest URL run through to the present.
         *
         * @param  digestUrl the TractionUrl the client used to navigate to this page
         * @see              #getBaseUrl(Context, int, boolean)
         */
        private static final void modifyUrlForOnlineThroughPresent(TractionUrl digestUrl) {
            digestUrl.setEdate("now");
        }


        /**
         * Make the given digest URL start the digest off where the client left off, showing all the content that was not
         * viewed, and then continuing to the present day.
         *
         * @param  digestUrl  the TractionUrl the client used to navigate to this page
         * @param  focusRange the range being viewed by the client
         * @see               #getBaseUrl(Context, int, boolean)
         */
        private static final void modifyUrlForOnlineContinue(TractionUrl digestUrl, DateRange focusRange) {
            String edate = digestUrl.getEdate();

            // Trimming and lower-casing lets values such as " Week" match; a null end date becomes
            // an empty string and is passed through unchanged.
            switch (StringUtils.trimToEmpty(edate).toLowerCase()) {
                case "day":
                case "week":
                case "month":
                case "quarter":
                case "year":
                case "all":
                case "now":
                    /*
                     * A relative end date is replaced by the actual end date of the focus range
                     */
                    edate = DateFormats.getUrlDateTimeFormat().format(focusRange.getEndDate());
                    break;
            }

            // The old end date becomes the new start date, so the online view continues exactly
            // where the digest stopped, for example edate "week" becomes the focus range's end
            // time.
            digestUrl.setSdate(edate);
            digestUrl.setEdate("now");
        }

        // =============================== FIELDS ==============================
        private final Context       context;
        private final int           oldFqMode;
        private final IncludeManager.DocumentScope docScope;

        // ======================== OBJECT CONSTRUCTION ========================

        /**
         * Do not create new instances of this object.<br>
         * Used {@link DigestGenerationScope#createInstance(Scope)}, instead.
         */
        private DigestGenerationScope(Context context, int oldFqMode, IncludeManager.DocumentScope docScope) {
            this.context = context;
            this.oldFqMode = oldFqMode;
            this.docScope = docScope;
        }

        // ======================== ORDINARY METHODS ===========================
        /**
         * Close the scaffolding put in place by {@link DigestGenerationScope#createInstance(Scope)}.
         * <p>
         * Only call this method after you are completely done generating your digest content.
         *
         * @see DigestGenerationScope#createInstance(Scope)
         */
        @Override
        public final void close() {
            // Restoring Fully Qualified Mode to whatever was originally passed in
            if (this.oldFqMode != Integer.MIN_VALUE) {
                // Restores the mode read before generation, which undoes the change made to the
                // generator in createInstance.
                this.context.setFullyQualifyMode(this.oldFqMode);
            }

            /* Return control to whoever was originally in control of includes for this request */
            this.docScope.close();
        }
    }



    /**
     * Process the "digest_logo_link_url" and "digest_logo_url" skin properties allowing them to optionally replace the
     * usual logo link/image.
     * <p>
     * These properties let digests direct users to a different URL if they click on the digest logo, or use a
     * different logo altogether in digests vs regular page views.
     */
    private static final class DigestLogo implements Logo {
        // =============================== FIELDS =============================
        private final Context context;
        private final Logo    originalLogo;
        private Icon          icon;
        private String        link;

        // ======================== OBJECT CONSTRUCTION =======================

        /**
         * @param context the context for this request
         */
        private DigestLogo(Context context) {
            this.context = context;
            // The original logo is captured at construction, before context.setLogo replaces it,
            // so this logo falls back to the original and not to itself.
            this.originalLogo = context.getLogo();
        }

        // ========================== ORDINARY METHODS =======================
        /**
         * @see com.bralatix.sdk.Logo#getLink()
         */
        @Override
        public final String getLink() {
            // The link is loaded lazily once, but is fully qualified on every call with the
            // generator that is current at that time.
            if (this.link == null) {
                this.link = loadLink();
            }

            return this.context.getCurrentScope()
                               .getCurrentUrlGenerator()
                               .fullyQualify(this.link);
        }

        /**
         * @see com.bralatix.sdk.Logo#getText()
         */
        @Override
        public final String getText() {
            return this.originalLogo.getText();
        }

        /**
         * @see com.bralatix.sdk.Logo#getImage()
         */
        @Override
        public final Icon getImage() {
            if (this.icon == null) {
                this.icon = loadIcon();
            }

            return this.icon;
        }

        /**
         * @see java.lang.Object#toString()
         */
        @Override
        public final String toString() {
            return getLink();
        }

        /**
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public final boolean equals(Object other) {
            if (!(other instanceof Logo)) {
                /* 'other' didn't implement the Logo interface */
                return false;
            }

            Logo otherLogo = (Logo) other;

            // Equality and hashCode both use the image and the link, which load lazily, so
            // comparing a logo may read the skin configuration.
            if (!getImage().equals(otherLogo.getImage())) {
                /* The image Icons are different */
                return false;
            }

            if (!getLink().equals(otherLogo.getLink())) {
                /* The target links are different */
                return false;
            }

            return true;
        }

        /**
         * @see java.lang.Object#hashCode()
         */
        @Override
        public final int hashCode() {
            return Objects.hash(getImage(), getLink());
        }

        private final Configuration skinConfig() {
            return this.context.getViewAssembly()
                               .getSkin()
                               .getConfiguration();
        }

        private final String loadLink() {
            // A blank "digest_logo_link_url" falls back to the original logo's link.
            return (String) ObjectsUtil.defaultIfNotMatched(
                    skinConfig().getProperty("digest_logo_link_url"), StringUtils::isNotBlank, this.originalLogo::getLink);
        }

        private final Icon loadIcon() {
            String customLogoUrl = skinConfig().getProperty("digest_logo_url");

            if (StringUtils.isBlank(customLogoUrl)) {
                return this.originalLogo.getImage();
            }

            final Icon icon = this.context.getJournal()
                                          .getIcon(customLogoUrl, this.context.getDefaultJournalRequest(), false, false);

            // A custom logo that cannot be resolved or is invalid quietly falls back to the
            // original image.
            if (icon == null || !icon.isValid()) {
                return this.originalLogo.getImage();
            }

            return new ForwardingIcon() {
                @Override
                protected final Icon delegate() {
                    return icon;
                }

                @Override
                public final String getAltText() {
                    // Alt text comes from the original logo, so a custom image keeps the usual
                    // text.
                    return DigestLogo.this.originalLogo.getText();
                }
            };
        }
    }



    // ===========================  STATIC METHODS ==========================

    /**
     * Retrieve the digest generation status for the given request.
     *
     * @param  req the request to retrieve the status for
     * @return     the digest generation status for the given request
     * @see        #getErrorMessage(TsiServletRequest)
     */
    public static final Status getStatus(TsiServletRequest req) {
        return req.getInternalRequestState()
                  .getValue(INTERNAL_REQUEST_STATE_KEY_STATUS, Status.class);
    }


    /**
     * Retrieve the digest generation error message for the given request, if applicable.<br>
     * Will return null if {@link #getStatus(TsiServletRequest)} for the given request says something other than
     * {@link Status#ERROR}.
     *
     * @param  req the request to retrieve the error message for
     * @return     the digest generation error message for the given request
     * @see        #getStatus(TsiServletRequest)
     */
    public static final String getErrorMessage(TsiServletRequest req) {
        return req.getInternalRequestState()
                  .getValue(INTERNAL_REQUEST_STATE_KEY_ERROR, String.class);
    }


    /**
     * Returns whether the given view is "self-induced" or not.
     * <p>
     * The request context says this activity is self-induced. So does a URL
     * parameter, on a development mode server.
     *
     * @param  context the view context to inspect
     * @return         whether the given request is self-induced
     * @see            Context#isSelfInduced()
     */
    private static final boolean isSelfInduced(Context context) {
        if (context.isSelfInduced()) {
            return true;
        }

        if (context.getServer()
                   .runningInDevMode()) {

            // The URL parameter can make a request self-induced only on a development mode server.
            return context.getUrl()
                          .getBooleanProperty("selfInduced", false);
        }

        return false;
    }


    /**
     * Retrieve the function which provides a filtered 'included files' object if the response of the given request was
     * self-induced.
     * <p>
     * Returns null if {@link #isSelfInduced(Context)} does not return true for the given request.
     */
    public static final Function<Context, IncludeManager.IncludedFiles> getIncludedFilesProvider(TsiServletRequest req) {
        return req.getInternalRequestState()
                  .getValue(INTERNAL_REQUEST_STATE_KEY_INCLUDED_FILES, CrossRequestIncludedFiles.class);
    }


    /**
     * Check whether the current context is valid for the generation of a digest email, if the server requires a named
     * user account for digest generation.
     *
     * @param  context the active view context
     * @throws IOException                if the request cannot proceed due to an I/O failure
     */
    private static final void checkNamedAccountRequirementX(Context context) throws IOException {
        if (!ServerAdmin.getServerDataInterpreter().getDigestGenerationRequiresNamedUserAccount())
            return;

        try {
            context.getSecurityManager()
                   .checkNamedAccountX();
        }
        catch (AuthenticationException e) {
            // bail is called to handle a failed named-account check; what it does is decided by
            // the exception.
            e.bail(context);
        }
    }


    /**
     * Checks {@link Skin} is present and is a digest skin.
     * <p>
     * We get the skin set on the request/context.
     * <p>
     * We then call {@link Skin#isDigest()}.<br>
     * If false, we boot out a {@link MessageException}.<br>
     * If null, we also boot out a {@link MessageException}.
     *
     * @param  context     the corresponding view context to inspect
     * @throws RuntimeException if a digest should not be generated for this view
     */
    private static final void checkDigestSkinX(Context context) {
        Skin skin = context.getViewAssembly().getSkin();

        if (skin == null) {
            throw new MessageException("No digest skin was set on this request.");
        }

        if (!skin.isDigest()) {
            throw new MessageException("The skin set on this request was not a digest skin.");
        }
    }


    /**
     * Returns the context's original fully-qualify mode if the given view context requires that the context should be
     * set to use 'fully qualify always' URL generation, {@link Integer#MIN_VALUE} otherwise.
     * <p>
     * We can then restore the context default, after the digest is generated.
     *
     * @param  context the corresponding view context to inspect
     * @return         the original FQ mode if this request needs FQ mode set
     * @see            #isSelfInduced(Context)
     */
    private static final int getMustRestoreUrlFqMode(Context context) {
        if (isSelfInduced(context)) {
            return context.getFullyQualifyMode();
        }
        else {
            return Integer.MIN_VALUE;
        }
    }


    /**
     * Returns the appropriate digest renderer to use in conjunction with the given view context.
     * <p>
     * We use the context's view assembly to check against the current tag configuration.
     * <p>
     * This method returns the "text" renderer when the configuration name is "digest_text", "digesthtml" otherwise.
     *
     * @param  context the corresponding view context to inspect
     * @return         the appropriate digest renderer to use in conjunction with the given view context
     */
    private static final String getRenderer(Context context) {
        String result;

        // Only the configuration named exactly "digest_text" selects plain text; any other name
        // selects "digesthtml".
        if ("digest_text".equals(context.getViewAssembly()
                                        .getConfiguration()
                                        .getName())) {
            result = "text";
        }
        else {
            result = "digesthtml";
        }

        return result;
    }


    /**
     * Update the request of the given context to reflect a successful digest generation.
     *
     * @param context the view context
     * @param empty   whether or not the generated digest is empty
     * @see           #recordFailure(Context, Throwable)
     */
    private static final void recordSuccess(Context context, boolean empty) {
        InternalRequestState state = internalRequestState(context);

        state.setValue(INTERNAL_REQUEST_STATE_KEY_STATUS,
                empty
                        ? Status.EMPTY
                        : Status.NOT_EMPTY);

        // Included files are stored only for self-induced requests, so getIncludedFilesProvider
        // returns null for all others.
        if (isSelfInduced(context)) {
            /* Allow the system to make assessments regarding what resources might have been included in the response */
            state.setValue(INTERNAL_REQUEST_STATE_KEY_INCLUDED_FILES, CrossRequestIncludedFiles.createInstance(context));
        }
    }


    /**
     * Update the request of the given context to reflect a failed digest generation.
     *
     * @param context the view context
     * @param e       the exception that caused this failure
     * @see           #recordSuccess(Context, boolean)
     */
    private static final void recordFailure(Context context, Throwable e) {
        InternalRequestState state = internalRequestState(context);

        state.setValue(INTERNAL_REQUEST_STATE_KEY_STATUS, Status.ERROR);
        // The message may be null if the exception had none, while the status still reads ERROR.
        state.setValue(INTERNAL_REQUEST_STATE_KEY_ERROR, e.getMessage());
    }


    /**
     * Update the request of the given context to reflect a timed-out digest generation.
     */
    private static final void recordTimeout(Context context) {
        internalRequestState(context).setValue(INTERNAL_REQUEST_STATE_KEY_STATUS, Status.TIMEOUT);
    }


    private static final InternalRequestState internalRequestState(Context context) {
        return tsiReq(context).getInternalRequestState();
    }


    private static final TsiServletRequest tsiReq(Context context) {
        // This cast assumes every context reaching the tag is a Context_.
        return ((Context_) context).req;
    }


    /**
     * Returns whether or not the generated digest was empty.
     *
     * @param  scope the scope to inspect
     * @return       whether or not the generated digest was empty
     */
    private static final boolean wasEmpty(Scope scope) {
        Object empty = scope.getGlobalVariable(GLOBAL_VAR_NAME_EMPTY);

        // A missing flag counts as an empty digest, so that nothing is sent.
        if (empty == null) {
            /* Missing flag counts as empty */
            return true;
        }

        // An unparsable value also counts as empty.
        return NativeTypeConversion.stringToBoolean(empty.toString(), true);
    }


    // ========================== ORDINARY METHODS ===========================

    /**
     * Generate the digest.
     * <p>
     * The named account requirement is checked first; a missing or non-digest skin is recorded as a failure and logged.
     *
     * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
     * @see #checkNamedAccountRequirementX(Context)
     * @see #checkDigestSkinX(Context)
     */
    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        Context context = scope.getContext();
        InternalRequestState state = internalRequestState(context);

        /* Make it so TC knows we did the best we could under the circumstances */
        state.setValue(INTERNAL_REQUEST_STATE_KEY_STATUS, Status.INCOMPLETE);
        // This check sits outside the try, so its failure propagates instead of being recorded as
        // a status.
        checkNamedAccountRequirementX(context);
        try {
            checkDigestSkinX(context);
        }
        catch (RuntimeException e) {
            // A skin failure is recorded and generation stops, so the ERROR status stays.
            recordFailure(context, e);
            Debug.logError(e, "No digest skin set?");
            return;
        }

        // Evaluate the digest content in a child scope
        scope = scope.create(this);

        /* Verify that the generated content is not empty. Set this here to check against. */
        scope.setGlobalVariable(GLOBAL_VAR_NAME_EMPTY, true);

        try (DigestGenerationScope genScope = DigestGenerationScope.createInstance(scope)) {
            evalChildren(scope, out);
            // Success is recorded inside the try, before close, so a failure during evaluation
            // never reports success.
            recordSuccess(context, wasEmpty(scope));
        }
        catch (RequestTimeoutException e) {
            recordTimeout(context);
        }
        catch (RuntimeException e) {
            recordFailure(context, e);
            Debug.logError(e, "Failed to generate digest");
        }
    }
}
