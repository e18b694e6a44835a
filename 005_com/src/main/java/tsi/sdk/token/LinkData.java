package tsi.sdk.token;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.LinkToken;
import com.bralatix.sdk.token.ReferenceToken;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TranscludeOption;
import com.bralatix.sdk.token.WikiLinkToken;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.Section;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.sdk.security.PermissionsTestModerationMode;

import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

import tsi.module.two.RsHandler;
import tsi.rs.RsProcessor;
import tsi.rs.RsProjectEntryID;
import tsi.sdk.Context_;
import tsi.sdk.TractionSecurityManager_;
import tsi.view.URLgen;
import tsi.view.URLspec;

/**
 * A helper class to hold the results of link-processing based on 
 * a token type, for purposes of rendering into a scope.
 */
public final class LinkData {

	/** True if it makes sense to render this link as an HTML anchor element. */
	private final boolean valid;
	/** The address, i.e., href, for this link. */
	private final String url;
	/** The anchor label to display between the start and end anchor element tags. */
	private final String label;
	/** Whether the link is rendered within a title. */
	private final boolean isTitle;
	/** The target frame name for this link, or {@code null}. */
	private final String targetFrameName;
	
	private final Target target;
	
	private final String className;

	public static interface LinkOptions {
		/**
		 * Controls whether attachment links should point to a direct attachment URL.
		 * 
		 * Default implementation returns the value of this preference as stored in the
		 * user agent (browser) configuration file:
		 * 
		 * {@code attachment_links_use_direct_url}
		 */
		boolean useDirectUrlForAttachments();

		/**
		 * The journal request for this request.
		 */
		CJournalRequest getCurrentJournalRequest();

		/**
		 * The URL generator for this request.
		 */
		TractionUrlGenerator getCurrentUrlGenerator();
		
		/**
		 * The string used for most titles for this item in this context: this
		 * string could be null, or it could be a static string, or it could be
		 * derived from a rapid selector expression.
		 * 
		 */
		String getDefaultLabel();
		
		/**
		 * Default implementation returns {@code false}.
		 */
		default boolean highlightNoLinkLabel() { return false; }
		
		/**
		 * This method will be invoked with the label that is to be rendered with the link.
		 */
		String getRenderedLabel(String labelText);
	}
	
	public static class DefaultLinkOptions implements LinkOptions {

		protected final Scope scope;
		private final Supplier<String> defaultLabel;
		private final Function<String, String> text2target;
		
		public DefaultLinkOptions(Scope scope, Supplier<String> defaultLabel, Function<String, String> text2target) {
			this.scope = scope;
			this.defaultLabel = defaultLabel;
			this.text2target = text2target;
		}
		@Override
		public CJournalRequest getCurrentJournalRequest() {
			return scope.getCurrentJournalRequest();
		}

		@Override
		public TractionUrlGenerator getCurrentUrlGenerator() {
			return scope.getCurrentUrlGenerator();
		}

		@Override
		public String getDefaultLabel() {
			return defaultLabel.get();
		}

		@Override
		public boolean useDirectUrlForAttachments() {
			return SimpleProperties.loadBoolean(scope.getContext().getUserAgent(), "attachment_links_use_direct_url", false);
		}
		
		@Override
		public String getRenderedLabel(String labelText) {
			return text2target.apply(labelText);
		}
		
	}
	
	/**
	 * A class to represent the results of figuring out whether a link's target is valid
	 * and whether the requesting user can access that target.
	 */
	public static final class Target {

		/**
		 * NONE is not present, while INVALID is present but not valid, so callers can tell
		 * them apart by their fields.
		 */
		private static final Target NONE = new Target(null, false, false, false, false);
		private static final Target INVALID = new Target(null, true, false, false, false);
		
		/**
		 * The item, attachment, etc, this link refers to (or null if
		 * the target is invalid, i.e., that the destination object's
		 * location was unable to be resolved).
		 */
		private final TractionId id;
		private final boolean present;
		private final boolean valid;
		private final boolean canAccess;
		private final boolean canRead;
		
