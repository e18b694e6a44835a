/*
 * Carries an image's URL, alt text and title along with the native click that produced it, under
 * one static TYPE. RegionSpecialHandler builds it through createInstance and fires it on
 * Global.events. The static getters read the element's attributes, and the instance only stores
 * the results.
 */
package com.bralatix.gwt.regions.client.event;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.shared.GwtEvent;
import com.bralatix.gwt.traction.client.util.GwtUtil;

/**
 * ImageClickEvent is fired when an image is clicked on.
 */
public final class ImageClickEvent extends GwtEvent<ImageClickHandler> {
	private final static GwtEvent.Type<ImageClickHandler> TYPE = new GwtEvent.Type<ImageClickHandler>();
	public static final GwtEvent.Type<ImageClickHandler> getType() {
		return TYPE;
	}

	/**
	 * All three strings are read from the element here, so the event keeps the attribute values
	 * from click time.
	 */
	public static final ImageClickEvent createInstance(final NativeEvent event, final Element imageDataSourceElement) {
		return new ImageClickEvent(
				event,
				getUrl(imageDataSourceElement),
				getAltText(imageDataSourceElement),
				getTitle(imageDataSourceElement)
				);
	}

	/**
	 * Tries data-image-src, then image-src, then src; the last is returned even if blank. For
	 * example, a plain img with src 'a.png' gives 'a.png'.
	 */
	public static final String getUrl(final Element imageDataSourceElement) {
		String src = imageDataSourceElement.getAttribute("data-image-src");
		if (GwtUtil.isNotBlank(src)) return src;

		src = imageDataSourceElement.getAttribute("image-src");
		if (GwtUtil.isNotBlank(src)) return src;

		return imageDataSourceElement.getAttribute("src");
	}

	/**
	 * Tries data-alt, then alt, and returns an empty string rather than null when neither is
	 * usable. getTitle follows the same pattern with data-title and title.
	 */
	public static final String getAltText(final Element imageDataSourceElement) {
		String alt = imageDataSourceElement.getAttribute("data-alt");
		if (GwtUtil.isNotBlank(alt)) return alt;
		alt = imageDataSourceElement.getAttribute("alt");
		if (GwtUtil.isNotBlank(alt)) return alt;
		return "";
	}

	public static final String getTitle(final Element imageDataSourceElement) {
		String title = imageDataSourceElement.getAttribute("data-title");
		if (GwtUtil.isNotBlank(title)) return title;
		title = imageDataSourceElement.getAttribute("title");
		if (GwtUtil.isNotBlank(title)) return title;
		return "";
	}

	private final NativeEvent event;
	private final String url;
	private final String altText;
	private final String title;

	public ImageClickEvent(final NativeEvent event, final String url, final String altText, String title) {
		this.event = event;
		this.url = url;
		this.altText = altText;
		this.title = title;
	}

	public final NativeEvent getNativeEvent() {
		return event;
	}

	public final String getUrl() {
		return url;
	}

	public final String getAltText() {
		return altText;
	}

	public final String getTitle() {
		return title;
	}

	@Override
	public final GwtEvent.Type<ImageClickHandler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(ImageClickHandler handler) {
		handler.onImageClick(this);
	}
}
