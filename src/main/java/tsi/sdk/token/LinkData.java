/*
 * Builds an immutable description of a rendered link from reference tokens or plain link tokens
 * and writes it into a template scope. The description holds validity, URL, label, title flag,
 * target frame, the resolved Target and a class name. A reference token first becomes a Target,
 * which records whether an id is present, valid, and accessible and readable by the current user.
 * Label and URL are then chosen from that Target, with LinkOptions supplying the journal request,
 * URL generator, label formatting and attachment setting. Link tokens skip Target resolution and
 * use their own URL, and modifyScope is the final step that exposes the fields to templates.
 */
package tsi.sdk.token;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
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
import com.bralatix.sdk.util.TextFormat;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.SectionList;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.sdk.PreviewTracker;
import core.traction.sdk.security.PermissionsTestModerationMode;

import java.util.Objects;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import tsi.module.two.RsHandler;
import tsi.rs.RsProcessor;
import tsi.rs.RsProjectEntryID;
import tsi.sdk.Context_;
import tsi.sdk.TractionSecurityManager_;
import tsi.view.URLgen;
import tsi.view.URLspec;

public final class LinkData {

    /**
     * Per-render settings read by the factories: the journal request for show-links and the
     * default link target, the URL generator, and final formatting of label text.
     */
    public static interface LinkOptions {
	public CJournalRequest getCurrentJournalRequest();
	public TractionUrlGenerator getCurrentUrlGenerator();
	
	public String getDefaultLabel();
	public boolean useDirectUrlForAttachments();
	
	default boolean highlightNoLinkLabel() {
	    return false;
	}
	
	public String getRenderedLabel(final String label);
    }
    
    /**
     * Reads the request and URL generator from the Scope on each call, takes the default label
     * lazily from the Supplier, and formats labels with the given TextFormat.
     */
    public static class DefaultLinkOptions
	implements
	    LinkOptions
    {
	protected final Scope scope;
	private final Supplier<String> defaultLabel;
	private final TextFormat text2target;
	
	public DefaultLinkOptions(final Scope scope, final Supplier<String> defaultLabel, final TextFormat text2target) {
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
	    // Decided by the user agent's "attachment_links_use_direct_url" property, and false when
	    // the property is absent.
	    return SimpleProperties.loadBoolean(this.scope.getContext().getUserAgent(), USE_DIRECT_URL_FOR_ATTACHMENTS_PROPERTY, false);
	}
	
	@Override
	public String getRenderedLabel(final String label) {
	    return text2target.getFormattedOutput(label);
	}
    }
    
    private static final String USE_DIRECT_URL_FOR_ATTACHMENTS_PROPERTY = "attachment_links_use_direct_url";
    
    /**
     * Resolution and permission state of a link target. NONE is not present, while INVALID is
     * present but not valid.
     */
    public static final class Target
    {
	/**
	 * Both shared constants carry a null id and false access and read flags, so getId() may be
	 * dereferenced only after isValid() is true.
	 */
	private static final Target NONE = new Target(null, false, false, false, false);
	private static final Target INVALID = new Target(null, true, false, false, false);
	
	/**
	 * Only a valid id is checked against security; a null id gives NONE and an invalid id gives
	 * INVALID without consulting the security manager.
	 */
	public static final Target createInstance(final TractionId id, final TokenContext tokenContext) {
	    if (id == null) {
		return NONE;
	    }

	    if (id.isValid()) {
		final TractionSecurityManager_ security = security(tokenContext);
		// Project access is checked first, and when it is denied, reading is denied without a
		// further check.
		final boolean canAccess = security.checkAccessQ(id.getProject());
		
		final boolean canRead;
		if (!canAccess) {
		    canRead = false;
		}
		else if (id.isPreview()) {
		    canRead = true;
		}
		else {
		    // Read permission is tested in the PERMISSION moderation mode.
		    canRead = security.checkReadQ(id, PermissionsTestModerationMode.PERMISSION);
		}

		return new Target(id, true, true, canAccess, canRead);
	    }
	    else {
		return INVALID;
	    }
	}