		public static final Target createInstance(TractionId  id, TokenContext tokenContext) {
			// A null id means no target at all, which differs from an id that exists but is
			// invalid.
			if (id == null) return NONE;
			if (id.isValid()) {
				TractionSecurityManager_ security = LinkData.security(tokenContext);
				boolean canAccess = security.checkAccessQ(id.getProject());
				// Read permission is checked only when project access passes, so canRead implies
				// canAccess.
				return new Target(id, true, true, canAccess, canAccess && security.checkReadQ(id, PermissionsTestModerationMode.PERMISSION));
			} else {
				return INVALID;
			}
		}
		
		public static final Target createInstanceForViewToken(ReferenceToken viewToken, TokenContext tokenContext) {
			return createInstance(getOrParseTarget(viewToken, tokenContext), tokenContext);
		}
		
		public static final Target getNoTargetInstance() {
			return NONE;
		}
		
		public static final Target getInvalidTargetInstance() {
			return INVALID;
		}
		
		public static final TractionId getOrParseTarget(ReferenceToken refToken, TokenContext tokenContext) {
			return getOrParseTarget(tokenContext.getTractionId(), refToken, ((URLgen)tokenContext.getUrlGenerator()).getUrlspec());
		}
		
		public static final TractionId getOrParseTarget(TractionId containingEntry, ReferenceToken refToken, URLspec urlspec) {
			TractionId explicitTarget = refToken.getTarget();
			// An explicit target on the token wins; the selector expression is parsed only as a
			// fallback.
			if (explicitTarget != null) return explicitTarget;
			RsProjectEntryID pei = RsProcessor.lookupId(refToken.getRapidSelectorFormat(), urlspec, 33562624);
			if (pei == null) return null;
			// An entry of -1 means the expression is relative, so it is resolved against the entry
			// containing the token, when there is one.
			if (pei.entry == -1 && containingEntry != null) {
				Project_ proj = (Project_)containingEntry.getProject();
				switch (pei.type) {
					case 1:
						return proj.getItemId(containingEntry.getEntry(), pei.id);
					case 2:
						return proj.getAttachmentId(containingEntry.getEntry(), pei.id);
					case 4:
						return proj.getSectionId(containingEntry.getEntry(), pei.sectionid);
				}
				// Any other relative type resolves to the containing entry itself.
				return containingEntry;
			} else {
				return Engine.atoms.getId(pei);
			}
		}
		
		private Target(TractionId id, boolean present, boolean valid, boolean canAccess, boolean canRead) {
			this.id = id;
			this.present = present;
			this.valid = valid;
			this.canAccess = canAccess;
			this.canRead = canRead;
		}
		
		public final boolean isPresent() { return present; }
		public final boolean isValid() {return valid;}
		
		public final boolean canAccess() {
			return canAccess;
		}
		
		public final boolean canRead() {
			return canRead;
		}
		
		/**
		 * Get the identifier of this refereent, provided that it's
		 * valid.
		 */
		public final TractionId getId() {
			return id;
		}
		
		public final String getPermalink(TractionUrlGenerator urlgen) {
			if (id == null) return null;
			urlgen = urlgen.setFullyQualifyMode(0x01);
			if (id.getType()==0) {
				return urlgen.permalink(id);
			} else {
				return urlgen.fullyQualify("/rs/" + FormUtil.encodeURL(id.getName()));
			}
		}
		
	}

	/**
	 * Create an instance of this context object for a particular token.
	 * 
	 * @param refToken The reference token.
	 * 
	 */
	public static final LinkData createInstanceForReferenceToken(ReferenceToken refToken, TokenContext tokenContext, LinkOptions options) {
		// Only the token's explicit target is used here; unlike the view variant, the selector
		// expression is never parsed.
		return createInstanceForTarget(refToken, tokenContext, options, Target.createInstance(refToken.getTarget(), tokenContext));
	}
	
