/*
 * Generates a digest by evaluating the tag's children inside a temporary scope. That scope
 * switches the journal request to a digest renderer, fixes the recipient address, publishes three
 * digest URL variables, swaps in a digest logo and changes how images, avatars and stylesheets are
 * included. eval marks the request INCOMPLETE, checks the named-account requirement and the skin,
 * then opens a DigestGenerationScope in try-with-resources, so the fully-qualify mode and the
 * include document scope are handled in close even when generation fails. The outcome (EMPTY,
 * NOT_EMPTY, TIMEOUT or ERROR, plus an error message or the included files) is written to the
 * request's internal state, and the static getters read it back for the caller.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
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
 * Evaluates its content as a digest: sets up the renderer, the recipient email address, the
 * digest URL variables, the logo and the inclusion of resources according to the digest skin's
 * configuration, and records the outcome in the request's internal state.
 * <p>
 * Skin properties read here include "showimages", "digest_attach_inline_images",
 * "send_attachments", "digest_show_avatars" and "digest_inline_stylesheets".
 */
public final class DigestTag extends Tag {

	public DigestTag(Configuration config) {
		super(config);
	}
	
	/**
	 * URL parameter naming the recipient email address. It is used only if it is one of the
	 * current user's email addresses; otherwise the preferred email address is used.
	 */
	public static final String URL_PARAM_DIGEST_EMAIL_ADDRESS = "email";

	/**
	 * The status of the tag's action, recorded in the request's internal state and
	 * available via {@link DigestTag#getStatus(TsiServletRequest)}.
	 */
	public static enum Status {
		/**
		 * The digest generation has not yet completed.
		 */
		INCOMPLETE,

		/**
		 * The digest generated successfully but is empty.
		 */
		EMPTY,

		/**
		 * The digest generated successfully.
		 */
		NOT_EMPTY,

		/**
		 * The digest generation did not complete due to timing out.
		 */
		TIMEOUT,
		
		/**
		 * The digest generation did not complete due to an exception.
		 */
		ERROR
		;
	}

	/**
	 * The settings this tag applies before inner evaluation, and restores after.
	 */
	private static final class DigestGenerationScope implements AutoCloseable {
		/**
		 * Kept so close can restore the fully-qualify mode on the same context the settings were
		 * taken from.
		 */
		private final Context context;
		/**
		 * Fully-qualify mode in effect before generation, or Integer.MIN_VALUE when the request is
		 * not self-induced and close has nothing to restore.
		 */
		private final int oldFqMode;
		/**
		 * Document scope opened in createInstance before the include settings are changed, and
		 * closed in close.
		 */
		private final IncludeManager.DocumentScope docScope;

