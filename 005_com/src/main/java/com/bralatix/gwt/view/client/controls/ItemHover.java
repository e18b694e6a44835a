/*
 * Draws a hover outline and action toolbar around the item region that gains focus in the body
 * column, and routes toolbar clicks and context-menu requests to page-level JavaScript functions
 * or to dialogs. Region events on Global.events drive it: focus, blur, context menu, feed drag and
 * DOM change. On focus, showAtItem builds a TargetRegions from the region manager, setCurrentItem
 * derives a TargetType and TargetProperties and applies permissions, and updateUi picks the
 * element to surround, positions six absolutely placed widgets and fades them in. The click
 * handlers read curTargetProps, which stays null until setCurrentItem has run. They also read
 * targetType, curHovered and the static PADDING array that those steps fill in.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.query.client.GQuery;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.RootPanel;
import com.bralatix.gwt.regions.client.CommentRegion;
import com.bralatix.gwt.regions.client.EntryRegion;
import com.bralatix.gwt.regions.client.FeedRegion;
import com.bralatix.gwt.regions.client.ItemRegion;
import com.bralatix.gwt.regions.client.Region;
import com.bralatix.gwt.regions.client.RegionManager;
import com.bralatix.gwt.regions.client.event.BlurRegionEvent;
import com.bralatix.gwt.regions.client.event.BlurRegionHandler;
import com.bralatix.gwt.regions.client.event.ContextMenuRegionEvent;
import com.bralatix.gwt.regions.client.event.ContextMenuRegionHandler;
import com.bralatix.gwt.regions.client.event.DragRegionEvent;
import com.bralatix.gwt.regions.client.event.DragRegionHandler;
import com.bralatix.gwt.regions.client.event.FocusRegionEvent;
import com.bralatix.gwt.regions.client.event.FocusRegionHandler;
import com.bralatix.gwt.traction.client.ContextMenuTargetPermission;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.GwtTractionRuntimeException;
import com.bralatix.gwt.traction.client.Permissions;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.TractionId;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.util.Geometry;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.traction.client.util.Rect;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.event.DOMChangeEvent;
import com.bralatix.gwt.view.client.event.DOMChangeHandler;
import com.tractionsoftware.gwt.user.client.animation.OpacityAnimation;

import java.util.HashMap;

import tsi.sdk.gwt.traction.client.controls.SubmitFeedbackDialog;

/**
 * The constructor adds its six widgets to the RootPanel and registers on the global event bus, so
 * each instance created adds another outline and another set of handlers.
 */