	public static final LinkData createInstanceForViewToken(ReferenceToken viewToken, TokenContext tokenContext, LinkOptions options) {
		return createInstanceForTarget(viewToken, tokenContext, options, Target.createInstanceForViewToken(viewToken, tokenContext));
	}
	
	/**
	 * Create an instance of this context object for a particular reference
	 * token and a given target; this method is intended for two different
	 * use cases: for resolving reference tokens and for resolving views.
	 */
	public static final LinkData createInstanceForTarget(ReferenceToken   refToken,
			                                             TokenContext     tokenContext,
			                                             LinkOptions      options,
			                                             Target           target
	                                                     ) {
		
		String labelText = getLabelForTarget(refToken, tokenContext, target);
		
		// The label falls back from the computed label, to the target as typed, to the id string,
		// and stays null only if the target is invalid too.
		if (labelText == null) {
			labelText = refToken.getTargetAsTyped();
			if (labelText == null && target.isValid()) {
				labelText = target.getId().toString();
			}
		}
		
		String url;
		// Titles never get a URL, and neither does a request with links turned off; either case
		// makes the link invalid.
		if (!tokenContext.isTitle() && options.getCurrentJournalRequest().getShowLinks()) {
			url = getUrl(tokenContext, options, target, refToken.getRapidSelectorFormat());
		} else {
			url = null;
		}
	
		String targetFrameName= refToken.getTargetFrameName();
		if (targetFrameName == null) {
			targetFrameName = options.getCurrentJournalRequest().getLinkTarget();
		}
		return new LinkData(url != null, url, options.getRenderedLabel(labelText), tokenContext.isTitle(), targetFrameName, target, null);
	}
	
	public static final LinkData createInstanceForLinkToken(LinkToken linkToken, TokenContext tokenContext, LinkOptions options) {
		String targetFrameName= linkToken.getTargetFrameName();
		if (targetFrameName == null) {
			targetFrameName = options.getCurrentJournalRequest().getLinkTarget();
		}
		String labelText = linkToken.getLabel();
		String url = linkToken.getURL(options.getCurrentUrlGenerator());
		boolean isValid;
		if (linkToken instanceof WikiLinkToken) {
			isValid = ((WikiLinkToken)linkToken).getWikiLink()!=null;
		} else {
			isValid = url!=null;
		}
		// When the link has no label, its URL is shown instead, before the label is rendered.
		labelText = options.getRenderedLabel(StringUtils.defaultString(labelText, url));
		return new LinkData(isValid, url, labelText, tokenContext.isTitle(), targetFrameName, Target.getNoTargetInstance(), linkToken.getClassName());
	}
	
	private static final String getLabelForTarget(ReferenceToken refToken, TokenContext tokenContext, Target target) {
		String label = refToken.getLabel();
		TranscludeOption transclude = getTranscludeOption(refToken, tokenContext);
		// An explicit label is used only when no transclude option is in force; a transclude
		// option overrides it.
		if (transclude == null && StringUtils.isNotBlank(label)) return label;
		if (!target.isValid()) return null;
		if (target.canAccess() && target.canRead()) {
			switch (target.getId().getType()) {
			// Attachments and sections get no computed label, so the caller's fallbacks apply.
			case 2:
			case 4:
				return null;
			default:
				return getItemOrEntryTranscludeOption(tokenContext, transclude).getEntryLinkText(target.getId(), tokenContext::getEntryTitle);
			}
		} else {
			// A user who cannot access or read the target sees only its id, never its title.
			return target.getId().toString();
		}
	}
	
	private static final TranscludeOption getItemOrEntryTranscludeOption(TokenContext tokenContext, TranscludeOption transclude) {
		// Titles never transclude, whatever the token or user preference says.
		if (tokenContext.isTitle()) return TranscludeOption.NoTitle;
		return transclude == null ? tokenContext.getContext().getUser().getUserPreferences(tokenContext.getContext()).getTranscludePreference() : transclude;
	}
	