		/**
		 * Applies every digest setting in a fixed order and returns an object the caller must
		 * close, as eval does with try-with-resources; any exception thrown here reaches eval's
		 * catch blocks like one from the children.
		 */
		public static final DigestGenerationScope createInstance(Scope scope) {
			// Read before anything is changed, so close restores the mode that was in effect
			// before this scope fully qualified its URLs.
			final int oldFqMode = getMustRestoreUrlFqMode(scope.getContext());
			final Context context = scope.getContext();
			final Skin skin = context.getViewAssembly().getSkin();
			final TractionView view = context.getTractionView();
			// Timeout enforcement follows the view; an exceeded timeout surfaces as the
			// RequestTimeoutException that eval records as TIMEOUT.
			ThreadLocalData.setEnforceRequestTimeout(view.enforceRequestTimeout(), view.getRequestTimeoutDuration());
			// Only self-induced requests switch the URL generator to mode 1, and the value
			// returned by setFullyQualifyMode is stored back as the scope's current generator.
			if (oldFqMode != Integer.MIN_VALUE) {
				TractionUrlGenerator urlgen = scope.getCurrentUrlGenerator();
				urlgen = urlgen.setFullyQualifyMode(1);
				scope.setCurrentUrlGenerator(urlgen);
			}

			final Configuration skinConfig = skin.getConfiguration();
			final boolean showImages = skinConfig.getBooleanProperty("showimages");
			final CJournalRequest jrequest = scope.getCurrentJournalRequest();
			// The journal request is replaced when its renderer set is "html" or its show-images
			// flag differs from the skin's "showimages". For example, an "html" set with a
			// matching flag is still replaced, while any other set with a matching flag is kept.
			if ("html".equals(jrequest.getRendererSet().getName())
				|| jrequest.getShowImages() != showImages) {
				// A copy is changed instead of the current request and installed in the scope, as
				// the context default and as the view's main request, so all three see the same
				// renderer and image setting.
				final JournalRequest jreq = jrequest.copy();
				jreq.setRenderer(getRenderer(scope.getContext()));
				jreq.setShowImages(showImages);
				scope.setCurrentJournalRequest(jreq);
				context.setDefaultJournalRequest(jreq);
				view.setMainJournalRequest(jreq);
			}

			final UserPreferences prefs = context.getPersonal().getPreferences();

			final String sendToAddress;
			final boolean emailAddressWasFromUrl;
			{
				// The URL address is accepted only when it is not blank and is one of the user's
				// own addresses; otherwise the preferred address is used, and the flag stays false
				// so the digest URLs drop the email parameter.
				final String fromUrl = context.getUrl().getParameter(URL_PARAM_DIGEST_EMAIL_ADDRESS);
				if (StringUtils.isNotBlank(fromUrl)
					&& prefs.getEmailAddresses().contains(fromUrl)) {
					sendToAddress = fromUrl;
					emailAddressWasFromUrl = true;
				}
				else {
					sendToAddress = prefs.getPreferredEmail();
					emailAddressWasFromUrl = false;
				}
			}
			scope.setVariable(VAR_DIGEST_RECIPIENT_EMAIL_ADDRESS, sendToAddress);
			// Runs after the journal request swap, so the continue URL uses the focus range of the
			// request now current in the scope.
			setDigestUrlVariations(scope, oldFqMode, emailAddressWasFromUrl);

			final IncludeManager include = context.getIncludeManager();
			final IncludeManager.DocumentScope docScope = include.createDocumentScope();

			// DigestLogo reads context.getLogo() in its constructor, so it wraps the logo in place
			// just before this call.
			context.setLogo(new DigestLogo(context));

			// Inline image attachment needs "showimages" as well: with "showimages" false and
			// "digest_attach_inline_images" true, the result is false.
			final boolean attachInlineImages = showImages
				&& skinConfig.getBooleanProperty("digest_attach_inline_images", false);
			// Content images and thumbnails go into the response when images are attached inline
			// or "send_attachments" is set; content-ID mode is used only for self-induced
			// requests.
			if (attachInlineImages
				|| skinConfig.getBooleanProperty("send_attachments", false)) {
				include.setAutomaticallyIncludeInResponseWhenIncludingInBody(Icon.ImageResourceType.CONTENT, true);
				include.setAutomaticallyIncludeInResponseWhenIncludingInBody(Icon.ImageResourceType.CONTENT_THUMBNAIL, true);
				if (isSelfInduced(context)) {
					include.setDefaultIncludeMode(Icon.ImageResourceType.CONTENT, IncludeManager.Mode.CONTENT_ID);
					include.setDefaultIncludeMode(Icon.ImageResourceType.CONTENT_THUMBNAIL, IncludeManager.Mode.CONTENT_ID);
				}
			}

			if (skinConfig.getBooleanProperty("digest_show_avatars", false)) {
				include.setAutomaticallyIncludeInResponseWhenIncludingInBody(Icon.ImageResourceType.PROFILE_PICTURE, true);
				// Avatars use content-ID mode only when the request is self-induced and inline
				// images are attached; otherwise they are only included automatically.
				if (isSelfInduced(context)
					&& attachInlineImages) {
					include.setDefaultIncludeMode(Icon.ImageResourceType.PROFILE_PICTURE, IncludeManager.Mode.CONTENT_ID);
				}
			}

			// Logos and label icons are added only for inline image attachment, never for
			// "send_attachments" alone.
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
		 * Sets the digest URL variables: the digest URL itself, a variant ending now, and a
		 * variant continuing from the end of the current focus range up to now.
		 */
		private static final void setDigestUrlVariations(final Scope scope, final int oldFqMode, final boolean emailAddressWasFromUrl) {
			final TractionUrl digestUrl = getBaseUrl(scope.getContext(), oldFqMode, emailAddressWasFromUrl);

			scope.setVariable(VAR_DIGEST_URL, digestUrl.getUrlGenerator().here());

			// Each variant starts from its own copy of digestUrl, so changing one affects neither
			// the base URL nor the other variant.
			TractionUrl onlineThroughPresentUrl = digestUrl.copy();
			modifyUrlForOnlineThroughPresent(onlineThroughPresentUrl);
			scope.setVariable(VAR_DIGEST_URL_ONLINE_THROUGH_PRESENT, onlineThroughPresentUrl.getUrlGenerator().here());

			TractionUrl onlineContinueUrl = digestUrl.copy();
			modifyUrlForOnlineContinue(onlineContinueUrl, scope.getCurrentJournalRequest().getFocusRange());
			scope.setVariable(VAR_DIGEST_URL_ONLINE_CONTINUE, onlineContinueUrl.getUrlGenerator().here());
		}

		/**
		 * Copies the context URL so the request URL is left as it was. Mode 1 matches the
		 * generator change made for self-induced requests, and the email parameter is kept only
		 * when it supplied the recipient address.
		 */
		private static final TractionUrl getBaseUrl(final Context context, final int oldFqMode, final boolean emailAddressWasFromUrl) {
			final TractionUrl url = context.getUrl().copy();
			if (oldFqMode != Integer.MIN_VALUE) {
				url.setFullyQualifyMode(1);
			}
			if (emailAddressWasFromUrl) {
				url.keepParameter(URL_PARAM_DIGEST_EMAIL_ADDRESS);
			}
			return url;
		}

		private static final void modifyUrlForOnlineThroughPresent(TractionUrl digestUrl) {
			digestUrl.setEdate("now");
		}

		/**
		 * Builds a URL that starts where the digest ends and runs to now. If the edate, trimmed
		 * and lower-cased, is day, week, month, quarter, year, all or now, it is replaced by the
		 * focus range end formatted for URLs; any other value, including null or empty, is passed
		 * through unchanged as the start date. For example, edate "Week" becomes sdate equal to
		 * the formatted focus end, and edate "now".
		 */
		private static final void modifyUrlForOnlineContinue(TractionUrl digestUrl, final DateRange focusRange) {
			String edate = digestUrl.getEdate();
			switch (StringUtils.defaultString(edate).trim().toLowerCase()) {
				case "day":
				case "week":
				case "month":
				case "quarter":
				case "year":
				case "all":
				case "now":
					edate = DateFormats.getUrlDateTimeFormat().format(focusRange.getEndDate());
					break;
				default:
					break;
			}
			digestUrl.setSdate(edate);
			digestUrl.setEdate("now");
		}

		private DigestGenerationScope(Context context, final int oldFqMode, final IncludeManager.DocumentScope docScope) {
			this.context = context;
			this.oldFqMode = oldFqMode;
			this.docScope = docScope;
		}

		@Override
		public final void close() {
			// The mode is restored on the context only when it was captured; closing the document
			// scope follows in every case.
			if (oldFqMode != Integer.MIN_VALUE) {
				context.setFullyQualifyMode(oldFqMode);
			}
			docScope.close();
		}
	}