public class ItemHover implements FocusRegionHandler<ItemRegion>, BlurRegionHandler<ItemRegion>, ContextMenuRegionHandler<ItemRegion>, DOMChangeHandler,
		DragRegionHandler<FeedRegion> {

	/**
	 * Snapshot of the hovered item taken by setCurrentItem or onContextMenu: its Traction id, its
	 * TargetType, exact-version and top-level flags, and a region view state that the click
	 * handlers later read for form properties and onsave values.
	 */
	public static final class TargetProperties {
		public final String		itemId;
		public final TargetType	type;
		public final boolean	isExactVersion;
		public final boolean	isTopLevel;
		/**
		 * May be null, because onContextMenu passes null when no earlier target exists;
		 * getOnSaveFromCurrentRegionViewState checks for null, but the token getters below do not.
		 */
		private final ViewState	regionViewState;

		/**
		 * Reads the id and both flags from the ItemRegion at call time, so a later change to the
		 * region is not reflected in the returned object.
		 */
		static final TargetProperties get(final TargetType type, final ItemRegion item, final ViewState regionViewState) {
			return new TargetProperties(item.getTractionId(), type, item.isExactEntry(), item.isTopLevel(), regionViewState);
		}

		private TargetProperties(final String itemId, TargetType type, final boolean isExactVersion, final boolean isTopLevel, final ViewState regionViewState) {
			this.itemId = itemId;
			this.type = type;
			this.isExactVersion = isExactVersion;
			this.isTopLevel = isTopLevel;
			this.regionViewState = regionViewState;
		}

		@Override
		public final String toString() {
			final StringBuilder ret = new StringBuilder();
			ret.append(itemId);
			// Only FILE and EXTERNAL are built with viaProxy true, so only proxy ids get the "[via
			// proxy]" marker, for example "proxy:abc[via proxy]".
			if (type.isViaProxy()) {
				ret.append("[via proxy]");
			}
			if (isExactVersion) {
				ret.append("[exact version]");
			}
			return ret.toString();
		}

		/**
		 * Used by getCurrentFeedRegion to find the feed whose key equals this item id; a null
		 * region gives false instead of an exception.
		 */
		public final boolean isSameRegion(final FeedRegion region) {
			if (region == null) {
				return false;
			}

			if (this.itemId.equals(region.getKey())) {
				return true;
			}
			return false;
		}

		/**
		 * Edit and More stay hidden for proxy targets whatever the permissions say, because proxy
		 * clicks go through proxy forms rather than commands. Making the middle visible here is
		 * not final: updateUi calls setVisible(false) before it positions the widgets and decides
		 * visibility afterwards.
		 */
		public final void applyPermissions(final Permissions<ContextMenuTargetPermission> perms, final ItemHoverMiddle middle) {
			middle.comment.setVisible(perms.has(ContextMenuTargetPermission.COMMENT));
			middle.tag.setVisible(perms.has(ContextMenuTargetPermission.RECLASSIFY));
			middle.edit.setVisible(!this.type.isViaProxy() && perms.has(ContextMenuTargetPermission.EDIT));
			middle.task.setVisible(perms.has(ContextMenuTargetPermission.TASK));
			middle.schedule.setVisible(perms.has(ContextMenuTargetPermission.SCHEDULE));
			middle.more.setVisible((!this.type.isViaProxy()));
			middle.share.setVisible(perms.has(ContextMenuTargetPermission.SHARE));
			middle.describe.setVisible(perms.has(ContextMenuTargetPermission.DESCRIBE));
			middle.setVisible(true);
		}

		public final String getRegionTokenProperty(final String name) {
			return this.regionViewState.getParameter(name);
		}

		public final GetProperty getRegionTokenProperties() {
			return this.regionViewState;
		}

		/**
		 * Precondition: itemId starts with "proxy:", as it does for FILE and EXTERNAL targets;
		 * "proxy:abc" gives "abc". It is reached only from launchProxyFormDialog, which is used
		 * only for via-proxy targets.
		 */
		public final String getProxyId() {
			// drop "proxy:" prefix
			return this.itemId.substring("proxy:".length());
		}

		/**
		 * Null-safe on the argument, so shouldAnimateVisibilityChange can pass a current target
		 * that is null.
		 */
		public final boolean hasSameItemId(final TargetProperties other) {
			if (other == null || other.itemId == null) {
				return false;
			}

			return this.itemId.equals(other.itemId);
		}

		/**
		 * An id with no period is treated as a title and yields null before any parsing. Otherwise
		 * it returns the parsed id only when it carries an item part, so the id badge is updated
		 * with null for titles.
		 */
		public TractionId getItemTractionId() {
			if (itemId == null || itemId.indexOf('.') == -1) {
				return null;
			}

			final TractionId id = TractionId.fromId(itemId);
			if (id != null && id.hasItemId()) {
				return id;
			} else {
				return null;
			}
		}
	}

	/**
	 * The show flag decides whether the four border lines and the id badge appear. NONE and
	 * FULL_ENTRY leave only the middle toolbar visible.
	 */
	private enum OutlineType {
		NONE(false), FULL_ENTRY(false), ENTRY(true), ITEM(true);

		private final boolean show;

		private OutlineType(final boolean show) {
			this.show = show;
		}

		public final boolean show() {
			return show;
		}
	}

	/**
	 * Constructor arguments are, in order: isEntryLevel, outline type, supportsContextMenu and
	 * viaProxy. Title types are entry level and place the toolbar above the element. Item types
	 * place it below. The proxy types FILE and EXTERNAL support no context menu.
	 */
	private enum TargetType {
		NOT_SET(false, OutlineType.NONE, false, false), //
		FILE(true, OutlineType.FULL_ENTRY, false, true), //
		EXTERNAL(true, OutlineType.FULL_ENTRY, false, true), //
		SINGLE_ENTRY_TITLE(true, OutlineType.FULL_ENTRY, true, false), //
		SINGLE_ENTRY_ITEM(false, OutlineType.ITEM, true, false), //
		ENTRY_TITLE(true, OutlineType.ENTRY, true, false), //
		ENTRY_ITEM(false, OutlineType.ITEM, true, false), //
		COMMENT_TITLE(true, OutlineType.ENTRY, true, false), //
		COMMENT_ITEM(false, OutlineType.ITEM, true, false), //
		QUOTED_ENTRY_TITLE(true, OutlineType.ENTRY, true, false), //
		QUOTED_ENTRY_ITEM(false, OutlineType.ITEM, true, false), //
		FEED_ENTRY_TITLE(true, OutlineType.FULL_ENTRY, true, false), //
		FEED_ENTRY_ITEM(false, OutlineType.ITEM, true, false);

		private final boolean		isEntryLevel;
		private final OutlineType	outlineType;
		private final boolean		supportsContextMenu;
		private final boolean		viaProxy;

		/**
		 * The order of tests is the rule. Proxy prefixes win over everything, and "proxy:traction"
		 * is tested first because it also starts with "proxy:". Then a containing feed,
		 * single-entry items, comments, quoted entries, and finally plain entries are checked. For
		 * example, an id "abc" with no feed and not a single entry, inside a comment region, gives
		 * COMMENT_TITLE, while "abc.01" in the same place gives COMMENT_ITEM.
		 */
		static final TargetType get(final TargetRegions regions) {
			final String itemId = regions.item.getTractionId();
			// -1 means the id has no period, which selects the TITLE variant in each branch below.
			// It throws if the item has a null Traction id.
			final int period = itemId.indexOf('.');
			if (itemId.startsWith("proxy:traction")) {
				return FILE;
			} else if (itemId.startsWith("proxy:")) {
				return EXTERNAL;
			} else if (regions.feed != null) {
				if (period == -1) {
					return FEED_ENTRY_TITLE;
				} else {
					return FEED_ENTRY_ITEM;
				}
			} else if (regions.item.isSingleEntry()) {
				if (period == -1) {
					return SINGLE_ENTRY_TITLE;
				} else {
					return SINGLE_ENTRY_ITEM;
				}
			} else if (regions.comment != null) {
				if (period == -1) {
					return COMMENT_TITLE;
				} else {
					return COMMENT_ITEM;
				}
			} else if (regions.entry != null && regions.entry.isQuoted()) {
				if (period == -1) {
					return QUOTED_ENTRY_TITLE;
				} else {
					return QUOTED_ENTRY_ITEM;
				}
			} else {
				if (period == -1) {
					return ENTRY_TITLE;
				} else {
					return ENTRY_ITEM;
				}
			}
		}

		private TargetType(final boolean isEntryLevel, final OutlineType outlineType, final boolean supportsContextMenu, final boolean viaProxy) {
			this.isEntryLevel = isEntryLevel;
			this.outlineType = outlineType;
			this.supportsContextMenu = supportsContextMenu;
			this.viaProxy = viaProxy;
		}

		/**
		 * The middle toolbar follows the visible flag alone, while the borders and id badge also
		 * need an outline type that shows. For FULL_ENTRY types, such as FEED_ENTRY_TITLE,
		 * setVisible(true) therefore shows only the toolbar.
		 */
		public final void setVisible(final boolean visible, final ItemHoverRight right, final ItemHoverLeft left, final ItemHoverTop top,
				final ItemHoverBottom bottom, final ItemHoverMiddle middle, final ItemHoverId id) {
			final boolean showOutline = this.outlineType.show();
			right.setVisible(visible && showOutline);
			left.setVisible(visible && showOutline);
			top.setVisible(visible && showOutline);
			bottom.setVisible(visible && showOutline);
			middle.setVisible(visible);
			id.setVisible(visible && showOutline);
		}

		/**
		 * The arrays are indexed top, right, bottom, left by the T, R, B and L constants. Title
		 * types get their own arrays, and every item type, FILE, EXTERNAL and NOT_SET fall to
		 * PADDING_ITEM.
		 */
		public final int[] getPadding() {
			switch (this) {
			case SINGLE_ENTRY_TITLE:
			case FEED_ENTRY_TITLE:
				return PADDING_SINGLE_ENTRY;
			case ENTRY_TITLE:
				return PADDING_ENTRY;
			case COMMENT_TITLE:
				return PADDING_COMMENT;
			case QUOTED_ENTRY_TITLE:
				return PADDING_QUOTED;
			default:
				return PADDING_ITEM;
			}
		}

		public final boolean isEntryLevel() {
			return this.isEntryLevel;
		}

		public final boolean supportsContextMenu() {
			return this.supportsContextMenu;
		}

		public final boolean isViaProxy() {
			return this.viaProxy;
		}
	}

	/**
	 * Holds the focused item plus the entry, comment and feed regions that TargetRegions.get finds
	 * in the region manager; any of the last three may be null.
	 */
	private static final class TargetRegions {
		public final ItemRegion		item;
		public final EntryRegion	entry;
		public final CommentRegion	comment;
		public final FeedRegion		feed;

		/**
		 * Stops at the first current region that is an entry, comment or feed region, and takes
		 * all three lookups from that one region; regions after it are not examined.
		 */
		private static final TargetRegions get(final RegionManager rgman, final ItemRegion item) {
			if (item == null) {
				// Rejects a null item up front, because TargetType.get and updateUi dereference it
				// unconditionally.
				throw new NullPointerException("ItemRegion cannot be null");
			}

			for (final Region cur : rgman.getCurrentRegions()) {
				final EntryRegion entry = cur.isEntryRegion();
				final CommentRegion comment = cur.isCommentRegion();
				final FeedRegion feed = cur.isFeedRegion();
				if (entry != null || feed != null || comment != null) {
					return new TargetRegions(entry, comment, feed, item);
				}
			}

			// With no containing region found, TargetType.get falls through to the single-entry or
			// plain ENTRY types, and setCurrentItem takes the view state from the item itself.
			return new TargetRegions(null, null, null, item);
		}

		private TargetRegions(final EntryRegion entry, final CommentRegion comment, final FeedRegion feed, final ItemRegion item) {
			this.entry = entry;
			this.comment = comment;
			this.feed = feed;
			this.item = item;
		}

	}

	/**
	 * Each widget sits in the RootPanel and is positioned absolutely by the move methods; the four
	 * edge widgets are one pixel thick lines.
	 */
	private final ItemHoverRight	right	= new ItemHoverRight();
	private final ItemHoverLeft		left	= new ItemHoverLeft();
	private final ItemHoverTop		top		= new ItemHoverTop();
	private final ItemHoverBottom	bottom	= new ItemHoverBottom();
	private final ItemHoverMiddle	middle	= new ItemHoverMiddle();
	private final ItemHoverId		id		= new ItemHoverId();

	/**
	 * Null until the first setCurrentItem. Every click handler, execute and showMenu dereference
	 * it.
	 */
	private TargetProperties		curTargetProps		= null;

	/**
	 * The target before the last setCurrentItem, compared by item id to decide whether showing
	 * should fade in.
	 */
	private TargetProperties		prevTargetProps		= null;

	/**
	 * The element that currently carries the "hovered" CSS class; updateUi removes the class from
	 * it before choosing a new one.
	 */
	private Element					curHovered			= null;

	/**
	 * Starts as NOT_SET, whose outline does not show and which allows no context menu, so the
	 * constructor's setVisible(false) and early context-menu events use it safely.
	 */
	private TargetType				targetType			= TargetType.NOT_SET;

	/**
	 * Set by updateUi when the item sits in a feed. onFeedExpand compares against it and clears it
	 * when a different feed expands.
	 */
	private String					feedUniqueId		= null;

	private final OutOfBodyHandler	outOfBodyHandler;
	/**
	 * Runs opacity from 0 to 1 over all six widget elements together.
	 */
	private final OpacityAnimation	fade;

	private static final int		BORDER_WIDTH		= 1;

	private static final int		BORDER_HEIGHT		= 1;

	/**
	 * Used only by moveMiddle for entry-level targets, where half of it is subtracted from the
	 * padded top edge.
	 */
	private static final int		BOTTOM_HEIGHT		= 20;

	/**
	 * Each array is read through the T, R, B and L indices; negative values pull the outline
	 * inside the element's bounds instead of outside.
	 */
	private static final int		PADDING_ITEM[]		= {5, 5, 3, 5};
	private static final int		PADDING_ENTRY[]		= {-7, 5, 15, 5};
	private static final int		PADDING_COMMENT[]	= {0, -2, 0, 0};
	private static final int		PADDING_QUOTED[]	= {5, 5, 3, 5};
	private static final int		PADDING_SINGLE_ENTRY[] = { -1, 0, 0, 0};

	/**
	 * Static and mutable. setCurrentItem sets it from the target type and updateUi may reset it to
	 * PADDING_ITEM, so it must be settled before moveTo reads it. Every ItemHover instance shares
	 * the same value.
	 */
	private static int				PADDING[]			= PADDING_ITEM;

	private static final int		T					= 0;
	private static final int		R					= 1;
	private static final int		B					= 2;
	private static final int		L					= 3;

	/**
	 * Delegates to the page-level window function tractionClearMenuCache, which must exist when
	 * this is called.
	 */
	public static native void clearCachedContextMenuData()/*-{
		$wnd.tractionClearMenuCache();
	}-*/;


	/**
	 * Appends ".00" to ids without a period, so "abc" becomes "abc.00" while "abc.1" is returned
	 * unchanged. A null id throws.
	 */
	public static final String ensureItemId(String tractionId) {
		if (tractionId.indexOf('.') == -1) {
			tractionId += ".00";
		}

		return tractionId;
	}

	/**
	 * The widgets must be attached before the fade is built, because the animation takes their
	 * elements. The hover is hidden while targetType is still NOT_SET, before any event handler
	 * can fire.
	 */
	public ItemHover() {
		final RootPanel body = RootPanel.get();
		body.add(this.right);
		body.add(this.left);
		body.add(this.top);
		body.add(this.bottom);
		body.add(this.middle);
		body.add(this.id);

		this.middle.getElement().setAttribute("rg", "h#");

		// All six elements fade together, so a visible toolbar and outline always appear at the
		// same opacity.
		this.fade = new OpacityAnimation(new Element[] {//
				this.right.getElement(), //
						this.left.getElement(), //
						this.top.getElement(), //
						this.bottom.getElement(), //
						this.middle.getElement(), //
						this.id.getElement(), //
				}, 0.0F, 1.0F);

		// initially hidden
		setVisible(false);

		// One shared handler serves all eight buttons and tells them apart by comparing the event
		// source with each middle button.
		final MiddleClickHandler middleClick = new MiddleClickHandler();
		this.middle.comment.addClickHandler(middleClick);
		this.middle.tag.addClickHandler(middleClick);
		this.middle.task.addClickHandler(middleClick);
		this.middle.schedule.addClickHandler(middleClick);
		this.middle.share.addClickHandler(middleClick);
		this.middle.describe.addClickHandler(middleClick);
		this.middle.edit.addClickHandler(middleClick);
		this.middle.more.addClickHandler(middleClick);

		this.outOfBodyHandler = new OutOfBodyHandler();

		// listen to item and feed region events and DOM changes
		Global.events.addHandler(ItemRegion.events.FOCUS, this);
		Global.events.addHandler(ItemRegion.events.BLUR, this);
		Global.events.addHandler(ItemRegion.events.CONTEXTMENU, this);
		Global.events.addHandler(FeedRegion.events.DRAG, this);
		Global.events.addHandler(DOMChangeEvent.getType(), this);

		// Installs the window-level functions that page scripts call, including
		// tractionContextMenu and tractionHoverItem used by focusContextMenu.
		setupJavascript();
	}

	@Override
	public void onFocus(final FocusRegionEvent<ItemRegion> event) {
		// Every focus event goes through showAtItem, which may decline to show for visitors,
		// sidepanel items or items flagged "px".
		showAtItem(event.getRegion(), event.getRegionManager());
	}

	@Override
	public void onBlur(final BlurRegionEvent<ItemRegion> event) {
		// Blurs that do not report isOutsidePanel leave the hover and its state in place.
		if (event.isOutsidePanel()) {
			setVisible(false);
		}
	}

	@Override
	public void onDOMChange(final DOMChangeEvent event) {
		// The outline positions are measured absolute bounds, so any reported DOM change hides the
		// hover rather than leave it misplaced.
		setVisible(false);
	}

	@Override
	public void onContextMenu(final ContextMenuRegionEvent<ItemRegion> event) {
		final ItemRegion item = event.getRegion();
		// Only entry and item types other than NOT_SET support the menu, so proxy targets and the
		// state before any focus fall through to preventDefault alone.
		if (this.targetType.supportsContextMenu()) {
			// Rebuilds the current target from the clicked item with the existing targetType,
			// keeping the previous view state. prevTargetProps is not updated here.
			this.curTargetProps = TargetProperties.get(this.targetType, item, this.curTargetProps == null ? null : this.curTargetProps.regionViewState);
			ItemHover.this.focusContextMenu(this.curTargetProps.itemId, item.getElement());
			ItemHover.this.showMenu(event.getEvent());
		}

		// Runs in every case, so the browser's own context menu never appears over item regions.
		event.getEvent().preventDefault();
	}

	@Override
	public void onDrag(final DragRegionEvent<FeedRegion> event) {
		setVisible(false);
	}

	public void setVisible(final boolean visible) {
		// The animation is rewound to transparent before the widgets become visible, then run for
		// 400 ms, so a new target never flashes at full opacity first.
		final boolean animate = shouldAnimateVisibilityChange(visible);
		if (animate) {
			this.fade.setPositionAtStart();
		}
		this.targetType.setVisible(visible, this.right, this.left, this.top, this.bottom, this.middle, this.id);

		if (animate) {
			this.fade.run(400);
		}
	}

	/**
	 * Returns true only when showing and the target item changed. Refocusing the same item id
	 * after setCurrentItem shifts the previous target therefore shows without a fade.
	 */
	private final boolean shouldAnimateVisibilityChange(final boolean visible) {
		// in any case, we don't care if it doesn't become visible
		if (!visible) {
			return false;
		}

		// if we previously didn't have a target, we need to animate
		if (this.prevTargetProps == null) {
			return true;
		}

		// otherwise, we'll only animate if the item has changed
		return !this.prevTargetProps.hasSameItemId(this.curTargetProps);
	}


	public String getContextMenuUrlExtras() {
		// With onsave "x" and a top-level target the result is
		// "&onsave=x&topLevel=true&skin=gwtrpc"; with no target it is just "&skin=gwtrpc".
		return getOnSaveFromCurrentRegionViewState() + getTopLevelFromCurrentTarget() + "&skin=gwtrpc";
	}

	/**
	 * Shows the hover again when the feed remembered by updateUi expands. Expanding any other feed
	 * hides it and forgets the remembered feed, so a later expansion of the original feed no
	 * longer shows it.
	 */
	public void onFeedExpand(FeedRegion feed) {
		if (isCurrentFeedRegion(feed)) {
			this.setVisible(true);
		} else {
			this.setVisible(false);
			this.feedUniqueId = null;
		}
	}

	public void showAtItem(ItemRegion item, RegionManager rgman) {
		// only show if we aren't a visitor
		if (ViewEngine.getUser().isVisitor()) {
			return;
		}

		// only show if we're showing the body and not the
		// sidepanel
		if (!ViewEngine.components.getBodyColumn().getElement().isOrHasChild(item.getElement())) {
			return;
		}

		// skip items flagged with the "px" property
		if (NativeTypeConversion.string2boolean(item.getProperty("px"), false)) {
			return;
		}

		// fill out a TargetRegions object for the current item
		// which has the containing entry, comment and feed regions.
		final TargetRegions targetRegions = TargetRegions.get(rgman, item);

		// update the state
		setCurrentItem(targetRegions);

		// update the UI
		this.updateUi(targetRegions);
	}

	/**
	 * The view state comes from the comment, entry or feed region, in that order of preference,
	 * falling back to the item. The TargetType is computed before the properties because
	 * TargetProperties stores it. The old target is kept as prevTargetProps just before being
	 * replaced, for the fade decision.
	 */
	private final void setCurrentItem(TargetRegions targetRegions) {
		final ViewState regionViewState;
		if (targetRegions.comment != null) {
			regionViewState = targetRegions.comment.getRegionData().getViewState();
			GWT.log("comment region ViewState = " + regionViewState);
		} else if (targetRegions.entry != null) {
			regionViewState = targetRegions.entry.getRegionData().getViewState();
			GWT.log("entry region ViewState = " + regionViewState);
		} else if (targetRegions.feed != null) {
			regionViewState = targetRegions.feed.getRegionData().getViewState();
			GWT.log("feed region ViewState = " + regionViewState);
		} else {
			regionViewState = targetRegions.item.getRegionData().getViewState();
			GWT.log("item region ViewState = " + regionViewState);
		}

		// first, determine the type of item we're now showing
		// (file, entry, comment, etc) as this may have been
		// updated
		this.targetType = TargetType.get(targetRegions);

		// and then store common properties, etc
		final TargetProperties newTargetProps = TargetProperties.get(this.targetType, targetRegions.item, regionViewState);
		GWT.log("New item region " + targetRegions.item.getDataString() + " -> TargetType " + this.targetType + ", TargetProperties "
				+ newTargetProps);
		this.prevTargetProps = this.curTargetProps;
		this.curTargetProps = newTargetProps;
		// The toolbar buttons follow the item's own permissions, converted to the context-menu
		// permission set.
		this.curTargetProps.applyPermissions(ContextMenuTargetPermission.createPermissions(targetRegions.item.getPermissions()), this.middle);

		// update internal state tracking variables
		PADDING = this.targetType.getPadding();

		// show the item id
		this.id.update(curTargetProps.getItemTractionId());
	}

	/**
	 * The middle and id sizes are passed in because the two widgets are measured by updateUi
	 * before the hover is hidden and moved.
	 */
	private final void moveTo(Element e, Rect middleBounds, Rect idBounds) {
		Rect bounds = Geometry.getBounds(e);
		moveTop(bounds);
		moveBottom(bounds);
		moveLeft(bounds);
		moveRight(bounds);
		moveMiddle(bounds, middleBounds);
		moveId(bounds, idBounds);
	}

	private final void moveTop(Rect bounds) {
		// With bounds x=100, y=50, w=200, h=30 and PADDING_ITEM {5,5,3,5}, the top line is placed
		// at x=94, y=44, width 212 and height 1, which spans both side lines.
		Rect rect = new Rect(bounds.x - PADDING[L] - BORDER_WIDTH, bounds.y - PADDING[T] - BORDER_HEIGHT, bounds.w + PADDING[L] + PADDING[R] + (2 * BORDER_WIDTH),
				BORDER_HEIGHT);
		Geometry.setBounds(top, rect);
	}

	private final void moveBottom(Rect bounds) {
		// With the same numbers, the bottom line lands at y=50+30+3=83, with the same x and width
		// as the top line.
		Rect rect = new Rect(bounds.x - PADDING[L] - BORDER_WIDTH, bounds.y + bounds.h + PADDING[B], bounds.w + PADDING[L] + PADDING[R] + (2 * BORDER_WIDTH), BORDER_HEIGHT);
		Geometry.setBounds(bottom, rect);
	}

	private final void moveLeft(Rect bounds) {
		// With the same numbers, the left line sits at x=94, y=45, width 1 and height 30+3+5=38,
		// between the top and bottom lines.
		Rect rect = new Rect(bounds.x - PADDING[L] - BORDER_WIDTH, bounds.y - PADDING[T], BORDER_WIDTH, bounds.h + PADDING[B] + PADDING[T]);
		Geometry.setBounds(left, rect);
	}

	private final void moveRight(Rect bounds) {
		// With the same numbers, the right line sits at x=305; its one pixel ends at 306, where
		// the top line also ends.
		Rect rect = new Rect(bounds.x + bounds.w + PADDING[R], bounds.y - PADDING[T], BORDER_WIDTH, bounds.h + PADDING[B] + PADDING[T]);
		Geometry.setBounds(right, rect);
	}

	private final void moveMiddle(Rect bounds, Rect size) {
		final Rect rect;
		// Entry-level targets get the toolbar straddling the top edge; others get it centred in
		// the bottom padding. With x=100, w=200 and a toolbar 80 wide, x=100+(200+1+5-80)/2=163.
		// For an item with y=50, h=30, B=3 and a toolbar 20 high, y=50+30+1+(3-20)/2=73, since
		// Java integer division truncates -8.5 to -8.
		if (this.targetType.isEntryLevel()) {
			// align at top
			rect = new Rect(bounds.x + ((bounds.w + BORDER_WIDTH + PADDING[R] - size.w) / 2), //
					bounds.y - PADDING[T] - (BOTTOM_HEIGHT / 2) + 2, 0, 0);
		} else {
			rect = new Rect(bounds.x + ((bounds.w + BORDER_WIDTH + PADDING[R] - size.w) / 2), //
					bounds.y + bounds.h + BORDER_HEIGHT + ((PADDING[B] - size.h) / 2), 0, 0);
		}
		Geometry.setPosition(middle, rect);
	}

	private final void moveId(Rect bounds, Rect size) {
		// Aligns the badge's bottom-right corner with the inner padded corner. With x=100, w=200,
		// R=5, y=50, h=30, B=3 and a badge 40 by 12, it lands at 265, 71.
		Rect rect = new Rect(bounds.x + bounds.w + PADDING[R] - size.w, //
				bounds.y + bounds.h + PADDING[B] - size.h, 0, 0);
		Geometry.setPosition(id, rect);
	}

	/**
	 * tractionContextMenu forwards to the Java hover method, passing flags 0 or 1 depending on
	 * tractionIgnoreOpenMenus, and alerts if the call throws. tractionContextMenuHidden calls
	 * menuHidden only when the hidden flag differs from tractionIgnoreOpenMenuExistence.
	 * tractionHoverItem looks up showHoverAtElement on the window at each call, so a page script
	 * that reassigns it after this default, which returns false, takes effect.
	 */
	private native void setupJavascript() /*-{

		var self = this;
		
		$wnd.tractionContextMenu = function(event, id, el) {
			try {
			self.@com.bralatix.gwt.view.client.controls.ItemHover::hover(Lcom/google/gwt/user/client/Event;Ljava/lang/String;Lcom/google/gwt/dom/client/Element;Ljava/lang/String;ZI)(event, id, el, '', false, $wnd.tractionIgnoreOpenMenus ? 0 : 1);
			} catch (err) {
				alert('failed to invoke showHoverAtElement: '+err);
			}
		};
		$wnd.tractionContextMenuHidden = function(id, hidden) {
			if (hidden != $wnd.tractionIgnoreOpenMenuExistence) {
				$wnd.menuHidden();
			}
		};
		$wnd.tractionHoverItem = function(id, el, opts, items, menuId, pos, vposCorner, batch, init, style) {
			return $wnd.showHoverAtElement(id, el, opts, items, menuId, pos, vposCorner, batch, init, style);
		};
		
		$wnd.showHoverAtElement = function(id, el, opts, items, menuId, pos, vposCorner, batch, init, style) {
			return false;
		};
	}-*/;

	/**
	 * The final callback assigns className, which replaces every class on the element, including
	 * "hovered", with 'hover no-hover'.
	 */
	private native void focusContextMenu(final String tractionId, final Element element) /*-{
		var e = element;
		$wnd.tractionHoverItem(tractionId, e, undefined, //
		'v', //
		'ContextMenu', //
		-1, 'lt', //
		$wnd.runTractionContextMenuCallbacks, //
		$wnd.initTractionHoverMenu, function() {
			e.className = 'hover no-hover';
		});
	}-*/;

	/**
	 * Yields "&onsave=value" only when a target, its view state and an onsave parameter all exist;
	 * otherwise it yields an empty string.
	 */
	private final String getOnSaveFromCurrentRegionViewState() {
		if (this.curTargetProps != null && this.curTargetProps.regionViewState != null) {
			final String onsave = this.curTargetProps.regionViewState.getParameter("onsave");
			if (onsave != null) {
				return "&onsave=" + onsave;
			} else {
				return "";
			}
		} else {
			return "";
		}
	}

	/**
	 * Yields an empty string with no target, else "&topLevel=true" or "&topLevel=false".
	 */
	private final String getTopLevelFromCurrentTarget() {
		if (this.curTargetProps == null) {
			return "";
		} else {
			return "&topLevel=" + (this.curTargetProps.isTopLevel ? "true" : "false");
		}
	}

	/**
	 * Reached through window.tractionContextMenu. It performs no hovering; it hands
	 * SubmitFeedbackDialog a Throwable that records the event type, item, element tag and perms.
	 */
	private final void hover(final Event event, final String item, final Element elm, final String perms, final boolean exactEntry, final int flags) {
		SubmitFeedbackDialog.handle(new Throwable("OLD hover invoked: " + event.getTypeInt() + " item=" + item + " elm=" + elm.getTagName() + " perms=" + perms));
	}

	private final boolean isCurrentFeedRegion(final FeedRegion feed) {
		final String uniqueId = feed.getUniqueId();
		// A feed without a unique id never counts as current, even when feedUniqueId is also null.
		return uniqueId != null && uniqueId.equals(this.feedUniqueId);
	}

	/**
	 * Scans every feed region element in the document and returns the first whose key equals the
	 * current item id. Elements that fail to become a Region are logged and skipped; the result is
	 * null when none match or no target exists.
	 */
	private final FeedRegion getCurrentFeedRegion() {
		if (this.curTargetProps == null) {
			return null;
		}

		final Element[] feedElements = Region.findRegions('f', Document.get()).elements();
		for (final Element elm : feedElements) {
			final Region region = Region.create(elm);
			if (region == null) {
				GwtUtil.consoleWarn("Failed to construct a Region for element already identified as a feed region " + elm);
			} else {
				final FeedRegion feedRegion = region.isFeedRegion();
				if (this.curTargetProps.isSameRegion(feedRegion)) {
					return feedRegion;
				}
			}
		}

		return null;
	}

	private final void updateUi(final TargetRegions targetRegions) {

		// clear any currently hovered element
		if (this.curHovered != null) {
			// Only one element at a time carries the "hovered" class, so the previous one is
			// cleared before a new one is chosen.
			ElementPanel.toggleStyleName(this.curHovered, "hovered", false);
		}

		// default to hovering over this item
		Element rgElement = targetRegions.item.getElement();

		// if the target type is not item level
		if (this.targetType.isEntryLevel()) {

			// and we have an entry region
			if (targetRegions.entry != null) {

				// and the item also has the entry as a prefix on it's id
				// i.e entry -> blah.1 item -> blah.1.01
				if (targetRegions.item.getKey().startsWith(targetRegions.entry.getKey())) {

					// then use the element from the entry region for display
					rgElement = targetRegions.entry.getElement();
				} else {

					// otherwise, keep the item's element and use the item padding
					PADDING = PADDING_ITEM;
				}
			}
		}

		// if the target type is not item level and we have a comment region
		if (this.targetType.isEntryLevel()) {

			// then use the element from the comment region for display
			// and for finding the context menu
			if (targetRegions.comment != null) {
				// When both exist, a comment region replaces the entry element chosen above,
				// because this check runs second.
				rgElement = targetRegions.comment.getElement();
			}
		}

		// The chosen element is the one outlined, given the context menu, and, in reclassify,
		// searched for a tags region.
		this.curHovered = rgElement;

		// add the css class so it's outlined
		ElementPanel.toggleStyleName(this.curHovered, "hovered", true);

		// attach a context menu on the currently display element
		focusContextMenu(targetRegions.item.getTractionId(), this.curHovered);

		// measure middle and id before positioning,
		// because we're going to position off the offset
		// height and widths here
		final Rect middleBounds = Geometry.getBounds(middle.getElement());
		// The badge is measured through getBoundsOfHidden while the toolbar is measured directly,
		// and both sizes are taken before setVisible(false) hides the widgets.
		final Rect idBounds = Geometry.getBoundsOfHidden(id.getElement());

		// hide by default so when we move
		// we don't see anything
		setVisible(false);

		// move the hover to above/below the currently
		// displayed element
		Element surroundElement = this.curHovered;

		// In feeds, entry-level outlines surround the chosen element's parent instead of the
		// element itself.
		if (targetType.isEntryLevel() && targetRegions.feed != null) {
			surroundElement = surroundElement.getParentElement();
		}

		// position the box
		moveTo(surroundElement, middleBounds, idBounds);

		// if the item props have hover set to true
		final boolean hover = ParseProperty.asBoolean(targetRegions.item, "hover", true);
		// The item's "hover" property defaults to true; false keeps everything hidden even though
		// the position was already updated.
		if (hover) {
			// if we're in a feed, show only when it's expanded. otherwise, show immediately
			if (targetRegions.feed != null) {
				// Remembered even when the feed is collapsed, so onFeedExpand can show the hover
				// once that same feed expands.
				this.feedUniqueId = targetRegions.feed.getUniqueId();
				if (targetRegions.feed.isExpanded()) {
					setVisible(true);
				}
			} else {
				setVisible(true);
			}
		} else {
			// otherwise ensure it's not visible
			setVisible(false);
		}
	}

	/**
	 * Requires a current target, since the command is sent with curTargetProps.itemId.
	 */
	private final void execute(final DomEvent<?> event, final String command) {
		execute_(event.getNativeEvent(), command, this.curTargetProps.itemId);
	}

	/**
	 * Hands the native event, command name, a false flag and the item id to the page-level
	 * tractionMenuCallback function.
	 */
	private final static native void execute_(final NativeEvent event, final String command, final String itemId) /*-{
		$wnd.tractionMenuCallback(this, event, command, false, itemId);
	}-*/;

	/**
	 * Pushes the page's entry ids to the page before showing the menu for the current item id.
	 */
	private final void showMenu(final NativeEvent event) {
		final String ids = ViewEngine.findEntryIdsForPageAction();
		setEntryIdsForViewActions(ids);
		showMenu_(event, this.curTargetProps.itemId);
	}

	private final native void setEntryIdsForViewActions(final String entryIds) /*-{
		$wnd.setEntryIdsForViewActions(entryIds);
	}-*/;

	/**
	 * Exposes the native event as window.event before calling the page's showMenu.
	 */
	private final native void showMenu_(final NativeEvent event, final String itemId) /*-{
		$wnd.event = event;
		$wnd.showMenu(itemId);
	}-*/;

	/**
	 * Lookups use the id suffixed with ".00" when it has no period, but the inline editor and
	 * dialog receive the unsuffixed curTargetProps.itemId. A cached LabelSelector is preferred,
	 * then an inline editor on a tags region inside curHovered, else a LabelDialog placed at
	 * curHovered. It always reports the event handled.
	 */
	private final boolean reclassify(String urlEncodedItemId, String opttype) {

		// ItemId can either be item or title. Need to verify/set the
		// correct itemId before returning back.
		if (urlEncodedItemId.indexOf('.') == -1) {
			urlEncodedItemId += ".00";
		}

		// if we have a cached editor use it
		final LabelSelector sidebarEditor = LabelSelector.getCurrent(urlEncodedItemId);
		if (sidebarEditor != null) {
			sidebarEditor.edit();
		} else {
			// check for a 't' element in the hovered item
			final Element tagsElement = Region.findFirstRegion('t', urlEncodedItemId, this.curHovered);
			Project contextProject = ViewEngine.getProject();
			// Without a page project, the project name is taken from the current item id; if that
			// also fails, the editors receive a null project.
			if (contextProject == null) {
				String projectName = TractionId.getProjectFromTractionId(curTargetProps.itemId);
				if (projectName != null) {
					contextProject = new Project(projectName);
					System.err.println("Got project=" + contextProject + " from curItem=" + curTargetProps.itemId);
				}
			}
			if (tagsElement != null) {
				InlineLabelEditor.edit(this.curTargetProps.itemId, contextProject, tagsElement);
			} else {
				final LabelDialog dialog = new LabelDialog(this.curTargetProps.itemId, contextProject);
				dialog.showAt(this.curHovered);
			}
		}

		// event handled
		return true;
	}

	private final class OutOfBodyHandler implements MouseOutHandler {
		@Override
		public void onMouseOut(final MouseOutEvent event) {
			final EventTarget target = event.getRelatedTarget();
			// A null related target, as when the pointer leaves the window, also hides the hover,
			// as does moving onto anything outside the middle toolbar.
			if (target == null || (!ItemHover.this.middle.getElement().isOrHasChild(Element.as(target)))) {
				// they've moved out of the hover element
				setVisible(false);
			}
		}
	}

	/**
	 * Records where setProxyFormProperties found proxy title and description data; NONE makes
	 * getProxyFormDialogProperties throw.
	 */
	private enum ProxyFormPropertiesSource {
		ITEM_REGION, FEED_REGION, NONE;
	}

	private final class MiddleClickHandler implements ClickHandler {
		@Override
		public void onClick(final ClickEvent event) {
			// Proxy targets, FILE and EXTERNAL, open proxy form dialogs; every other type runs
			// commands or local dialogs.
			if (ItemHover.this.curTargetProps.type.isViaProxy()) {
				handleClickOnProxiedContent(event);
			} else {
				handleClickOnTractionContent(event);
			}

		}

		/**
		 * Schedule, edit and more map to null, so handleClickOnProxiedContent ignores them; edit
		 * and more are hidden for proxies by applyPermissions anyway.
		 */
		private final String getProxiedContentActionForm(final ClickEvent event) {
			final Object source = event.getSource();

			if (source == ItemHover.this.middle.comment) {
				return "extcomment";
			} else if (source == ItemHover.this.middle.task) {
				return "exttask";
			} else if (source == ItemHover.this.middle.share) {
				return "extshare";
			} else if (source == ItemHover.this.middle.describe) {
				return "file_description";
			} else if (source == ItemHover.this.middle.tag) {
				return "extreclassify";
			}

			return null;
		}

		/**
		 * Source properties are gathered first and a NONE source throws for every form name, not
		 * just extshare. Titles are then added per form. For file_description, desc_a_ tokens are
		 * copied, and a default onsave is filled last. With desc_a_form=foo and desc_a_x=1,
		 * formName becomes "foo" and the map holds form=foo and x=1.
		 */
		private final HashMap<String, String> getProxyFormDialogProperties(String formName) {
			final HashMap<String, String> properties = new HashMap<String, String>();
			final ProxyFormPropertiesSource propSource = setProxyFormProperties(properties);

			GWT.log("set proxy form properties from " + propSource);
			switch (propSource) {
			case ITEM_REGION:
				if ("extshare".equals(formName)) {
					properties.put("title", i18n.core.extshare_dialog_title_file());
				}
				break;
			case FEED_REGION:
				if ("extshare".equals(formName)) {
					properties.put("title", i18n.core.extshare_dialog_title_search_result());
				}
				break;
			case NONE:
				throw new GwtTractionRuntimeException("Unable to find the data to use to launch the 'extshare' proxy form dialog (no proxy ID?).");
			default:
				break;
			}

			if ("exttask".equals(formName)) {
				properties.put("title", i18n.core.gwtrpc_add_task());
			}

			if ("file_description".equals(formName)) {
				final GetProperty rtProps = ItemHover.this.curTargetProps.getRegionTokenProperties();
				// The form name can be replaced by the "desc_a_form" property. Every desc_a_
				// property is copied with the prefix stripped, so "desc_a_form" also ends up in
				// the map as "form". launchProxyFormDialog then keeps that entry.
				formName = ParseProperty.asString(rtProps, "desc_a_form", formName);

				// A token named desc_a_onsave lands as onsave and so suppresses the default added
				// below.
				for (final String propName : rtProps.getPropertyNames()) {
					if (propName != null && propName.startsWith("desc_a_")) {
						properties.put(propName.substring("desc_a_".length()), rtProps.getProperty(propName));
					}
				}
			}

			// if we don't have an onsave property use the default
			if (properties.get("onsave") == null) {
				// Here formName is the value after any desc_a_form replacement.
				properties.put("onsave", getDefaultOnSave(formName));
			}

			return properties;
		}

		private void handleClickOnProxiedContent(final ClickEvent event) {
			final String formName = getProxiedContentActionForm(event);
			if (formName == null) {
				return;
			}

			// get any form params that have been set
			launchProxyFormDialog(formName, getProxyFormDialogProperties(formName));
		}

		/**
		 * Item-region tokens take priority; the feed region is searched only when neither pT nor
		 * pD is set.
		 */
		private final ProxyFormPropertiesSource setProxyFormProperties(final HashMap<String, String> properties) {
			// figure out the source
			if (setFormPropertiesFromCurrentItemRegion(properties)) {
				return ProxyFormPropertiesSource.ITEM_REGION;
			} else if (setFormPropertiesFromCurrentFeedRegion(properties)) {
				return ProxyFormPropertiesSource.FEED_REGION;
			} else {
				return ProxyFormPropertiesSource.NONE;
			}
		}

		private final void launchProxyFormDialog(final String form, final HashMap<String, String> properties) {
			// set the form property unless the region already supplied one
			if (!properties.containsKey("form")) {
				properties.put("form", form);
			}

			// ensure the proxy id has been set
			properties.put("default_property__proxy_id", ItemHover.this.curTargetProps.getProxyId());

			// now show the dialog
			final ProxyFormDialog dialog = new ProxyFormDialog(properties);
			// May pass null when no feed region in the document has a key equal to the item id.
			dialog.setFeedRegion(getCurrentFeedRegion());
			dialog.render();
		}

		/**
		 * Either pT or pD alone is enough to count the item region as the source; only the present
		 * values are copied.
		 */
		private final boolean setFormPropertiesFromCurrentItemRegion(final HashMap<String, String> properties) {
			final String proxyTitle = ItemHover.this.curTargetProps.getRegionTokenProperty("pT");
			final String proxyDesc = ItemHover.this.curTargetProps.getRegionTokenProperty("pD");

			// nothing useful loaded?
			if (proxyTitle == null && proxyDesc == null) {
				return false;
			}

			if (proxyTitle != null) {
				properties.put("default_property__proxy_title", proxyTitle);
			}

			if (proxyDesc != null) {
				properties.put("default_property__proxy_desc", proxyDesc);
			}

			return true;
		}

		/**
		 * Once a matching feed exists, this always succeeds and copies the inner HTML of its
		 * .snippet and .external-title elements.
		 */
		private final boolean setFormPropertiesFromCurrentFeedRegion(final HashMap<String, String> properties) {
			final FeedRegion fr = getCurrentFeedRegion();
			if (fr == null) {
				return false;
			}

			final String desc = GQuery.$(".snippet", fr.getElement()).html();
			final String title = GQuery.$(".external-title", fr.getElement()).html();

			properties.put("default_property__proxy_desc", desc);
			properties.put("default_property__proxy_title", title);

			return true;
		}

		/**
		 * The region's onsave token wins; otherwise the REFRESH_VIEW value is used.
		 */
		private final String getDefaultOnSave(final String form) {
			// check the region's onsave property
			{
				final String onSave = ItemHover.this.curTargetProps.getRegionTokenProperty("onsave");
				if (onSave != null) {
					return onSave;
				}
			}

			// default to refresh
			return OnSaveMode.REFRESH_VIEW.value;
		}

		/**
		 * Comment and Edit produce command names sent through execute. Tag, task, schedule and
		 * more act directly. Share and describe set no command here, so their clicks do nothing
		 * for non-proxy targets.
		 */
		private final void handleClickOnTractionContent(final ClickEvent event) {
			String command = null;
			final Object source = event.getSource();

			if (source == ItemHover.this.middle.comment) {
				command = "Comment";
			} else if (source == ItemHover.this.middle.tag) {
				reclassify(ItemHover.this.curTargetProps.itemId, null);
			} else if (source == ItemHover.this.middle.task) {
				renderTaskItemDialog();
			} else if (source == ItemHover.this.middle.schedule) {
				renderScheduleItemDialog();
			} else if (source == ItemHover.this.middle.edit) {
				// Exact-version items use UpdateExact so the edit applies to that version.
				if (ItemHover.this.curTargetProps.isExactVersion) {
					command = "UpdateExact";
				} else {
					command = "Update";
				}

				GWT.log("Update command = '" + command + "' for target type " + ItemHover.this.targetType);
			} else if (source == ItemHover.this.middle.more) {
				showMenu(event.getNativeEvent());
			}

			if (command != null) {
				execute(event, command);
			}
		}

		private final void renderTaskItemDialog() {
			TaskItemDialog.createDefault(getUrlEncodedItemId(), isTopLevel()).render();
		}

		private final void renderScheduleItemDialog() {
			ScheduleItemDialog.createDefault(getUrlEncodedItemId(), isTopLevel()).render();
		}

		/**
		 * Uses the same ".00" suffixing as ensureItemId, so a title id "abc" is passed to the
		 * dialogs as "abc.00".
		 */
		private final String getUrlEncodedItemId() {
			String urlEncodedItemId = ItemHover.this.curTargetProps.itemId;
			if (urlEncodedItemId.indexOf('.') == -1) {
				urlEncodedItemId = urlEncodedItemId + ".00";
			}
			return urlEncodedItemId;
		}

		/**
		 * Reads the top-level flag captured when the current target was set, not the live region.
		 */
		private final boolean isTopLevel() {
			return ItemHover.this.curTargetProps.isTopLevel;
		}

	}
}