	/**
	 * Unlike createInstance on refToken.getTarget(), this also resolves a target given only as
	 * rapid selector text.
	 */
	public static final Target createInstanceForViewToken(final ReferenceToken viewToken, final TokenContext tokenContext) {
	    return createInstance(getOrParseTarget(viewToken, tokenContext), tokenContext);
	}

	public static final Target getNoTargetInstance() {
	    return NONE;
	}

	public static final Target getInvalidTargetInstance() {
	    return INVALID;
	}
	
	/**
	 * @return
	 *	<ul>
	 *	    <li>the target from <code>refToken</code> if it isn't <code>null</code></li>
	 *	    <li>(if <code>refToken</code>'s rapid selector resolves to no entry and there is a containing entry): the id in the containing entry for a returned:
	 *		<ul>
	 *		    <li>item: the corresponding item id in the entry</li>
	 *		    <li>attachment: the corresponding attachment id in the entry</li>
	 *		    <li>section: the corresponding section id in the entry</li>
	 *		    <li>(everything else): the containing entry id</li>
	 *		</ul>
	 *	    </li>
	 *	    <li>(otherwise): the atom id for the id returned by the rapid selector</li>
	 *	    <li>(if the rapid selector can't be resolved): <code>null</code></li>
	 *	</ul>
	 */
	public static final TractionId getOrParseTarget(final ReferenceToken refToken, final TokenContext tokenContext) {
	    final TractionId explicitTarget = refToken.getTarget();
	    if (explicitTarget != null) {
		return explicitTarget;
	    }

	    // The token context's URL generator must be a URLgen, or the cast throws; its URL spec is
	    // the base for resolving the rapid selector.
	    final URLspec urlspec = ((URLgen) tokenContext.getUrlGenerator()).getUrlspec();
	    final RsProjectEntryID pei = RsProcessor.lookupId(refToken.getRapidSelectorFormat(tokenContext), urlspec, 33562624);
	    if (pei == null) {
		return null;
	    }

	    final TractionId containingEntry = tokenContext.getTractionId();
	    if ((pei.entry == -1) && (containingEntry != null)) {
		// the rapid selector names no entry, so resolve it within the containing entry
		final Project_ proj = (Project_) containingEntry.getProject();
		// The type code picks the id built within the containing entry: 1 makes an item id from
		// pei.id, 2 an attachment id from pei.id, and 4 a section id from pei.sectionid. Any other
		// type links to the containing entry itself.
		switch (pei.type) {
		case 1:
		    return proj.getItemId(containingEntry.getEntry(), pei.id);
		case 2: 
		    return proj.getAttachmentId(containingEntry.getEntry(), pei.id);
		case 4:
		    return proj.getSectionId(containingEntry.getEntry(), pei.sectionid);
		default:
		    return containingEntry;
		}
	    }
	    else {
		// A selector naming an entry, or one with no containing entry, is mapped through the
		// engine's atom table.
		return Engine.atoms.getId(pei);
	    }
	}

	private final TractionId id;
	private final boolean present;
	private final boolean valid;
	private final boolean canAccess;
	private final boolean canRead;
	
	private Target(
	    final TractionId id
	    , final boolean present
	    , final boolean valid
	    , final boolean canAccess
	    , final boolean canRead
	)
	{
	    this.id = id;
	    this.present = present;
	    this.valid = valid;
	    this.canAccess = canAccess;
	    this.canRead = canRead;
	}
	
	public final boolean isPresent() {
	    return this.present;
	}
	
	public final boolean isValid() {
	    return this.valid;
	}
	
	public final boolean canAccess() {
	    return this.canAccess;
	}
	
	public final boolean canRead() {
	    return this.canRead;
	}
	
	public final TractionId getId() {
	    return this.id;
	}

	/**
	 * Returns null for NONE and INVALID. The generator is set to fully qualify mode 1 and the
	 * returned generator is used. A type 0 id gets a permalink, and any other type gets a fully
	 * qualified "/rs/" URL built from its URL-encoded name.
	 */
	public final String getPermalink(TractionUrlGenerator urlgen) {
	    if (this.id == null) { return null; }
	    urlgen = urlgen.setFullyQualifyMode(1);
	    if (this.id.getType() == 0) {
		return urlgen.permalink(this.id);
	    } else {
		return urlgen.fullyQualify("/rs/" + UrlUtil.getUrlEncoding(this.id.getName()));
	    }
	}
    }
    
