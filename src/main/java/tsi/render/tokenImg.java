/*
 * Image token that shows either an attachment or a plain source URL. An attachment entry fqid of
 * -1 means no attachment, and that sentinel decides which of the two the property, URL and icon
 * methods report. Attachment ids are resolved lazily from the fqid and number, using the current
 * entry's preview id when it matches and otherwise an atom lookup. URLs come from the journal's
 * attachment URL, falling back to the given source URL. The token renders through the image
 * renderer and writes itself back as "/image" rapid-selector text.
 */
package tsi.render;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.file.FileRepository;
import com.bralatix.sdk.token.ImageToken;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JavaUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.EmbeddedImageIcon;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import tsi.admin.ServerAdmin;
import tsi.admin.TsiDbAdminFactory;
import tsi.atom.TsiDbTractionId;
import tsi.sdk.Entry_;
import tsi.sdk.token.EmbeddedObjectTokenUtil;

public final class tokenImg
extends RenderableItemToken
implements ImageToken
{
	private final String altText;
	private final String sourceUrl;
	private final int widthPx;
	private final int heightPx;
	private final int borderPx;
	/**
	 * Text written after "/image" when re-serialising, used in place of sourceUrl whenever it is
	 * non-null.
	 */
	private final String urlstr;
	/**
	 * -1 when the image is not an attachment.
	 */
	private final long attachmentEntryFqid;
	private final int attachmentNumber;
	private final TsiDbTractionId currentEntryId;
	/**
	 * Immutable copy of the extra attributes, never null.
	 */
	private final Map<String,String> properties;

	/**
	 * Uses the context's URL generator. Without a context, the token context must be a
	 * TsiDbItemRenderer, because it is cast to one to reach its generator.
	 */
	private static final TractionUrlGenerator urlgen(TokenContext tokenContext)
	{
		Context context = tokenContext.getContext();
		if (context != null) {
			return context.getUrl().getUrlGenerator();
		}
		/* Without a context, fall back to the renderer's URL generator. */
		return ((TsiDbItemRenderer)tokenContext).context.getUrlgen();
	}

	private static final FileRepository attachmentStore()
	{
		return ServerAdmin.getJournalInfo().getFileRepository();
	}

	/**
	 * Both failure paths return null, so callers fall back to a plain URL. An authentication
	 * failure is logged at info level, and a load failure or runtime error at warning level.
	 */
	public static final String getDirectAttachmentUrl(Context context,
		TractionId attachmentId, TractionUrlGenerator urlgen)
	{
		try {
			return context.getJournal().getAttachment(attachmentId,
				context.createCleanJournalRequest()).getURL(urlgen);
		} catch (AuthenticationException ex) {
			Debug.logInfo(Debug.render, ex, "Failed to retrieve attachment "
				+ attachmentId);
		} catch (DocumentLoadFailedException | RuntimeException ex) {
			Debug.logWarning(Debug.render, ex, "Failed to retrieve attachment "
				+ attachmentId);
		}
		return null;
	}

	/**
	 * Resolves in order: with no token context it logs and returns url as given; with no
	 * attachment it fully qualifies url; otherwise it uses the attachment's direct URL, or the
	 * unqualified url when that lookup returns null.
	 */
	public static final String getURL(TokenContext tokenContext,
		TsiDbTractionId attachmentId, String url)
	{
		if (tokenContext == null) {
			Debug.logWarning(Debug.render, new NullPointerException("No TokenContext"),
				"Can't determine preview source URL for an attachment");
			return url;
		}
		TractionUrlGenerator urlgen = urlgen(tokenContext);
		if (attachmentId == null) {
			return urlgen.fullyQualify(url);
		}
		String forAttachment = getDirectAttachmentUrl(tokenContext.getContext(),
			attachmentId, urlgen);
		if (forAttachment == null) {
			return url;
		}
		return forAttachment;
	}

	/**
	 * When attachmentEntryFqid is not -1, currentEntryId must be non-null because it is
	 * dereferenced.
	 */
	public static final TsiDbTractionId getAttachmentId(long attachmentEntryFqid,
		int attachmentNumber, TsiDbTractionId currentEntryId)
	{
		if (attachmentEntryFqid == -1) {
			return null;
		}
		/* Extra atom lookup avoidance step.  If we have a parent preview
		   already available, use that instead of doing an atom find operation.
		 */
		if (currentEntryId.isPreview()
			&& (currentEntryId.getFqid() == attachmentEntryFqid)) {
			return (TsiDbTractionId) currentEntryId.getAttachmentId(attachmentNumber);
		}
		return TsiDbAdminFactory.getCurrentTsiDbJournalInfo().atoms()
			.getAttachmentId(attachmentEntryFqid, attachmentNumber);
	}

	public tokenImg(String altText, String sourceUrl, int widthPx, int heightPx,
		int borderPx, String urlstr, long attachmentEntryFqid, int attachmentNumber,
		Map<String,String> properties, TsiDbTractionId currentEntryId)
	{
		this.altText = altText;
		this.sourceUrl = sourceUrl;
		this.widthPx = widthPx;
		this.heightPx = heightPx;
		this.borderPx = borderPx;
		this.urlstr = urlstr;
		this.attachmentEntryFqid = attachmentEntryFqid;
		this.attachmentNumber = attachmentNumber;
		this.properties = immutableCopy(properties);
		this.currentEntryId = currentEntryId;
	}

	@Override
	public final String getName() { return "image"; }

	/**
	 * IO errors are handled inside runIOOperationSafe, so this method returns true after every
	 * call.
	 */
	@Override
	public boolean printRapidSelectorFormat(TokenContext tokenContext,
		Appendable out)
	{
		IOUtil.runIOOperationSafe(
			() -> {
				printRapidSelectorFormat(tokenContext.applyOutputTextFormat(out));
			});
		return true;
	}

	@Override
	public final String getProperty(String name)
	{
		// The null case keeps a switch on a null name from throwing. Width, height and border are
		// always returned as numbers, "0" included.
		switch (name) {
			case null:
				return null;
			case "alt":
				return getAlt();
			case "width":
				return String.valueOf(getWidth());
			case "height":
				return String.valueOf(getHeight());
			case "border":
				return String.valueOf(getBorder());
			case "attachment":
				// The null default makes a missing attachment yield null instead of the string
				// "null".
				return Objects.toString(getAttachment(), null);
			case "url":
				return getSpecifiedURL();
			default:
				return properties.get(name);
		}
	}

	@Override
	public final Set<String> getPropertyNames()
	{
		// LinkedHashSet keeps the local names in insertion order, and the union lists map keys
		// first.
		Set<String> local = new LinkedHashSet<>();
		if (altText != null) {
			local.add("alt");
		}
		Collections.addAll(local, "width", "height", "border");
		// "url" and "attachment" are mutually exclusive, and neither is listed for a
		// non-attachment image with a null source URL.
		if ((attachmentEntryFqid == -1) && (sourceUrl != null)) {
			local.add("url");
		}
		if (attachmentEntryFqid != -1) {
			local.add("attachment");
		}
		return Sets.union(properties.keySet(), local);
	}

	@Override
	public final String getAlt()
	{
		return altText;
	}

	@Override
	public final TsiDbTractionId getAttachment()
	{
		return getAttachmentId(attachmentEntryFqid, attachmentNumber,
			currentEntryId);
	}

	@Override
	public final String getSpecifiedURL()
	{
		// Attachment images report no specified URL, even when sourceUrl is set.
		if (attachmentEntryFqid == -1) {
			return sourceUrl;
		}
		return null;
	}
	
	@Override
	public final ImageTarget getTarget(TokenContext tokenContext)
	{
		return EmbeddedObjectTokenUtil.getImageTarget(tokenContext, this);
	}

	@Override
	public final String getURL(TokenContext tokenContext)
	{
		return getURL(tokenContext, getAttachment(), sourceUrl);
	}

	@Override
	public final String getLinkURL(TokenContext tokenContext)
	{
		// The token context is cast to TsiDbItemRenderer. Images link to themselves except on
		// pages of type "dashboard", "np" or "home", where they link to the containing entry
		// instead.
		TsiDbItemRenderer rend = (TsiDbItemRenderer) tokenContext;
		if (isImageLinkToSelf(rend)) {
			return getURL(tokenContext);
		}
		return rend.msg.getSingleEntryURL(rend.context.getUrlgen());
	}

	@Override
	public final String getLabel()
	{
		return null;
	}

	@Override
	public final Dimensions<Integer> getDimensions()
	{
		// Both sides must be positive, so 200x0 gives the invalid instance.
		if ((widthPx > 0) && (heightPx > 0)) {
			return Dimensions.getInstanceInPixels(widthPx, heightPx);
		}
		return Dimensions.getInvalidInstanceInPixels();
	}

	@Override
	public final int getBorder()
	{
		return borderPx;
	}

	@Override
	public final Set<TsiDbTractionId> getReferencedAttachmentIds()
	{
		// Returns a set of either zero or one id, depending on whether the attachment resolves.
		TsiDbTractionId id = getAttachment();
		if (id != null) {
			return ImmutableSet.of(id);
		}
		return ImmutableSet.of();
	}

	@Override
	public final Icon getIcon(Entry_ entry)
	{
		// For attachment images the URL passed here is null, so the icon can come only from the
		// attachment.
		return EmbeddedImageIcon.tryToLoadIcon(entry, getDimensions(), getAlt(), getAttachment(),
			getSpecifiedURL());
	}

	@Override
	public final int getApproximateByteSize()
	{
		/* primitive fields: 6*4, one member of borderPx, plus 3 members on inheritance chain: 3*4, plus 8 because long, for total of 44;
		   plus references
		 */
		int ret = 44;
		ret += JavaUtil.getApproximateInternalByteSize(altText);
		ret += JavaUtil.getApproximateInternalByteSize(sourceUrl);
		ret += JavaUtil.getApproximateInternalByteSize(urlstr);
		ret += JavaUtil.getApproximateInternalByteSize(properties);
		return ret;
	}

	@Override
	protected final Token asToken(TsiDbItemRenderer rend)
	{
		// The token returns itself because it is already an ImageToken.
		return this;
	}

	@Override
	protected final TokenRenderer getTokenRenderer(TsiDbItemRenderer rend)
	{
		return rend.getTokenRendererSet().getImageRenderer();
	}
	
	private final boolean isImageLinkToSelf(TsiDbItemRenderer rend)
	{
		final String type = rend.context.getUrlspec().getType();
		return (!"dashboard".equals(type)) && (!"np".equals(type)) && (!"home".equals(type));
	}
	
	/**
	 * With urlstr null, sourceUrl "pic.png", alt "A" and a 200x100 image with border 1, this
	 * writes "/image pic.png 'A' 200x100x1", then any extra attributes.
	 */
	private final void printRapidSelectorFormat(Appendable formattedOut)
	throws IOException
	{
		formattedOut.append("/image ");
		if (urlstr == null) {
			formattedOut.append(sourceUrl);
		} else {
			formattedOut.append(urlstr);
		}
		if ((altText != null) && !altText.isEmpty()) {
			/* Alt text is always written as a single quoted string. */
			formattedOut.append(" '");
			TokenRenderer.printLinkTokenLinkTextAttributeValue(formattedOut, altText);
			formattedOut.append('\'');
		}
		// Dimensions are written only when width is non-zero, and height and border are always
		// written along with it.
		if (widthPx != 0) {
			formattedOut.append(' ');
			formattedOut.append(String.valueOf(widthPx));
			formattedOut.append('x');
			formattedOut.append(String.valueOf(heightPx));
			formattedOut.append('x');
			formattedOut.append(String.valueOf(borderPx));
		}
		TokenRenderer.printTokenAttributesForRapidSelectorFormat(formattedOut, properties);
	}
}
