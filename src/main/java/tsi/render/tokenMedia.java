/*
 * Holds a media token's main source and optional preview source, its pixel size and the entry it
 * belongs to. Each source is either an attachment id or a URL. The constructor flattens each
 * attachment id into an fqid/id pair of primitives, with -1 meaning absent. getAttachment and
 * getPreviewAttachment rebuild ids on demand through tokenImg.getAttachmentId together with
 * currentEntryId. URL resolution, targets and the icon are handed to tokenImg,
 * EmbeddedObjectTokenUtil and EmbeddedImageIcon, and property lookups add the media keys in front
 * of the inherited configured properties.
 */
package tsi.render;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.token.MediaToken;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.JavaUtil;
import com.bralatix.sdk.view.EmbeddedImageIcon;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import tsi.atom.TsiDbTractionId;
import tsi.sdk.Entry_;
import tsi.sdk.token.EmbeddedObjectTokenUtil;

public class tokenMedia extends tokenConfigured implements MediaToken
{
  /**
   * A value below zero means no attachment was given; getPropertyNames and getSpecifiedURL test
   * attachFqid >= 0 as the presence check.
   */
  private final long attachFqid;
  private final int attachId;
  private final String url;
  
  private final long previewAttachFqid;
  private final int previewAttachId;
  private final String previewUrl;
  
  private final int width;
  private final int height;
  private final TsiDbTractionId currentEntryId;
  
  public tokenMedia (String rstext, String tokenName, Map<String, String> properties, TsiDbTractionId attach, String url, TsiDbTractionId previewAttach, String previewUrl, int width, int height, TsiDbTractionId currentEntryId)
  {
    super(rstext, tokenName, properties);
    
    // A null id becomes the -1/-1 pair so the fields can stay final primitives; the preview id
    // below is handled the same way.
    if (attach == null)
    {
      this.attachFqid = -1;
      this.attachId = -1;
    }
    else
    {
      this.attachFqid = attach.getFqid();
      this.attachId = attach.getId();
    }
    this.url = url;
    
    if (previewAttach == null)
    {
      this.previewAttachFqid = -1;
      this.previewAttachId = -1;
    }
    else
    {
      this.previewAttachFqid = previewAttach.getFqid();
      this.previewAttachId = previewAttach.getId();
    }
    this.previewUrl = previewUrl;
    
    this.width = width;
    this.height = height;
    this.currentEntryId = currentEntryId;
  }

  @Override
  public String toString ()
  {
    final StringBuilder sb = new StringBuilder("tokenMedia[");
    sb.append(getName());
    sb.append(": ");
    sb.append("src=");
    // The main source prefers the URL over the attachment. For example, with no URL, no
    // attachment, name "video" and size 640x480, the result is "tokenMedia[video: src=(NOTHING!)
    // 640x480]"; the preview part is left out entirely when there is no preview.
    if (this.url != null)
    {
      sb.append(this.url);
    }
    else 
    {
      final TsiDbTractionId attach =getAttachment();
      if (attach != null)
      {
        sb.append(attach);
      }
      else
      {
        sb.append("(NOTHING!)");
      }
    }
    if (this.previewUrl != null)
    {
      sb.append(" preview=");
      sb.append(this.previewUrl);
    }
    else
    {
      final TsiDbTractionId previewAttach = this.getPreviewAttachment();
      if (previewAttach != null)
      {
        sb.append(" preview=");
        sb.append(previewAttach);
      }
    }
    sb.append(' ');
    sb.append(this.width);
    sb.append('x');
    sb.append(this.height);
    sb.append(']');
    return sb.toString();
  }
  
  @Override
  public String getProperty (final String key)
  {
    // The null case returns null for a null key instead of failing in the switch. The attachment
    // keys use Objects.toString with a null default, so a missing attachment yields null rather
    // than the text "null".
    return switch (key)
    {
    case null     -> null;
    case "width"  -> String.valueOf(getWidth());
    case "height" -> String.valueOf(getHeight());
    case "url"    -> getSpecifiedURL();
    case "attachment" -> Objects.toString(getAttachment(), null);
    case "previewurl" -> getSpecifiedPreviewURL();
    case "previewattachment" -> Objects.toString(getPreviewAttachment(), null);
    default -> {
      // FIXME: Regex properties ?
      yield super.getProperty(key);
    }};
  }
  