    /**
     * Uses only the token's explicit target; a reference given solely as rapid selector text gets
     * NONE, and getUrl then resolves the selector text instead.
     */
    public static final LinkData createInstanceForReferenceToken
	(
	    final ReferenceToken refToken
	    , final TokenContext tokenContext
	    , final LinkOptions options
	)
    {
	return createInstanceForTarget(refToken, tokenContext, options, Target.createInstance(refToken.getTarget(), tokenContext));
    }
    
    public static final LinkData createInstanceForViewToken
	(
	    final ReferenceToken viewToken
	    , final TokenContext tokenContext
	    , final LinkOptions options
	)
    {
	// same as createInstanceForReferenceToken, but this performs the additional step of parsing the view token target from the rs
	return createInstanceForTarget(viewToken, tokenContext, options, Target.createInstanceForViewToken(viewToken, tokenContext));
    }
    
    /**
     * The label comes from getLabelForTarget, then from the target as typed, then from the id of a
     * valid target, and it may stay null. The link counts as valid exactly when a URL was
     * produced.
     */
    public static final LinkData createInstanceForTarget
	(
	    final ReferenceToken refToken
	    , final TokenContext tokenContext
	    , final LinkOptions options
	    , final Target target
	)
    {
	String labelText = getLabelForTarget(refToken, tokenContext, target);
	
	if (labelText == null) {
	    // fall back to the target as typed, then to the target id
	    labelText = refToken.getTargetAsTyped();
			    
	    // Only a valid target has a non-null id, hence the isValid check before getId().
	    if ((labelText == null) && target.isValid()) {
		labelText = target.getId().toString();
	    }
	}

	// suppress the link URL for titles or when links aren't shown
	final String url;
	if (tokenContext.isTitle() || !options.getCurrentJournalRequest().getShowLinks()) {
	    url = null;
	}
	else {
	    // The rapid selector text is computed only when a URL is wanted.
	    final String rsText = refToken.getRapidSelectorFormat(tokenContext);

	    url = getUrl(tokenContext, options, target, rsText);
	}

	// A frame named on the token overrides the request's default link target.
	String targetFrameName = refToken.getTargetFrameName();
	if (targetFrameName == null) {
	    targetFrameName = options.getCurrentJournalRequest().getLinkTarget();
	}

	// Reference links get a null class name; only link tokens carry one.
	return new LinkData
	    (
		url != null
		, url
		, options.getRenderedLabel(labelText)
		, tokenContext.isTitle()
		, targetFrameName
		, target
		, null
	    );
    }
    
    /**
     * Link tokens carry their own URL, so no Target is resolved and NONE is stored, which makes
     * highlightNoLink false for these links.
     */
    public static final LinkData createInstanceForLinkToken
	(
	    final LinkToken linkToken
	    , final TokenContext tokenContext
	    , final LinkOptions options
	)
    {
	String targetFrameName = linkToken.getTargetFrameName();
	if (targetFrameName == null) {
	    targetFrameName = options.getCurrentJournalRequest().getLinkTarget();
	}

	String labelText = linkToken.getLabel();

	final String url = linkToken.getURL(options.getCurrentUrlGenerator());

	final boolean isValid;
	// A wiki link is valid when it resolves to a wiki link, even without a URL; any other link is
	// valid only with a URL.
	if (linkToken instanceof WikiLinkToken) {
	    isValid = ((WikiLinkToken) linkToken).getWikiLink() != null;
	}
	else {
	    isValid = url != null;
	}

	// Without a label the URL is shown, and if both are null the label stays null.
	labelText = Objects.toString(labelText, url);

	return new LinkData
	    (
		isValid
		, url
		, options.getRenderedLabel(labelText)
		, tokenContext.isTitle()
		, targetFrameName
		, Target.getNoTargetInstance()
		, linkToken.getClassName()
	    );
    }
    
