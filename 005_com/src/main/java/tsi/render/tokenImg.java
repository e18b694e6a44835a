/*
 * Holds an image reference that is either a direct source URL or, when attachmentEntryFqid is not
 * -1, a numbered attachment of an entry. The static helpers getAttachmentId and getURL turn that
 * pair into an attachment ID and then a link, and fall back to the stored source URL when that
 * fails; tokenMedia reuses both helpers for its own attachments. The instance getters expose the
 * stored fields as named properties. printRapidSelectorFormat writes the token back in "/image"
 * form. Attachment IDs are never cached, so each getAttachment, getURL or
 * getProperty("attachment") call looks the ID up again.
 */
package tsi.render;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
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

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import tsi.admin.ServerAdmin;
import tsi.admin.TsiDbAdminFactory;
import tsi.atom.TsiDbTractionId;
import tsi.sdk.token.EmbeddedObjectTokenUtil;

public final class tokenImg extends RenderableItemToken implements ImageToken
{
    private final String altText;
    private final String sourceUrl;
    private final int widthPx;
    private final int heightPx;
    private final int borderPx;
    private final String urlstr;
    private final long attachmentEntryFqid;
    private final int attachmentNumber;
    private final TsiDbTractionId currentEntryId;
    private final Map<String, String> properties;

    /**
     * Uses the URL generator of the token context's Context when there is one. Otherwise the token
     * context is cast to TsiDbItemRenderer and its renderer context's generator is used, so any
     * other kind of TokenContext with no Context fails with a ClassCastException.
     */
    private static final TractionUrlGenerator urlgen(TokenContext tokenContext)
    {
        final Context context = tokenContext.getContext();
        if (context != null) {
            return context.getUrl().getUrlGenerator();
        }
        return ((TsiDbItemRenderer)tokenContext).context.getUrlgen();
    }
    private static final FileRepository attachmentStore()
    {
        return ServerAdmin.getJournalInfo().getFileRepository();
    }
    /** Retrieve the URL of the given attachment from the journal of the given context,  or null if the
     * attachment cannot be retrieved. */
    public static final String getDirectAttachmentUrl(Context context, TractionId attachmentId,
      TractionUrlGenerator urlgen)
    {
        // Authentication failures are logged at info level, and load or runtime failures are
        // logged as warnings. Both return null so that getURL can fall back to the source URL.
        try {
            return context.getJournal().getAttachment(attachmentId, context.createCleanJournalRequest()).getURL(urlgen);
        } catch (AuthenticationException e) {
            Debug.logInfo(Debug.render, e, "Failed to retrieve attachment " + attachmentId);
            return null;
        } catch (DocumentLoadFailedException | RuntimeException e) {
            Debug.logWarning(Debug.render, e, "Failed to retrieve attachment " + attachmentId);
            return null;
        }
    }

    /** Given an attachment ID and a rendering context and a direct source URL (which may be null), return the URL of
     * the attachment,  or the source URL if there is no token context or the attachment's URL cannot be retrieved.
     * @param tokenContext The context in which a link URL for the attachment is being generated.
     * @param attachmentId The attachment ID,  or null if the URL is to be generated for a direct (non-attachment) URL,
     *                     in which case the fully qualified source URL is returned.
     * @param sourceUrl The source URL before evaluation. */
    public static final String getURL(TokenContext tokenContext, TsiDbTractionId attachmentId, String sourceUrl)
    {
        if (tokenContext == null) {
            Debug.logWarning(Debug.render, new NullPointerException("No TokenContext"),
              "Can't determine preview source URL for an attachment");
            return sourceUrl;
        }
        // The generator is needed on both paths: to qualify a plain URL and to build an attachment
        // URL.
        final TractionUrlGenerator urlgen = urlgen(tokenContext);
        // With no attachment the source URL is fully qualified, whereas both failure paths return
        // sourceUrl unchanged.
        if (attachmentId == null) {
            return urlgen.fullyQualify(sourceUrl);
        }
        final String forAttachment = getDirectAttachmentUrl(tokenContext.getContext(), attachmentId,
          urlgen);
        // If the attachment URL cannot be retrieved, the raw source URL is returned as it was
        // passed in.
        if (forAttachment == null) {
            return sourceUrl;
        }
        return forAttachment;
    }

