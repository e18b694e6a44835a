/*
 * Previews every native browser event once registered, but reacts only to clicks, key downs and
 * key ups. An unmodified left click on an image data source fires an ImageClickEvent on
 * Global.events and stops there. Other clicks inside an anchor may become a History.newItem call,
 * with the browser's own navigation cancelled. Key events go to the selected region of the current
 * RegionAwarePanel when they target body, html or a div. Nothing happens until ensureInitialized
 * has run, and that method registers the one instance only once.
 */
package com.bralatix.gwt.regions.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Window;
import com.bralatix.gwt.regions.client.event.ImageClickEvent;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.TractionId;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.traction.client.util.UserAgent;

/**
 * Previews native click and key events to fire image click events, force
 * local history tokens for anchors and forward key presses to the selected region.
 */
final class RegionSpecialHandler implements Event.NativePreviewHandler {
	/**
	 * The single shared handler; it stays null until ensureInitialized first runs.
	 */
	private static RegionSpecialHandler instance;
	/**
	 * The null check means repeated calls never register a second preview handler.
	 */
	public static final void ensureInitialized() {
		if (instance==null) {
			instance = new RegionSpecialHandler();
			Event.addNativePreviewHandler(instance);
		}
	}

	public static final RegionSpecialHandler getInstance() {
		ensureInitialized();
		return instance;
	}

	/**
	 * Returns null when the event target is not a DOM element.
	 */
	private static final Element getEventTarget(final NativeEvent ne) {
		final EventTarget target = ne.getEventTarget();
		return Element.is(target) ? Element.as(target) : null;
	}

	private static final String getTagName(final Element e) {
		return (e!=null) ? e.getTagName() : null;
	}

	/**
	 * Yields a token only when the user agent property supports_gwt_hyperlink is false, since it
	 * defaults to true. The nearest anchor, which may be the element itself, is then translated,
	 * unless it has handling of its own.
	 */
	private static final String getForceLocalHistoryToken(final Element elm) {
		if (UserAgent.getPropertyBoolean("supports_gwt_hyperlink", true)) {
			return null;
		}

		final Element anchor = getAnchor(elm);
		if ((anchor != null) && !hasAlternativeLinkHandling(anchor)) {
			return getLocalHistoryToken(anchor);
		}
		return null;
	}


	/**
	 * Returns null when no pattern matches. A '#' prefix yields the rest of the href. Same-server
	 * links are then tried against '/traction#/', then '/traction?' followed by '#/', then
	 * '/traction/permalink/', which builds a '/single' token from the id's project and record
	 * parts.
	 */
	private static final String getLocalHistoryToken(final Element elm) {
		String ret = null;
		final String href = elm.getAttribute("href");
		if (href!=null) {
			if (href.startsWith("#")) { // local hash is already satisfied
				ret = href.substring(1);
			}
			else if (isSameTractionServer(href)) {
				int tractionHashSlash = href.indexOf("/traction#/");
				if (tractionHashSlash !=-1) {
					ret = href.substring(tractionHashSlash+10);
				}
				else {
					int tractionQuestion = href.indexOf("/traction?");
					if (tractionQuestion != -1) {
						// The search starts past the 10 characters of '/traction?', so only a '#/'
						// after that marker counts. hashSlash+1 drops just the '#'.
						final int hashSlash = href.indexOf("#/", tractionQuestion + 10);
						if (hashSlash !=-1) {
							ret = href.substring(hashSlash+1);
						}
					}
					else {
						final String permalinkPrefix = "/traction/permalink/";
						final int permalink = href.indexOf(permalinkPrefix);
						if (permalink!=-1) {
							// Everything after the prefix is the id, and the record part is
							// whatever follows the project part derived from it.
							final String tractionId = href.substring(permalink + permalinkPrefix.length());
							final String proj = TractionId.getProjectFromTractionId(tractionId);
							final String rec = tractionId.substring(proj.length());
							ret="/single&proj=" + proj + "&rec=" + rec;
						}
					}
				}
			}
		}
		return ret;
	}

	private static final boolean isSameTractionServer(String href) {
		// if it's a local path then yes it will be on the same server
		if (href.startsWith("/")) return true;
		String locationHost = stripToSlashTraction(Window.Location.getHref());
		String hrefHost = stripToSlashTraction(href);
		return hrefHost.equals(locationHost);
	}

	/**
	 * The URL comes back unchanged when '/traction' is absent, so two such URLs match only if they
	 * are identical.
	 */
	private static final String stripToSlashTraction(String url) {
		final String traction = "/traction";
		int index = url.indexOf(traction);
		return (index != -1) ? url.substring(0, index): url;
	}