    /**
     * A non-blank explicit label wins only when no transclude option applies; with one, the label
     * is derived from the target. An invalid target yields null so the caller can fall back, and a
     * valid but unreadable target shows only its id string instead of a title.
     */
    private static final String getLabelForTarget
	(
	    final ReferenceToken refToken
	    , final TokenContext tokenContext
	    , final Target target
	)
    {
	final String label = refToken.getLabel();

	final TranscludeOption transclude = getTranscludeOption(refToken, tokenContext);
	if (
	    (transclude == null)
	    && 
	    StringUtils.isNotBlank(label)
	) {
	    return label;
	}
	
	if (!target.isValid()) {
	    return null;
	}
	
	return
	    (
		target.canAccess()
		&& target.canRead()
	    )
	    ? 
		getLabelWithKnownValidEntryTarget(tokenContext, transclude, target.getId())
	    :
		target.getId().toString();
    }
    
    /**
     * Types 2 and 4, which getUrl sends to attachment and section URLs, get no generated label, so
     * the caller falls back to the typed text. Other types ask the transclude option for link
     * text, reading titles through tokenContext.getEntryTitle.
     */
    private static final String getLabelWithKnownValidEntryTarget(
	final TokenContext tokenContext
	, final TranscludeOption transclude
	, final TractionId target)
    {
	switch (target.getType()) {
	case 2:
	case 4:
	    return null;
	}
	
	return
	    getItemOrEntryTranscludeOption(tokenContext, transclude)
	    .getEntryLinkText
	    (
		target,
		tokenContext::getEntryTitle
	    );
    }
    
    /**
     * Inside a title, transclusion is suppressed with NoTitle. Otherwise an explicit option wins,
     * and without one the current user's transclude preference is used.
     */
    private static final TranscludeOption getItemOrEntryTranscludeOption(final TokenContext tokenContext, final TranscludeOption transclude) {
	if (tokenContext.isTitle()) {
	    return TranscludeOption.NoTitle;
	}
	
	if (transclude == null) {
	    return
		tokenContext.getContext().getUser().getUserPreferences(tokenContext.getContext())
		.getTranscludePreference()
	    ;
	}
	
	return transclude;
    }
    
    public static final TranscludeOption getTranscludeOption(final ReferenceToken refToken, final TokenContext tokenContext) {
	// a transclude option set on the current scope takes precedence over the token's own
	final Scope scope = tokenContext.getContext().getCurrentScope();
	if (scope != null) {
	    // The "current.TranscludeOption" variable is read only when the context has a current
	    // scope.
	    final TranscludeOption fromScope = scope.getVariable("current.TranscludeOption", TranscludeOption.class);
	    if (fromScope != null) {
		return fromScope;
	    }
	}
	
	return refToken.getTranscludeOption();
    }
    
    /**
     * The token context's Context must be a Context_, or the cast throws.
     */
    public static final TractionSecurityManager_ security(final TokenContext tokenContext) {
	return (((Context_) tokenContext.getContext()).security());
    }
    
    public static final LinkOptions getDefaultLinkOptions
	(
	    final Scope scope
	    , final Supplier<String> defaultLabel
	    , final TextFormat text2target
	)
    {
	return new DefaultLinkOptions(scope, defaultLabel, text2target);
    }
    
    /**
     * A target that isn't present falls back to resolving the rapid selector text, or null when
     * there is none. A present target yields a URL only when it is valid, accessible and readable,
     * so a denied or broken reference renders without a link and highlightNoLink becomes true.
     */
    private static final String getUrl
	(
	    final TokenContext tokenContext
	    , final LinkOptions options
	    , final Target target
	    , final String rsText
	)
    {
	if (!target.isPresent()) {
	    return (rsText != null) ? getRsUrl(tokenContext, rsText) : null;
	}

	return
	    (target.isValid() && target.canAccess() && target.canRead())
	    ?
		getUrl(tokenContext, options, target.getId(), rsText)
	    :
		null
	;
    }
    
    private static final String getUrl
	(
	    final TokenContext tokenContext
	    , final LinkOptions options
	    , final TractionId readableTargetId
	    , final String rsText
	)
    {
	// Type 2 goes to attachment URLs, type 4 to section URLs, and any other type to the
	// generator's generic target URL.
	final int type = readableTargetId.getType();
	switch (type) {
	case 2:
	    return getAttachmentUrl(tokenContext, options, readableTargetId);
	case 4:
	    return getSectionUrl(tokenContext, options, readableTargetId, rsText);

	default:
	    return options.getCurrentUrlGenerator().target(readableTargetId);
	}
    }

