package com.bralatix.sdk.view;

import com.bralatix.sdk.ForwardingIcon;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.util.ForwardingIconFile;
import com.bralatix.sdk.util.IconFile;

import java.util.Objects;

public final class EmbeddedImageIcon extends ForwardingIcon {

  /**
   * Creates an embedded image icon wrapping another icon and optionally
   * providing an 'alt' (alternative description).
   * 
   * @param icon the icon to wrap
   * @param alt the alternative description, may be {@code null}
   * 
   * @return the wrapping icon
   */
  public static final EmbeddedImageIcon createInstance(Icon icon, String alt) {
    Objects.requireNonNull(icon, "Icon");
    return new EmbeddedImageIcon(icon, alt);
  }

  private final Icon icon;
  private final String alt;

  private EmbeddedImageIcon(Icon icon, String alt) {
    this.icon = icon;
    this.alt = alt;
  }
  
  @Override
  protected final Icon delegate() {
    return icon;
  }
  
  @Override
  public final IconFile getImageFileInfo() {
    // A new wrapper is built on each call, and it asks the wrapped icon for its file info each
    // time a method is forwarded, so it follows later changes to that icon. Only the description
    // is replaced by alt, which may be null.
    return new ForwardingIconFile() {
      @Override
      protected final IconFile delegate() {
        return icon.getImageFileInfo();
      }
      @Override
      public final String getDescription() {
        return alt;
      }
    };
  }

}