  @Override
  public Set<String> getPropertyNames ()
  {
    // The insertion order is width, height, then only those source keys whose fields are set;
    // Sets.union returns a read-only view listing the inherited names first.
    Set<String> ret = new LinkedHashSet<>();
    Collections.addAll(ret, "width", "height");
    if (this.attachFqid >= 0) ret.add("attachment");
    if (this.url != null) ret.add("url");
    if (this.previewAttachFqid >= 0) ret.add("previewattachment");
    if (this.previewUrl != null) ret.add("previewurl");
    return Sets.union(super.getPropertyNames(), ret);
  }
  
  @Override
  public String getURL (final TokenContext tokenContext)
  {
    // Both the resolved attachment and the raw URL are passed, and tokenImg.getURL picks between
    // them.
    return tokenImg.getURL(tokenContext, getAttachment(), this.url);
  }

  @Override
  public TsiDbTractionId getAttachment ()
  {
    return tokenImg.getAttachmentId(this.attachFqid, this.attachId, this.currentEntryId);
  }
  
  @Override
  public String getSpecifiedURL ()
  {
    // If an attachment was given, the specified URL counts as absent even when a url string was
    // also stored.
    if (this.attachFqid >= 0)
      return null;
    return this.url;
  }
  
  @Override
  public TsiDbTractionId getPreviewAttachment ()
  {
    return tokenImg.getAttachmentId(this.previewAttachFqid, this.previewAttachId, this.currentEntryId);
  }
  
  @Override
  public String getSpecifiedPreviewURL ()
  {
    if (this.previewAttachFqid >= 0)
      return null;
    return this.previewUrl;
  }

  @Override
  public String getPreviewURL (final TokenContext tokenContext)
  {
    return tokenImg.getURL(tokenContext, getPreviewAttachment(), this.previewUrl);
  }

  @Override
  public MediaTarget getTarget (final TokenContext tokenContext)
  {
    return EmbeddedObjectTokenUtil.getMediaTarget(tokenContext, this);
  }

  @Override
  public boolean hasPreview ()
  {
    // Unlike getSpecifiedPreviewURL, this accepts either source: a resolvable preview attachment
    // or a non-null preview URL.
    return getPreviewAttachment() != null || this.previewUrl != null;
  }

  @Override
  public final Dimensions<Integer> getDimensions ()
  {
    return Dimensions.getInstanceInPixels(this.width, this.height);
  }

  @Override
  public MediaTarget getPreviewTarget (final TokenContext tokenContext)
  {
    return EmbeddedObjectTokenUtil.getMediaPreviewTarget(tokenContext, this);
  }

  /**
   * ImmutableSet.of rejects null elements, so each combination of present or absent ids gets its
   * own branch; if both ids are equal, the two-argument form collapses them to one element.
   */
  @Override
  public final Set<TsiDbTractionId> getReferencedAttachmentIds ()
  {
    final TsiDbTractionId id = getAttachment();
    final TsiDbTractionId previewId = getPreviewAttachment();
    if (id == null)
    {
      if (previewId == null)
      {
        return ImmutableSet.of();
      }
      else
      {
        return ImmutableSet.of(previewId);
      }
    }
    else
    {
      if (previewId == null)
      {
        return ImmutableSet.of(id);
      }
      else
      {
        return ImmutableSet.of(id, previewId);
      }
    }
  }

  @Override
  public final Icon getIcon (final Entry_ entry)
  {
    // Only the preview sources and the dimensions feed the icon; the main attachment is not
    // passed.
    return EmbeddedImageIcon.tryToLoadIcon(entry, getDimensions(), null, getPreviewAttachment(), getSpecifiedPreviewURL());
  }

  @Override
  public int getApproximateByteSize ()
  {
    int ret = super.getApproximateByteSize();
    // A flat 5 * 8 bytes is added for the primitive and reference fields; the sizes of the two
    // strings are added next.
    ret += 5 * 8;
    // url
    ret += JavaUtil.getApproximateInternalByteSize(this.url);
    // Ignore: previewAttach
    // previewUrl  
    ret += JavaUtil.getApproximateInternalByteSize(this.previewUrl);
    return ret;
  }
}