    /**
     * A preview attachment must be retrievable from the preview tracker, or there is no URL. With
     * direct URLs enabled, the attachment's direct URL is returned. An authentication failure
     * there gives null, while any other failure is logged and falls through to the generic target
     * URL.
     */
    private static final String getAttachmentUrl
	(
	    final TokenContext tokenContext
	    , final LinkOptions options
	    , final TractionId readableTargetId
	)
    {
	if (readableTargetId.isPreview()) {
	    try {
		// the preview attachment must be retrievable, otherwise there is no link
		PreviewTracker.getAttachment(tokenContext.getContext(), readableTargetId);
	    }
	    catch (final Exception e) {
		Debug.logError(e, "Unexpected error attempting to retrieve the preview attachment " + readableTargetId);
		return null;
	    }
	}

	if (options.useDirectUrlForAttachments()) {
	    try {
		return tokenContext.getContext().getJournal().getAttachment(readableTargetId, options.getCurrentJournalRequest())
		    .getDirectURL(options.getCurrentUrlGenerator());
	    }
	    catch (final AuthenticationException e) {
		Debug.logInfo(Debug.render, e, "Requesting user can't read attachment " + readableTargetId);
		return null;
	    }
	    catch (final Exception e) {
		Debug.logError(e, "Unexpected error attempting to retrieve the attachment " + readableTargetId);
	    }
	}

	return options.getCurrentUrlGenerator().target(readableTargetId);
    }

    private static final String getRsUrl(final TokenContext tokenContext, final String rsText) {
	final Context context = tokenContext.getContext();

	final CTractionUrl origUrl = context.getUrl();
	final TractionUrl url = origUrl.copy();
	
	// resolve the rs relative to the entry being rendered; the original url is restored afterwards
	url.setEntry(tokenContext.getEntry().getTractionId());

	context.setUrl(url);
	
	// Restoring in finally keeps the context's URL unchanged even when resolution throws.
	try {
	    return RsHandler.getUrlFromRapidSelectorExpr((Context_) context, rsText);
	}
	finally {
	    context.setUrl(origUrl);
	}
    }
    
    /**
     * A preview section is looked up through the preview tracker's entry, and a missing entry or
     * section gives null. Otherwise the skin's "supports_sections_in_views" setting, default
     * false, chooses the route. With it, a section found by getSection builds a URL from the entry
     * id and Section, and an unfound one falls back to the rapid selector URL. Without it, the
     * section id alone goes to the generator.
     */
    private static final String getSectionUrl
	(
	    final TokenContext tokenContext
	    , final LinkOptions options
	    , final TractionId targetSectionId
	    , final String rstext
	)
    {
	if (targetSectionId.isPreview()) {
	    final Entry entry = PreviewTracker.getEntry(tokenContext.getContext(), targetSectionId.removeItem());
	    if (entry == null) {
		return null;
	    }

	    final Section section = entry.getSection(targetSectionId);
	    if (section == null) {
		return null;
	    }
	    return section.getUrl(options.getCurrentUrlGenerator());
	}

	final boolean sectionsSupported = 
	    SimpleProperties.loadBoolean(
                tokenContext.getContext().getViewAssembly().getSkin().getConfiguration()
		, "supports_sections_in_views"
		, false
	    );
	if (sectionsSupported) {

	    final Section targetSection = getSection(targetSectionId, tokenContext.getContext());
	    if (targetSection == null) {
		return options.getCurrentUrlGenerator().rapidSelector(rstext);
	    }

	    return options.getCurrentUrlGenerator().section(targetSectionId.removeItem(), targetSection);
	}
	else {
	    return options.getCurrentUrlGenerator().section(targetSectionId);
	}
    }
    