	/**
	 * True for an img whose parent anchor links to the image's own src. It is also true for an img
	 * outside an anchor that carries data-image-src.
	 */
	private static final boolean isAttachedImage(Element elm) {
		boolean ret = false;
		if ("img".equalsIgnoreCase(elm.getTagName())) {
			final Element parent = elm.getParentElement();
			if ("a".equalsIgnoreCase(parent.getTagName())) {
				final String src = elm.getAttribute("src");
				final String href = parent.getAttribute("href");
				ret = (src!=null) && src.equals(href);
			}
			else if (elm.hasAttribute("data-image-src")) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Walks up from the element itself to the first 'a' element, returning null if none exists or
	 * elm is null.
	 */
	public static final Element getAnchor(final Element elm) {
		return (elm==null) ? null :
			"a".equalsIgnoreCase(elm.getTagName()) ? elm :
				getAnchor(elm.getParentElement()) ;
	}

	/**
	 * An attached image is its own data source. Otherwise the nearest element, itself or an
	 * ancestor, that carries data-image-src is used, or null.
	 */
	private static final Element getImageClickEventDataSource(final Element elm) {
		return isAttachedImage(elm) ? elm : findImageClickEventDataSource(elm);
	}

	private static final Element findImageClickEventDataSource(final Element elm) {
		return (elm==null) ? null :
			(elm.hasAttribute("data-image-src")) ? elm :
				findImageClickEventDataSource(elm.getParentElement());
	}

	/**
	 * Anchors with a GWT event listener, an rg attribute or a target attribute keep their own
	 * handling, so no history token is forced for them.
	 */
	private static final boolean hasAlternativeLinkHandling(final Element elm) {
		if (elm.getPropertyString("__listener") != null) return true;
		if (elm.hasAttribute("rg")) return true;
		if (elm.hasAttribute("target")) return true;
		return false;
	}

	private RegionSpecialHandler() {
	}

	@Override
	public final void onPreviewNativeEvent(final Event.NativePreviewEvent e) {

		final int type = e.getTypeInt();
		switch (type) {
		case Event.ONCLICK: onPreviewClick(e.getNativeEvent()); break;
		case Event.ONKEYDOWN: onPreviewKeyUpOrDown(e.getNativeEvent(), true); break;
		case Event.ONKEYUP: onPreviewKeyUpOrDown(e.getNativeEvent(), false); break;
		}
	}

	private final void onPreviewClick(final NativeEvent ne) {
		final Element elm = getEventTarget(ne);
		final String tagName = getTagName(elm);

		// Only plain left clicks fire image events. Returning after firing means an image inside
		// an anchor never also forces a history token.
		if (GwtUtil.isUnmodifiedLeftClick(ne)) {
			final Element imgDataElement = getImageClickEventDataSource(elm);
			if (imgDataElement != null) {
				Global.events.fireEvent(ImageClickEvent.createInstance(ne, imgDataElement));
				return;
			}
		}

		final String token = getForceLocalHistoryToken(elm);
		if (token != null) {
			GWT.log("Forcing History.newItem: " + token);
			GwtUtil.consoleDebug("force local history token: " + token);
			// The token is pushed first, then preventDefault stops the browser from also following
			// the href.
			History.newItem(token);
			ne.preventDefault();
		}
	}

	/**
	 * Does nothing unless a current panel with a selected region exists, and it handles only
	 * events targeted at body, html or div.
	 */
	private final void onPreviewKeyUpOrDown(final NativeEvent ne, final boolean keyDown) {
		final RegionAwarePanel currentPanel = RegionAwarePanel.getCurrentRegionPanel();
		if (currentPanel == null) return;
		final Region selectedRegion = currentPanel.getSelectedRegion();
		if (selectedRegion==null) return;

		final Element elm = getEventTarget(ne);
		final String tagName = getTagName(elm);
		if ("BODY".equalsIgnoreCase(tagName) || "HTML".equalsIgnoreCase(tagName) || "DIV".equalsIgnoreCase(tagName) ){

			// Only key downs without special modifiers reach the panel, so each keystroke is
			// forwarded once.
			if (keyDown && !GwtUtil.hasSpecialModifierKeys(ne)) {
				currentPanel.onRegionKeyPress(ne, selectedRegion);
			}

			// Backspace is blocked on both key down and key up, even with modifiers, so the
			// browser's own backspace action never runs here.
			switch (ne.getKeyCode()) {
			case KeyCodes.KEY_BACKSPACE: ne.stopPropagation();ne.preventDefault(); break;
			}
			return;
		}
	}
}
