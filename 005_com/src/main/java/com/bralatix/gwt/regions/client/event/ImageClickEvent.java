/*
 * Plain GWT event carrying a clicked image's URL, alt text and title along with the native event.
 * Unlike region events it has one static type shared by every instance, which handlers register
 * under via getType.
 */
package com.bralatix.gwt.regions.client.event;

import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.shared.GwtEvent;

public final class ImageClickEvent extends GwtEvent<ImageClickHandler>
{
  private final NativeEvent event;
  private final String url;
  private final String altText;
  private final String title;

  public ImageClickEvent(NativeEvent event, String url, String altText, String title)
  {
    this.event = event;
    this.url = url;
    this.altText = altText;
    this.title = title;
  }

  public final NativeEvent getNativeEvent()
  {
    return event;
  }

  public final String getUrl()
  {
    return url;
  }

  public final String getAltText()
  {
    return altText;
  }

  public final String getTitle()
  {
    return title;
  }

  /**
   * A single type for the whole class: getType and getAssociatedType return the same object, so a
   * handler registered with getType receives every fired instance.
   */
  private static Type<ImageClickHandler> TYPE = new Type<ImageClickHandler>();

  public static final Type<ImageClickHandler> getType()
  {
    return TYPE;
  }

  public final Type<ImageClickHandler> getAssociatedType()
  {
    return TYPE;
  }

  @Override
  protected void dispatch(ImageClickHandler handler)
  {
    handler.onImageClick(this);
  }

}