    private static final Section getSection(final TractionId sectionId, final Context context) {
	// TractionIds from sections may either have a section id that is a name or a number.
	// If it has a name and we find the case sensitive match, great; we are done.
	// If it does not have a match, or it is a number, try to find a section with a number
	// that matches that position, and return that.
	// Otherwise, we return null and the caller does the appropriate thing (typically call a URL generator)

	try {
	    final String sectionTitleNumberOrId = sectionId.getSectionId();
	    final SectionList entrySections = context.getJournal().getEntry(sectionId.removeItem(), context.getDefaultJournalRequest()).getSections();

	    // ids and titles are matched case sensitively
	    for (final Section entrySection : entrySections) {
		if (Strings.CS.equalsAny(sectionTitleNumberOrId, entrySection.getId(), entrySection.getTitle())) {
		    return entrySection;
		}
	    }

	    // With no id or title match, the spec is read as a 1-based position. An exception from get
	    // on an out-of-range index is caught below and gives null.
	    return entrySections.get(getSectionIndex(sectionTitleNumberOrId));
	}
	catch (final AuthenticationException e) {
	    // A user who can't read the entry gets null, logged only as a warning.
	    Debug.logWarning(Debug.render, e, "Requesting user can't looking up sections for entry " + sectionId);
	}
	catch (final Exception e) {
	    Debug.logError(e, "Unexpected exception looking up entry for section " + sectionId);
	}

	return null;
    }

    /**
     * Converts a 1-based number to a 0-based index: "3" gives 2, and a non-numeric spec gives -1 -
     * 1 = -2.
     */
    private static final int getSectionIndex(final String sectionNumberSpec) {
	return NativeTypeConversion.stringToInt(sectionNumberSpec, -1) - 1;
    }

    private final boolean valid;
    private final String url;
    private final String label;
    private final boolean isTitle;
    private final String targetFrameName;
    private final Target target;
    private final String className;

    public LinkData
	(
	    final boolean valid
	    , final String url
	    , final String label
	    , final boolean isTitle
	    , final String targetFrameName
	    , final Target target
	    , final String className
	)
    {
	this.valid = valid;
	this.url = url;
	this.label = label;
	this.isTitle = isTitle;
	this.targetFrameName = targetFrameName;
	this.target = target;
	this.className = className;
    }

    public final boolean isValid() {
	return this.valid;
    }

    public final String getUrl() {
	return this.url;
    }

    public String getLabel() {
	return this.label;
    }

    public boolean isTitle() {
	return this.isTitle;
    }

    public String getTargetFrameName() {
	return this.targetFrameName;
    }

    /**
     * True when a target was present but no URL was made, for example INVALID, an unreadable
     * target, or a present target rendered in a title or with links hidden.
     */
    public boolean highlightNoLink() {
	if ((this.url == null) && this.target.isPresent()) {
	    return true;
	}
	else {
	    return false;
	}
    }

    public Target getTarget() {
	return this.target;
    }

    public final void modifyScope(final Scope scope) {

	// Add data for rendering templates.
	    
	SimpleProperties.saveBoolean(scope, "validLink", this.valid);
	SimpleProperties.saveString(scope, "url", this.url);
	SimpleProperties.saveString(scope, "label", this.label);
	SimpleProperties.saveBoolean(scope, "isTitle", this.isTitle);
	SimpleProperties.saveString(scope, "target", this.targetFrameName);
	SimpleProperties.saveBoolean(scope, "highlightNoLink", this.highlightNoLink());

	// The id and permalink are exposed only for readable targets. An unreadable one saves an
	// explicit null referenceId and writes no referencePermalink at all.
	if (target.canRead()) {
	    SimpleProperties.saveString(scope, "referenceId", target.getId().toString());
	    SimpleProperties.saveString(scope, "referencePermalink", target.getPermalink(scope.getCurrentUrlGenerator()));
	}
	else {
	    SimpleProperties.saveString(scope, "referenceId", null);
	}
	SimpleProperties.saveString(scope, "attachmentRs", getAttachmentRs());
	SimpleProperties.saveString(scope, "classname", this.className);
    }
    
    private final String getAttachmentRs() {
	// Only a present, readable target of type 2 yields its id string; every other target gives
	// null.
	if (!target.isPresent() || !target.canRead()) {
	    return null;
	}
	
	final TractionId id = target.getId();
	return (id.getType() == 2) ? id.toString() : null;
    }    
}