    /** Return the ID of the given attachment of the given entry,  or null if the entry FQID is -1.  A preview
     * of the current entry is asked for its attachment directly. */
    public static final TsiDbTractionId getAttachmentId(final long attachmentEntryFqid, final int attachmentNumber,
      final TsiDbTractionId currentEntryId)
    {
        // -1 means "no attachment". tokenMedia stores it for a null attachment, and
        // getSpecifiedURL and getPropertyNames test for it here. For any other value
        // currentEntryId must be non-null.
        if (attachmentEntryFqid == -1L) {
            return null;
        }
        final TsiDbTractionId ret;
        // If the current entry is a preview with the same FQID, the entry ID itself is asked for
        // the attachment. Every other case, including a non-preview current entry with a matching
        // FQID, goes through the current journal's atom index.
        if (currentEntryId.isPreview() && (currentEntryId.getFqid() == attachmentEntryFqid)) {
            ret = (TsiDbTractionId) currentEntryId.getAttachmentId(attachmentNumber);
        } else {
            final TsiDbTractionId ref = TsiDbAdminFactory.getCurrentTsiDbJournalInfo().atoms().
              getAttachmentId(attachmentEntryFqid, attachmentNumber);
            ret = ref;
        }
        return ret;
    }

    public tokenImg(final String altText, final String sourceUrl, final int widthPx, final int heightPx,
      final int borderPx, final String urlstr, final long attachmentEntryFqid, final int attachmentNumber,
      final Map<String,String> properties, final TsiDbTractionId currentEntryId)
    {
        this.altText = altText;
        this.sourceUrl = sourceUrl;
        this.widthPx = widthPx;
        this.heightPx = heightPx;
        this.borderPx = borderPx;
        this.urlstr = urlstr;
        this.attachmentEntryFqid = attachmentEntryFqid;
        this.attachmentNumber = attachmentNumber;
        // properties is passed through immutableCopy before it is stored, so later changes the
        // caller makes to its map are not meant to reach this token.
        this.properties = immutableCopy(properties);
        this.currentEntryId = currentEntryId;
    }
    @Override
    public String getName() {
        return "image";
    }
    @Override
    public boolean printRapidSelectorFormat(TokenContext tokenContext, Appendable out)
    {
        // The output is wrapped in the context's output text format before writing. IO errors are
        // left to IOUtil.runIOOperationSafe, and the method returns true in every case.
        IOUtil.runIOOperationSafe(() -> printRapidSelectorFormat(tokenContext.applyOutputTextFormat(out)));
        return true;
    }
    @Override
    public String getProperty(String name)
    {
        if (name == null) {
            return null;
        }
        // The named cases take precedence over same-named entries in properties, so a custom
        // "width" property can never be read back. Objects.toString with a null default makes a
        // missing attachment return null rather than the string "null".
        switch (name) {
        default:      return properties.get(name);
        case "alt":    return getAlt();
        case "width":  return String.valueOf(getWidth());
        case "height": return String.valueOf(getHeight());
        case "border": return String.valueOf(getBorder());
        case "attachment": return Objects.toString(getAttachment(), null);
        case "url":    return getSpecifiedURL();
        }
    }
    @Override
    public String[] getPropertyNames()
    {
        // LinkedHashSet keeps insertion order and drops duplicates. For example, custom keys title
        // and width, non-null alt text and only a source URL give title, width, alt, height,
        // border, url.
        final Set<String> ret = new LinkedHashSet<>(properties.keySet());
        if (altText != null) {
            ret.add("alt");
        }
        Collections.addAll(ret, "width", "height", "border");
        // "url" is listed only in the case where getSpecifiedURL returns non-null, which is no
        // attachment and a non-null sourceUrl.
        if ((attachmentEntryFqid == -1L) && (sourceUrl != null)) {
            ret.add("url");
        }
        if (attachmentEntryFqid != -1L) {
            ret.add("attachment");
        }
        return ret.toArray(new String[ret.size()]);
    }
    @Override
    public String getAlt()
    {
        return altText;
    }
    @Override
    public TractionId getAttachment()
    {
        return attachmentId();
    }
    @Override
    public String getSpecifiedURL()
    {
        // When an attachment is set, the specified URL is null even if sourceUrl holds a value.
        if (attachmentEntryFqid == -1L) {
            return sourceUrl;
        }
        return null;
    }
    private final TsiDbTractionId attachmentId()
    {
        return getAttachmentId(attachmentEntryFqid, attachmentNumber, currentEntryId);
    }
    @Override
    public ImageToken.ImageTarget getTarget(TokenContext tokenContext)
    {
        return EmbeddedObjectTokenUtil.getImageTarget(tokenContext, this);
    }
    @Override
    public String getURL(TokenContext tokenContext)
    {
        return getURL(tokenContext, attachmentId(), sourceUrl);
    }
    /** Links to the image itself,  or to the single-entry URL of the item where the image should not link to itself. */
    @Override
    public String getLinkURL(TokenContext tokenContext)
    {
        // The token context must be a TsiDbItemRenderer, because both branches need the renderer's
        // context or message.
        final TsiDbItemRenderer rend = (TsiDbItemRenderer)tokenContext;
        if (isImageLinkToSelf(rend)) {
            return getURL(tokenContext);
        }
        // When an image does not link to itself, it links to the single-entry URL of the
        // renderer's current message.
        return rend.msg.getSingleEntryURL(rend.context.getUrlgen());
    }
    /** Images link to themselves except on dashboard, np and home pages. */
    private boolean isImageLinkToSelf(final TsiDbItemRenderer rend)
    {
        final String type = rend.context.getUrlspec().getType();
        // Only these three URL spec types turn self-linking off. Any other type, including null,
        // links to the image.
        return (!"dashboard".equals(type)) && (!"np".equals(type)) && (!"home".equals(type));
    }
    @Override
    public String getLabel()
    {
        return null;
    }
    @Override
    public final Dimensions<Integer> getDimensions()
    {
        // Both width and height must be positive. For example, 200x0 returns the invalid instance.
        if ((widthPx > 0) && (heightPx > 0)) {
            return Dimensions.getInstanceInPixels(Integer.valueOf(widthPx),
              Integer.valueOf(heightPx));
        } else {
            return Dimensions.getInvalidInstanceInPixels();
        }
    }
    @Override
    public final int getBorder()
    {
        return borderPx;
    }
    @Override
    public int getApproximateByteSize()
    {
        // The estimate is a fixed 44 plus the estimated sizes of the three strings and the
        // property map. currentEntryId is not counted.
        int ret = 44;
        ret += JavaUtil.getApproximateInternalByteSize(altText);
        ret += JavaUtil.getApproximateInternalByteSize(sourceUrl);
        ret += JavaUtil.getApproximateInternalByteSize(urlstr);
        ret += JavaUtil.getApproximateInternalByteSize(properties);
        return ret;
    }

