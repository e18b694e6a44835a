/*
 * Media token that, like tokenImg, refers to its content either by URL or by an entry attachment,
 * and can also refer to an optional preview in the same two ways. The constructor flattens each
 * attachment ID into an FQID and an ID number, with -1 marking absence. getAttachment and
 * getPreviewAttachment turn these back into IDs through tokenImg.getAttachmentId on every call.
 * URL resolution goes through tokenImg.getURL, so qualification and fallbacks behave as they do
 * for images. Unknown properties and the base byte estimate come from tokenConfigured.
 */
package tsi.render;

import com.bralatix.sdk.token.MediaToken;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.JavaUtil;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import tsi.atom.TsiDbTractionId;
import tsi.sdk.token.EmbeddedObjectTokenUtil;

public class tokenMedia
  extends tokenConfigured
  implements MediaToken
{
    private final long attachFqid;
    private final int attachId;
    private final String url;
    private final long previewAttachFqid;
    private final int previewAttachId;
    private final String previewUrl;
    private final int width;
    private final int height;
    private final TsiDbTractionId currentEntryId;

    public tokenMedia(String rstext, String tokenName, Map<String, String> properties,
      final TsiDbTractionId attach, final String url,
      final TsiDbTractionId previewAttach, final String previewUrl,
      final int width, final int height, final TsiDbTractionId currentEntryId)
    {
        super(rstext, tokenName, properties);
        // A null attachment becomes FQID -1, which tokenImg.getAttachmentId treats as no
        // attachment. The stored ID is later passed to it as the attachment number.
        if (attach == null) {
            this.attachFqid = -1L;
            this.attachId = -1;
        } else {
            this.attachFqid = attach.getFqid();
            this.attachId = attach.getId();
        }
        this.url = url;
        // The preview uses the same -1 convention, independently of the main attachment.
        if (previewAttach == null) {
            this.previewAttachFqid = -1L;
            this.previewAttachId = -1;
        } else {
            this.previewAttachFqid = previewAttach.getFqid();
            this.previewAttachId = previewAttach.getId();
        }
        this.previewUrl = previewUrl;
        this.width = width;
        this.height = height;
        this.currentEntryId = currentEntryId;
    }
    @Override
    public String getProperty(String name)
    {
        if (name == null) {
            return null;
        }

        switch (name) {
        // Unknown names go to tokenConfigured. The named cases hide configured properties that
        // have the same name.
        default:       return super.getProperty(name);
        case "width":  return String.valueOf(getWidth());
        case "height": return String.valueOf(getHeight());
        case "url":    return getSpecifiedURL();
        case "attachment": return Objects.toString(getAttachment(), null);
        case "previewurl": return getSpecifiedPreviewURL();
        case "previewattachment": return Objects.toString(getPreviewAttachment(), null);
        }
    }
    @Override
    public String[] getPropertyNames()
    {
        final Set<String> ret = new LinkedHashSet<>();
        Collections.addAll(ret, super.getPropertyNames());
        Collections.addAll(ret, "width", "height");
        // An attachment is listed when its FQID is non-negative. url is listed whenever it is
        // non-null, so "attachment" and "url" both appear when both are set, although
        // getSpecifiedURL then returns null.
        if (attachFqid >= 0L) {
            ret.add("attachment");
        }
        if (url != null) {
            ret.add("url");
        }
        if (previewAttachFqid >= 0L) {
            ret.add("previewattachment");
        }
        if (previewUrl != null) {
            ret.add("previewurl");
        }
        return ret.toArray(new String[ret.size()]);
    }
    @Override
    public String getURL(TokenContext tokenContext)
    {
        return tokenImg.getURL(tokenContext, getAttachment(), url);
    }
    @Override
    public TsiDbTractionId getAttachment()
    {
        return tokenImg.getAttachmentId(attachFqid, attachId, currentEntryId);
    }
    @Override
    public String getSpecifiedURL()
    {
        // When an attachment is present, the specified URL is null even if url is set.
        if (attachFqid >= 0L) {
            return null;
        } else {
            return url;
        }
    }
    @Override
    public TsiDbTractionId getPreviewAttachment()
    {
        return tokenImg.getAttachmentId(previewAttachFqid, previewAttachId, currentEntryId);
    }
    @Override
    public String getSpecifiedPreviewURL()
    {
        // Same rule for the preview: a preview attachment hides previewUrl from
        // getSpecifiedPreviewURL.
        if (previewAttachFqid >= 0L) {
            return null;
        } else {
            return previewUrl;
        }
    }
    @Override
    public String getPreviewURL(TokenContext tokenContext)
    {
        return tokenImg.getURL(tokenContext, getPreviewAttachment(), previewUrl);
    }
    @Override
    public MediaTarget getTarget(TokenContext tokenContext)
    {
        return EmbeddedObjectTokenUtil.getMediaTarget(tokenContext, this);
    }
    @Override
    public boolean hasPreview()
    {
        // A preview exists if the preview attachment resolves or previewUrl is set. Each call
        // repeats the attachment lookup.
        return (getPreviewAttachment() != null) || (previewUrl != null);
    }
    @Override
    public final Dimensions<Integer> getDimensions()
    {
        // Unlike tokenImg, there is no positivity check, so zero or negative sizes are passed
        // straight through.
        final Dimensions<Integer> ret = Dimensions.getInstanceInPixels(Integer.valueOf(width),
          Integer.valueOf(height));
        return ret;
    }
    @Override
    public MediaTarget getPreviewTarget(TokenContext tokenContext)
    {
        return EmbeddedObjectTokenUtil.getMediaPreviewTarget(tokenContext, this);
    }
    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder().append("tokenMedia[").append(getName()).append(": ");
        sb.append("src=");
        // The source shown is url when it is set, otherwise the resolved attachment, otherwise
        // "(NOTHING!)". For example, url a.mp4 with no preview at 640x360 gives
        // "tokenMedia[<name>: src=a.mp4 640x360]".
        if (url != null) {
            sb.append(url);
        } else {
            final TsiDbTractionId attach = getAttachment();
            if (attach != null) {
                sb.append(attach);
            } else {
                sb.append("(NOTHING!)");
            }
        }
        if (previewUrl != null) {
            sb.append(" preview=").append(previewUrl);
        } else {
            final TsiDbTractionId previewAttach = getPreviewAttachment();
            if (previewAttach != null) {
                sb.append(" preview=").append(previewAttach);
            }
        }
        sb.append(' ').append(width).append('x').append(height).append(']');
        return sb.toString();
    }
    @Override
    public int getApproximateByteSize()
    {
        // Adds a fixed 40 and the sizes of the two URL strings to the configured token's estimate.
        int ret = super.getApproximateByteSize();
        ret += 40;
        ret += JavaUtil.getApproximateInternalByteSize(url);
        ret += JavaUtil.getApproximateInternalByteSize(previewUrl);
        return ret;
    }
}