	public static final TranscludeOption getTranscludeOption(ReferenceToken refToken, TokenContext tokenContext) {
		Scope scope = tokenContext.getContext().getCurrentScope();
		if (scope != null) {
			// A transclude option set on the current scope overrides the token's own option.
			TranscludeOption fromScope = scope.getVariable("current.TranscludeOption", TranscludeOption.class);
			if (fromScope != null) return fromScope;
		}
		return refToken.getTranscludeOption();
	}
	
	public static final TractionSecurityManager_ security(TokenContext tokenContext) {
		return ((Context_)tokenContext.getContext()).security();
	}
	
	public static final LinkOptions getDefaultLinkOptions(Scope scope, Supplier<String> supplier, Function<String, String> function) {
		return new DefaultLinkOptions(scope, supplier, function);
	}
	
	/**
	 * Get the URL for a link, or null if the requesting user can't
	 * access the target.
	 */
	private static final String getUrl(TokenContext tokenContext, LinkOptions options, Target target, String rsText) {
		// With no target, the link can still point at the raw selector expression; with a target
		// the user cannot reach, it gets no URL.
		if (!target.isPresent()) {
			if (rsText != null) {
				return getRsUrl(tokenContext, rsText);
			} else {
				return null;
			}
		} else if (!target.isValid() || !target.canAccess() || !target.canRead()) {
			return null;
		}
		TractionId id = target.getId();
		switch (id.getType()) {
		case 2:
			return getAttachmentUrl(tokenContext, options, id);
		case 4:
			return getSectionUrl(tokenContext, options, id, rsText);
		default:
			return options.getCurrentUrlGenerator().target(id);
		}
	}
	
	private static final String getAttachmentUrl(TokenContext tokenContext, LinkOptions options, TractionId readableTargetId) {
		if (options.useDirectUrlForAttachments()) {
			try {
				return tokenContext.getContext().getJournal().getAttachment(readableTargetId, options.getCurrentJournalRequest()).getDirectURL(options.getCurrentUrlGenerator());
			} catch (AuthenticationException e) {
				Debug.logInfo(Debug.render, e, "Requesting user can't read attachment " + readableTargetId);
				return null;
			} catch (Exception e) {
				// Any other failure is logged and falls through to the ordinary target URL.
				Debug.logError(e, "Unexpected error attempting to retrieve the attachment " + readableTargetId);
			}
		}
		return options.getCurrentUrlGenerator().target(readableTargetId);
	}
	
	private static final String getRsUrl(TokenContext tokenContext, String rsText) {
		Context context = tokenContext.getContext();
		// Generate a relative URL to the entry that contains this token instead
		// of to the "base" entry (i.e. the optional one in the servlet request).
		CTractionUrl origUrl = context.getUrl();
		// The context URL is swapped temporarily and restored in finally, so later rendering still
		// sees the original URL even if resolution throws.
		TractionUrl url = origUrl.copy();
		url.setEntry(tokenContext.getEntry().getTractionId());
		context.setUrl(url);
		try {
			return RsHandler.getUrlFromRapidSelectorExpr((Context_)context, rsText);
		} finally {
			context.setUrl(origUrl);
		}
	}
	
	private static final String getSectionUrl(TokenContext tokenContext, LinkOptions options, TractionId targetSectionId, String rstext) {
		if (SimpleProperties.loadBoolean(tokenContext.getContext().getViewAssembly().getSkin().getConfiguration(), "supports_sections_in_views", false)) {
			Section targetSection = getSection(targetSectionId, tokenContext.getContext());
			// If the section cannot be found, the link falls back to the raw selector expression.
			if (targetSection == null) {
				return options.getCurrentUrlGenerator().rapidSelector(rstext);
			} else {
				return options.getCurrentUrlGenerator().section(targetSectionId.removeItem(), targetSection);
			}
		} else {
			return options.getCurrentUrlGenerator().section(targetSectionId);
		}
	}
	