    @Override
    protected final Token asToken(final TsiDbItemRenderer rend)
    {
        return this;
    }
    @Override
    protected final TokenRenderer getTokenRenderer(final TsiDbItemRenderer rend)
    {
        return rend.getTokenRendererSet().getImageRenderer();
    }
    private final void printRapidSelectorFormat(final Appendable formattedOut)
      throws IOException
    {
        formattedOut.append("/image ");
        // urlstr takes precedence and sourceUrl is used only when urlstr is null. If both are
        // null, Appendable writes "null".
        String urlstrToUse = urlstr;
        if (urlstr == null) {
            urlstrToUse = sourceUrl;
        }
        formattedOut.append(urlstrToUse);
        // Alt text is written only when it is non-empty. It is wrapped in single quotes and
        // escaped by printLinkTokenLinkTextAttributeValue.
        if (altText != null && !altText.isEmpty()) {
            formattedOut.append(" '");
            TokenRenderer.printLinkTokenLinkTextAttributeValue(formattedOut, altText);
            formattedOut.append('\'');
        }
        // The size triple is written only when widthPx is nonzero, as width x height x border. For
        // example, 320, 240 and 1 give " 320x240x1", while width 0 with height 240 writes no size.
        if (widthPx != 0) {
            formattedOut.append(' ');
            formattedOut.append(String.valueOf(this.widthPx));
            formattedOut.append('x');
            formattedOut.append(String.valueOf(this.heightPx));
            formattedOut.append('x');
            formattedOut.append(String.valueOf(this.borderPx));
        }
        // Custom properties are written last, after the URL, alt text and size.
        TokenRenderer.printTokenAttributesForRapidSelectorFormat(formattedOut, properties);
    }
}
