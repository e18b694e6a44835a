/*
 * Models a feed item region and its place in a one-column grid of items. Identity and metadata
 * come from RegionData properties: fqid, docid, proxyid, the key, and permissions in "p".
 * Navigation walks the DOM: getUp and getDown step to the neighbouring DIV sibling, and at the
 * edge of a "chunk" cross into the previous or next chunk's entries/feed list. isDraggable
 * combines DOM checks with getUp and getDown, so an item with no neighbour cannot be dragged.
 * FeedElements finds, or builds under the region's element, the fx/fe containers plus a collapse
 * control.
 */
package com.bralatix.gwt.regions.client;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.DOM;
import com.bralatix.gwt.regions.client.event.RegionEventDispatcher;
import com.bralatix.gwt.traction.client.Permission;
import com.bralatix.gwt.traction.client.Permissions;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.js.TinyMCEEditor;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

import java.util.ArrayList;

public class FeedRegion extends Region implements RegionGrid<FeedRegion> {

	/**
	 * Holds the fx container and the fe element nested inside it; both fields are public and can
	 * be reassigned.
	 */
	public static final class FeedElements {
		
		public Element fx;
		public Element fe;
		
		public FeedElements(final Element fx, final Element fe) {
			this.fx = fx;
			this.fe = fe;
		}
		
		/** looks up the feed elements, creating them if they do not exist */

		public static final FeedElements get(final FeedRegion feed, final Element parent) {

			// When an fx child exists, fe is taken from inside it as found and nothing is created,
			// so only a missing fx leads to create.
			final Element fx = ElementPanel.findChildByClassName(parent, "fx");
			if (fx != null) {
				final Element fe = ElementPanel.findChildByClassName(fx, "fe");
				return new FeedElements(fx, fe);
			}

			return create(feed, parent);

		}
		
		/**
		 * Builds fx with fe inside it, plus a bot-ctrl div whose link carries an rg attribute of
		 * the form x#<fqid>&bot=1 and the localized Collapse label. fx is appended before
		 * bot-ctrl, so the control follows the content. Calling create when fx already exists
		 * appends a second set, which get avoids by looking first.
		 */
		public static final FeedElements create(final FeedRegion feed, final Element parent) {
			
			final Element fx = DOM.createDiv();
			fx.setClassName("fx");
			
			final Element fe = DOM.createDiv();
			fe.setClassName("fe");
			fx.appendChild(fe);

			final Element botCtrl = DOM.createDiv();
            botCtrl.setInnerHTML("<div><a rg=\"x#" + feed.getFqid() + "&bot=1\" class=\"coll-ico\" href=\"javascript:\"><i></i><span>" + i18n.core.Collapse() + "</span></a></div>");
            botCtrl.setClassName("bot-ctrl");
			
			parent.appendChild(fx);
			parent.appendChild(botCtrl);
			
			return new FeedElements(fx, fe);

		}
		
	}
	
	public static final RegionEventDispatcher<FeedRegion> events = new RegionEventDispatcher<FeedRegion>();
	
	public FeedRegion(RegionData data) {
		super(data);
	}

	public final String getTractionId() {
		return data.getKey();
	}

	public RegionEventDispatcher<FeedRegion> getEvents() {
		return events;
	}

	@Override
	public final String getTractionIdSpec() {
		return getKey();
	}

	public final String getFqid() {
		return getProperty("fqid");
	}

	public final String getDocid() {
		return getProperty("docid");
	}

	public final String getProxyId() {
		return getProperty("proxyid");
	}
	
	public final String getExtSearchEngineName() {
		return getProperty("engine");
	}
	
	/**
	 * -1 for "sep" and 0 for "remain" are the fallbacks handed to ParseProperty.
	 */
	public final int getSeparatorSize() {
		return ParseProperty.asInteger(this, "sep", -1);
	}

	public final double getTimeRemaining() {
		return ParseProperty.asDouble(this, "remain", 0D);
	}
	
	/**
	 * Takes the first non-null of fqid, docid, proxyid, then the data key, and an empty string
	 * counts as present. For example, with no fqid but docid "d7", it returns "d7" even if proxyid
	 * is set.
	 */
	public final String getUniqueId() {
		String ret = getFqid();
		if (ret == null) ret = getDocid();
		if (ret == null) ret = getProxyId();
		if (ret == null) ret = getTractionId();
		return ret;
	}

	/** returns true if permission found in managed set */

	public final boolean hasPermission(final Permission perm) {
		// A new Permissions is built from "p" on each call; with no "p" property the answer is
		// false.
		final Permissions perms = getPermissions();
		return (perms != null && perms.has(perm));
	}
	
	public final Permissions getPermissions() {
		final String p = getProperty("p");
		return (p != null) ? new Permissions(p) : null;
	}

	@Override
	public boolean isSelectable() {
		return true;
	}

	@Override
	public boolean isExpandable() {
		return true;
	}

	@Override
	public FeedRegion isFeedRegion() {
		return this;
	}

	/**
	 * unfortunately, some behavior is hard coded here
	 */

	@Override
	public boolean isDraggable(Element target, ArrayList<Region> current) {
		// All five checks must hold and run left to right with short-circuiting. isSingleItemList,
		// which walks the DOM through getUp and getDown, runs only when the other checks pass. The
		// current selection argument is not consulted.
		return isInOrderedList(target)
				&& !isInsideAnchor(target)
				&& isFeedItemTitle(target)
				&& !isTinyMceOpenInside()
				&& !isSingleItemList();
	}

