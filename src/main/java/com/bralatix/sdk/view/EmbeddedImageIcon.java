/*
 * Wraps an existing Icon so that every call goes to it, except the image file info, whose
 * description is replaced by the given alt text. tryToLoadIcon looks up an icon from an attachment
 * id or a URL and returns null when nothing valid is found. It applies the caller's dimensions
 * only when at least one of them is valid, then builds the wrapper through createInstance, which
 * rejects a null icon.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.ForwardingIcon;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.ForwardingIconFile;
import com.bralatix.sdk.util.IconFile;

import java.util.Objects;

/**
 * An icon loaded from an attachment or URL whose image file description is the given alt text.
 *
 * @see Icon
 */
public final class EmbeddedImageIcon extends ForwardingIcon
{
  private final Icon icon;

  private final String alt;

  public static final EmbeddedImageIcon tryToLoadIcon(Entry entry, Dimensions<Integer> specifiedDimensions,
      String altText, TractionId attachmentId, String urlSpec)
  {
    Icon icon = Icon.getImageFromAttachmentOrUrl(entry, attachmentId, urlSpec);

    // Callers must check for null, because an invalid icon gives no wrapper at all.
    if ((icon == null) || !icon.isValid()) return null;

    // Give any specified dimensions precedence
    if (specifiedDimensions.hasAtLeastOneValidDimension()) icon = icon.withDimensions(specifiedDimensions);

    return createInstance(icon, altText);
  }

  public static final EmbeddedImageIcon createInstance(Icon icon, String alt)
  {
    Objects.requireNonNull(icon, "Icon");
    return new EmbeddedImageIcon(icon, alt);
  }

  /** Use {@link EmbeddedImageIcon#createInstance(Icon, String)} */
  private EmbeddedImageIcon(Icon icon, String alt)
  {
    this.icon = icon;
    this.alt = alt;
  }

  @Override
  protected final Icon delegate()
  {
    return icon;
  }

  @Override
  public final IconFile getImageFileInfo()
  {
    // Each call builds a new view that fetches the wrapped icon's file info on every use. Only the
    // description is overridden, and alt is not checked, so a null alt gives a null description.
    return new ForwardingIconFile()
    {
      @Override
      protected final IconFile delegate()
      {
        return icon.getImageFileInfo();
      }

      @Override
      public final String getDescription()
      {
        return alt;
      }
    };
  }
}