	private static final Section getSection(TractionId sectionId, Context context) {
		try {
			String sectionTitleNumberOrId = sectionId.getSectionId();
			List<? extends Section> entrySections = context.getJournal().getEntry(sectionId.removeItem(), context.getDefaultJournalRequest()).getSections();
			for (Section entrySection : entrySections) {
				// A section matches by id or by title first; a number is tried only after that.
				if (StringUtils.equalsAny(sectionTitleNumberOrId, entrySection.getId(), entrySection.getTitle())) return entrySection;
			}
			// A number is a 1-based position, so "2" selects the second section; 0, negatives,
			// non-numbers and out-of-range values give null.
			int number = NativeTypeConversion.stringToInt(sectionTitleNumberOrId, -1);
			if (number > 0 && number <= entrySections.size()) {
				return entrySections.get(number-1);
			}
			return null;
		} catch (AuthenticationException e) {
			Debug.logWarning(Debug.render, e, "Requesting user can't looking up sections for entry " + sectionId);
			return null;
		} catch (Exception e) {
			Debug.logError(e, "Unexpected exception looking up entry for section " + sectionId);
			return null;
		}
	}


	/**
	 * The main constructor: invoke this constructor if you know what you're
	 * doing, and why you'd want an "invalid" link that still might have a
	 * target: e.g., because the requesting user lacks permission.
	 */
	public LinkData(final boolean valid,
	                final String  url,
	                final String  label,
	                final boolean isTitle,
	                final String  targetFrameName,
	                final Target target,
	                final String className) {
		this.valid           = valid;
		this.url             = url;
		this.label           = label;
		this.isTitle         = isTitle;
		this.targetFrameName = targetFrameName;
		this.target = target;
		this.className = className;
	}

	// Accessors:

	/** True if it makes sense to render this instance as an HTML link. */
	public final boolean isValid() { return this.valid; }

	/** The address, i.e., href, for this link. */
	public final String getUrl() { return this.url; }

	/** The anchor body text to display between the start and end anchor element tags. */
	public String getLabel() { return this.label; }

	/** Whether this link is formatted in the context of an HTML title. */
	public boolean isTitle() { return this.isTitle; }

	/** The target frame name for this link, or {@code null}. */
	public String getTargetFrameName() { return this.targetFrameName; }
	
	/**
	 * This will return {@code true} if the link has a target but no URL.
	 */
	public boolean highlightNoLink() {
		// A target that exists but has no URL, because of permissions or link settings, is flagged
		// for highlighting.
		if (this.url == null && this.target.isPresent()) return true;
		return false;
	}
	
	public Target getTarget() {return target;}
	
	public final void modifyScope(Scope scope) {
		SimpleProperties.saveBoolean(scope, "validLink", this.valid);
		SimpleProperties.saveString(scope, "url", this.url);
		SimpleProperties.saveString(scope, "label", this.label);
		SimpleProperties.saveBoolean(scope, "isTitle", this.isTitle);
		SimpleProperties.saveString(scope, "target", this.targetFrameName);
		SimpleProperties.saveBoolean(scope, "highlightNoLink", highlightNoLink());
		// The id and permalink are exposed only when the user can read the target, so a template
		// cannot see ids the user cannot read.
		if (target.canRead()) {
			SimpleProperties.saveString(scope, "referenceId", target.getId().toString());
			SimpleProperties.saveString(scope, "referencePermalink", target.getPermalink(scope.getCurrentUrlGenerator()));
		} else {
			SimpleProperties.saveString(scope, "referenceId", null);
		}
		SimpleProperties.saveString(scope, "attachmentRs", getAttachmentRs());
		SimpleProperties.saveString(scope, "classname", this.className);
	}
	
	private final String getAttachmentRs() {
		if (target.isPresent() && target.canRead()) {
			TractionId id = target.getId();
			// Only attachment targets give an attachmentRs value.
			if (id.getType() == 2) return id.toString();
		}
		return null;
	}
	
}