	private boolean isInOrderedList(final Element target) {
		// Only the nearest ancestor with class feed is checked for list-ordered.
		final Element list = ElementPanel.findParentByClassName(target, "feed");
		return (list != null && list.hasClassName("list-ordered"));
	}

	private boolean isInsideAnchor(final Element target) {
		// Targets that are, or sit inside, an a or input tag are excluded from dragging.
		return ElementPanel.isOrIsInsideAnyTag(target, new String[] {"a", "input"});
	}

	private boolean isFeedItemTitle(final Element target) {
		return ElementPanel.hasOrIsInsideClassName(target, "fi", "li");
	}

	private boolean isTinyMceOpenInside() {
		return TinyMCEEditor.isOpenInside(getElement());
	}

	private boolean isSingleItemList() {
		// An item counts as alone only when both neighbour lookups, including the crossing into
		// adjacent chunks, find nothing.
		return ((getUp() == null) && (getDown() == null));
	}

	//
	//	Adaptive Grid Support
	//

	/**
	 * Every feed renderer is a fully formatted LIST item
	 * @return true
	 */

	public boolean hasFullEntryElement() {
		return true;
	}

	/**
	 * Each call repeats the lookup: the first call creates the containers, and later calls find
	 * the existing fx child.
	 */
	public FeedElements getFeedElements() {
		return FeedElements.get(this, getElement());
	}

	@Override
	public FeedRegion getUp() {

		FeedRegion ret = null;

		final Element e = getElement();
		// prev is null when no earlier DIV sibling gives region data, which sends control to the
		// chunk fallback below.
		RegionData prev = RegionData.create(getPreviousFeedElement(e));

		if (prev != null) {
			ret = new FeedRegion(prev);
		}
		else {
			// At the top of a chunk, the previous DIV sibling of the enclosing chunk is used only
			// if its class is exactly "chunk", so an extra class name fails the equals. The last
			// child element of its entries > feed list then becomes the up neighbour, taken
			// without the DIV filter that getDown applies.
			final Element chunk = ElementPanel.findParentByClassName(e, "chunk");
			if (chunk != null) {
				final Element prevchunk = getPreviousFeedElement(chunk);
				if (prevchunk != null && "chunk".equals(prevchunk.getClassName())) {
					final Element entries = ElementPanel.findChildByClassName(prevchunk, "entries");
					if (entries != null) {
						final Element ul = ElementPanel.findChildByClassName(entries, "feed");
						if (ul != null) {
							final Element last = ElementPanel.getLastChildElement(ul);
							prev = RegionData.create(last);
							if (prev != null) {
								ret = new FeedRegion(prev);
							}
						}
					}
				}
			}
		}

		return ret;

	}

	/**
	 * Walks back through sibling elements, skipping non-DIV ones, and returns the nearest DIV, or
	 * null when no DIV precedes e.
	 */
	private Element getPreviousFeedElement(Element e) {
		
		Element ret = e;
		while ((ret = ElementPanel.getPreviousSiblingElement(ret)) != null) {
			if (ret.getTagName().equalsIgnoreCase("DIV"))
				break;
		}
		return ret;
	}

	/**
	 * Forward counterpart of getPreviousFeedElement, using the element's own
	 * getNextSiblingElement; returns null past the last DIV.
	 */
	private Element getNextFeedElement(Element e) {

		Element ret = e;
		while ((ret = ret.getNextSiblingElement()) != null) {
			if (ret.getTagName().equalsIgnoreCase("DIV"))
				break;
		}
		return ret;
	}

	/**
	 * Returns the first DIV child of ul, or null when there is none. ul must have at least one
	 * child element, because the first tag is read before any null check.
	 */
	private Element getFirstFeedElement(final Element ul) {

		Element ret = ul.getFirstChildElement();
		while (!ret.getTagName().equalsIgnoreCase("DIV") && (ret = ret.getNextSiblingElement()) != null);
		return ret;
	}

	@Override
	public FeedRegion getDown() {

		FeedRegion ret = null;

		final Element e = getElement();
		RegionData next = RegionData.create(getNextFeedElement(e));

		if (next != null) {
			ret = new FeedRegion(next);
		}
		else {
			// Mirrors getUp: at the bottom of a chunk, the next DIV sibling of the enclosing
			// chunk, if its class is exactly "chunk", supplies the first DIV item of its entries >
			// feed list.
			final Element chunk = ElementPanel.findParentByClassName(e, "chunk");
			if (chunk != null) {
				final Element nextchunk = getNextFeedElement(chunk);
				if (nextchunk != null && "chunk".equals(nextchunk.getClassName())) {
					final Element entries = ElementPanel.findChildByClassName(nextchunk, "entries");
					if (entries != null) {
						final Element ul = ElementPanel.findChildByClassName(entries, "feed");
						if (ul != null) {
							final Element first = getFirstFeedElement(ul);
							next = RegionData.create(first);
							if (next != null) {
								ret = new FeedRegion(next);
							}
						}
					}
				}
			}
		}
		
		return ret;
	}

	/**
	 * Feeds form a single column, so there is no left or right neighbour.
	 */
	public FeedRegion getLeft() {
		return null;
	}

	public FeedRegion getRight() {
		return null;
	}

}