	/**
	 * A wrapper for the context logo that produces a fully-qualified link, and uses the digest
	 * skin's "digest_logo_url" and "digest_logo_link_url" properties, when set, for the image
	 * and the link.
	 */
	private static final class DigestLogo implements Logo {
		private final Context context;
		/**
		 * Fallback for the text, and for the link and image when the skin gives no usable values.
		 */
		private final Logo originalLogo;
		/**
		 * Image and link are loaded lazily on first use and then cached for the life of this logo.
		 */
		private Icon icon;
		private String link;

		private DigestLogo(final Context context) {
			this.context = context;
			this.originalLogo = context.getLogo();
		}

		@Override
		public final String getLink() {
			// The raw link is loaded once, but it is fully qualified on every call with the URL
			// generator of the scope current at that time.
			if (link == null) {
				link = loadLink();
			}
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
		 * Compares against any Logo by image and link, using the same values as hashCode, so equal
		 * logos hash alike.
		 */
		@Override
		public final boolean equals(final Object other) {
			if (!(other instanceof Logo)) {
				return false;
			}
			final Logo otherLogo = (Logo)other;
			if (getImage().equals(otherLogo.getImage()) && getLink().equals(otherLogo.getLink())) {
				return true;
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
			// The skin's "digest_logo_link_url" is tested with isNotBlank, and the original logo's
			// link is supplied as the alternative.
			return ObjectsUtil.defaultIfNotMatched(skinConfig().getProperty("digest_logo_link_url"), StringUtils::isNotBlank, originalLogo::getLink);
		}

		/**
		 * Falls back to the original image when "digest_logo_url" is blank, or when the journal
		 * returns null or an invalid icon for it.
		 */
		private final Icon loadIcon() {
			String customLogoUrl = skinConfig().getProperty("digest_logo_url");
			if (StringUtils.isBlank(customLogoUrl)) {
				return originalLogo.getImage();
			}
			final Icon icon = context.getJournal().getIcon(customLogoUrl, context.getDefaultJournalRequest(), false, false);
			if (icon == null
				|| ! icon.isValid()) {
				return originalLogo.getImage();
			}
			return icon;
		}
	}

	/**
	 * Global variable that eval sets to true before the children run; wasEmpty reads it afterwards
	 * to choose EMPTY or NOT_EMPTY.
	 */
	private static final String GLOBAL_VAR_NAME_EMPTY = "empty";

	private static final String INTERNAL_REQUEST_STATE_KEY_INCLUDED_FILES = "inludedFiles";
	private static final String INTERNAL_REQUEST_STATE_KEY_STATUS = "status";
	private static final String INTERNAL_REQUEST_STATE_KEY_ERROR = "error";

	/**
	 * Scope variables set by DigestGenerationScope for the templates evaluated as children.
	 */
	private static final String VAR_DIGEST_RECIPIENT_EMAIL_ADDRESS = "digest.recipientemailaddress";
	private static final String VAR_DIGEST_URL = "digest.url";
	private static final String VAR_DIGEST_URL_ONLINE_THROUGH_PRESENT = "digest.url.onlinethroughpresent";
	private static final String VAR_DIGEST_URL_ONLINE_CONTINUE = "digest.url.onlinecontinue";

	/**
	 * Returns INCOMPLETE when generation started but neither finished nor failed with a caught
	 * exception, such as when an IOException propagated from eval.
	 */
	public static final Status getStatus(final TsiServletRequest req) {
		return req.getInternalRequestState().getValue(INTERNAL_REQUEST_STATE_KEY_STATUS, Status.class);
	}

	/**
	 * @param req
	 * @return the error message recorded when the digest generation could not complete.
	 */
	public static final String getErrorMessage(final TsiServletRequest req) {
		return req.getInternalRequestState().getValue(INTERNAL_REQUEST_STATE_KEY_ERROR, String.class);
	}

	/**
	 * Decides the URL mode, the content-ID include modes and whether included files are recorded
	 * on success.
	 */
	private static final boolean isSelfInduced(final Context context) {
		/*
		 * In dev mode, the URL property 'selfInduced' also counts, for convenient development.
		 */
		if (context.isSelfInduced()) {
			return true;
		}
		if (context.getServer().runningInDevMode()
			&& context.getUrl().getBooleanProperty("selfInduced", false)) {
			return true;
		}
		return false;
	}

	/**
     * @param req 
     * @return the files included while generating a self-induced digest, as recorded on success.
	 */
	public static final Function<Context, IncludeManager.IncludedFiles> getIncludedFilesProvider(final TsiServletRequest req) {
		// Set only by recordSuccess for self-induced requests; after any other outcome nothing is
		// stored under this key.
		return req.getInternalRequestState().getValue(INTERNAL_REQUEST_STATE_KEY_INCLUDED_FILES, CrossRequestIncludedFiles.class);
	}

	/**
	 * Requires a named user account when the server is configured to demand one for digests.
	 */
	private static final void checkNamedAccountRequirementX(final Context context) throws IOException {
		// Returns at once when the server does not demand a named account for digests; otherwise
		// the security manager's check runs.
		if (!ServerAdmin.getServerDataInterpreter().getDigestGenerationRequiresNamedUserAccount()) {
			return;
		}

		try {
			context.getSecurityManager().checkNamedAccountX();
		}
		catch (final AuthenticationException e) {
			e.bail(context);
		}
	}

	private static final void checkDigestSkinX(final Context context) {
		final Skin skin = context.getViewAssembly().getSkin();
		if (skin == null) {
			throw new MessageException("No digest skin was set on this request.");
		}
		if (! skin.isDigest) {
			throw new MessageException("The skin set on this request was not a digest skin.");
		}
	}

	/**
	 * @param context
	 * @return not {@link Integer#MIN_VALUE} if the configured fully-qualify mode should be restored.
	 */
	private static final int getMustRestoreUrlFqMode(final Context context) {
		// Integer.MIN_VALUE serves as the marker for "nothing to restore" in
		// DigestGenerationScope.
		if (isSelfInduced(context)) {
			return context.getFullyQualifyMode();
		}
		return Integer.MIN_VALUE;
	}

	private static final String getRenderer(final Context context) {
		// Only the "digest_text" view assembly renders as "text"; every other assembly gets
		// "digesthtml".
		if ("digest_text".equals(context.getViewAssembly().getConfiguration().getName())) {
			return "text";
		}
		else {
			return "digesthtml";
		}
	}

	private static final void recordSuccess(final Context context, final boolean empty) {
		final InternalRequestState state = internalRequestState(context);
		// Included files are captured after the children have run, so they reflect everything
		// included during generation.
		state.setValue(INTERNAL_REQUEST_STATE_KEY_STATUS, empty ? Status.EMPTY : Status.NOT_EMPTY);
		if (isSelfInduced(context)) {
			state.setValue(INTERNAL_REQUEST_STATE_KEY_INCLUDED_FILES, CrossRequestIncludedFiles.createInstance(context));
		}
	}

	private static final void recordFailure(final Context context, final Throwable e) {
		final InternalRequestState state = internalRequestState(context);
		state.setValue(INTERNAL_REQUEST_STATE_KEY_STATUS, Status.ERROR);
		// Stores the exception's message as is, which may be null.
		state.setValue(INTERNAL_REQUEST_STATE_KEY_ERROR, e.getMessage());
	}

	private static final void recordTimeout(final Context context) {
		internalRequestState(context).setValue(INTERNAL_REQUEST_STATE_KEY_STATUS, Status.TIMEOUT);
	}

	private static final InternalRequestState internalRequestState(final Context context) {
		return tsiReq(context).getInternalRequestState();
	}

	private static final TsiServletRequest tsiReq(final Context context) {
		// Requires the context to be a Context_ instance, since the servlet request is read from
		// its req field.
		return ((Context_)context).req;
	}

	/**
	 * A missing variable counts as empty; any other value is converted from its string form, with
	 * true passed as the fallback.
	 */
	private static final boolean wasEmpty(final Scope scope) {
		final Object empty = scope.getGlobalVariable(GLOBAL_VAR_NAME_EMPTY);
		if (empty == null) {
			return true;
		}
		return NativeTypeConversion.stringToBoolean(empty.toString(), true);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out) throws IOException {
		final Context context = scope.getContext();

		// Recorded first, so a failure in the account check or an IOException from the children
		// leaves the status INCOMPLETE.
		internalRequestState(context).setValue(INTERNAL_REQUEST_STATE_KEY_STATUS, Status.INCOMPLETE);

		checkNamedAccountRequirementX(context);
		// A missing or non-digest skin records ERROR and stops generation.
		try {
			checkDigestSkinX(context);
		}
		catch(final RuntimeException e) {
			recordFailure(context, e);
			Debug.logError(e, "No digest skin set?");
			return;
		}

		// The "empty" flag is set on the child scope to true, so the digest counts as empty unless
		// the children set it otherwise.
		final Scope s = scope.create(this);
		s.setGlobalVariable(GLOBAL_VAR_NAME_EMPTY, true);
		// The generation scope is closed before either catch block runs, so settings are restored
		// before the outcome is recorded.
		try (final DigestGenerationScope genScope = DigestGenerationScope.createInstance(s)) {
			evalChildren(s, out);
			// Success is recorded only after all children have finished without throwing.
			recordSuccess(context, wasEmpty(s));
		}
		// timeouts are recorded without logging
		catch(final RequestTimeoutException e) {
			recordTimeout(context);
		}
		catch(final RuntimeException e) {
			recordFailure(context, e);
			Debug.logError(e, "Failed to generate digest");
		}
	}

}
