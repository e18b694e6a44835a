/*
 * Wraps a RegionData describing one DOM element tagged with an "rg" attribute, and gives static
 * helpers to find such elements and turn them into typed Region objects. create switches on the
 * type character to pick a subclass; the findRegions overloads first select elements whose rg
 * value starts with that character, then filter by id. Instance methods mostly delegate to the
 * shared, final data field. Selection and expansion are plain CSS classes on the element, changed
 * through the instance setters only when the subclass's isSelectable or isExpandable allows it.
 */
package com.bralatix.gwt.regions.client;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.query.client.GQuery;
import com.google.gwt.query.client.Predicate;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.UIObject;
import com.bralatix.gwt.regions.client.event.RegionEventDispatcher;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * Region.java
 *
 * The Region base class.
 *
 */

public abstract class Region implements GetProperty {
	// Region types
	public final static char ENTRY = 'e';
	/**
	 * Each type code is matched as the first character of an element's rg value, both by
	 * findRegions and by create's switch. Codes are case-sensitive, so 'P' (PLACEHOLDER) and 'p'
	 * (PILL), or 'V' and 'v', are different types.
	 */
	public final static char ITEM = 'i';
	public final static char USER = 'u';
	public final static char FEED = 'f';
	public final static char EXPAND = 'x';
	public final static char COMMENT = 'c';
	public final static char TAGS = 't';
	public final static char TASKS = 'k';
	public final static char CHECKBOX = 'o';
	public final static char PILL = 'p';
	public final static char PLACEHOLDER = 'P';
	public final static char BUCKET = 'b';
	public final static char ACTION = 'a';
	public final static char GENERIC = 'g';
	public final static char EVENT = 'v';
	public final static char EVENTS = 'V';
	public final static char HELP = 'h';
	public final static char TABLEROW = 'r';
	public final static char COPY = 'y';

	// Standard region styles
	public final static String CLASS_EXPANDED = "expanded";
	/**
	 * CLASS_SELECTED and CLASS_EXPANDED are the class names that the selection and expansion
	 * methods below test and toggle on the region element.
	 */
	public final static String CLASS_SELECTED = "selected";
	public final static String CLASS_HOVER = "hover";

	////////////////////////////////////////////////////////////////////////
	public static final Region create(RegionData data) {
		// GENERIC, EVENTS and TASKS all map to GenericRegion. A type with no case, PLACEHOLDER
		// included, falls out of the switch and yields null, so callers must handle a null result.
		switch (data.getType()) {
			case GENERIC:
			case EVENTS:
			case TASKS:
				return new GenericRegion(data);
			case HELP:
				return new HelpRegion(data);
			case ENTRY:
				return new EntryRegion(data);
			case ITEM:
				return new ItemRegion(data);
			case BUCKET:
				return new BucketRegion(data);
			case FEED:
				return new FeedRegion(data);
			case USER:
				return new UserRegion(data);
			case TABLEROW:
				return new TableRowRegion(data);
			case ACTION:
				return new ActionRegion(data);
			case EXPAND:
				return new ExpandRegion(data);
			case PILL:
				return new PillRegion(data);
			case CHECKBOX:
				return new CheckboxRegion(data);
			case COMMENT:
				return new CommentRegion(data);
			case TAGS:
				return new TagsRegion(data);
			case EVENT:
				return new EventRegion(data);
			case COPY:
				return new CopyRegion(data);
		}
		return null;
	}

	////////////////////////////////////////////////////////////////////////
	public static final Region create(Element elm) {
		// RegionData.create can return null, in which case no Region is built and null is passed
		// on.
		RegionData rd = RegionData.create(elm);
		return rd != null ? create(rd) : null;
	}

	////////////////////////////////////////////////////////////////////////
	public static final boolean isRegion(Element elm) {
		return RegionData.getRegionAttribute(elm) != null;
	}

	////////////////////////////////////////////////////////////////////////
	public static final GQuery findRegions(final char type) {
		return findRegions(type, Document.get());
	}
		
	////////////////////////////////////////////////////////////////////////
	public static final GQuery findRegions(final char type, Node context) {
		// Matches on the type character only, so for type 'e' the selector "*[rg^=e]" finds "e#12"
		// and "e#123" alike; id filtering is left to the overload that takes an id.
		return GQuery.$("*[rg^=" + type + "]", context);
	}

	////////////////////////////////////////////////////////////////////////
	public static final Element findFirstRegion(char type, Node context) {
		GQuery regions = findRegions(type, context);
		// Returns the first match in the order GQuery returns them, or null when nothing matches.
		return regions.size() > 0 ? regions.get(0) : null;
	}

	////////////////////////////////////////////////////////////////////////
	public static final GQuery findRegions(final char type, final String id) {
		return findRegions(type, id, Document.get());
	}

	////////////////////////////////////////////////////////////////////////
	public static final GQuery findRegions(final char type, final String id, Node context) {
		// For type 'e' and id "12" the prefix is "e#12".
		final String prefix = type + "#" + id;
		GQuery ret = findRegions(type, context).filter(new Predicate() {
			public boolean f(Element e, int index) {
				String rg = e.getAttribute("rg");
				// Requires the prefix to end the value or be followed by '&'. This keeps "e#12"
				// and "e#12&x=1" while rejecting "e#123", which the starts-with selector alone
				// would have kept.
				return rg.equals(prefix) || rg.startsWith(prefix + "&");
			}
		});
		return ret;
	}

	////////////////////////////////////////////////////////////////////////
	public static final Element[] findRegionElements(char type, String id) {
		return findRegionElements(type, id, Document.get());
	}

	////////////////////////////////////////////////////////////////////////
	public static final Element[] findRegionElements(char type, String id, Node context) {
		GQuery ret = findRegions(type, id, context);
		// Same search as findRegions(type, id, context), returned as a plain element array instead
		// of a GQuery.
		return ret.elements();
	}

	////////////////////////////////////////////////////////////////////////
	public static final Element findFirstRegion(char type, String id, Node context) {
		GQuery regions = findRegions(type, id, context);
		// Null when no element carries this type and id.
		return regions.size() > 0 ? regions.get(0) : null;
	}

	////////////////////////////////////////////////////////////////////////
	public static final GQuery findRegions(Region region, Node context) {
		// substring(2) drops the first two characters of the data string. For "e#12" those are the
		// type and '#', leaving "12". Any text after the id stays in the id and must then match
		// exactly or be followed by '&'. A data string shorter than two characters makes substring
		// throw.
		return findRegions(region.getType(), region.getDataString().substring(2), context);
	}

	////////////////////////////////////////////////////////////////////////
	public static final Region getFirstRegion(Region region, Node context) {
		if (region != null) {
			GQuery regions = findRegions(region, context);
			if (regions.size() > 0) {
				// Builds a fresh Region from the first matching element; it is a different object
				// from the region passed in, even when equals reports them equal.
				return Region.create(regions.get(0));
			}
		}
		return null;
	}

	////////////////////////////////////////////////////////////////////////
	public static final boolean isSelected(Element element) {
		return ElementPanel.hasStyleName(element, CLASS_SELECTED);
	}

	////////////////////////////////////////////////////////////////////////
	public static final void setSelected(Element element, boolean selected) {
		ElementPanel.toggleStyleName(element, CLASS_SELECTED, selected);
	}

	/////////////////////////////////////////////////////////////////////////////
	protected final RegionData data;

	/////////////////////////////////////////////////////////////////////////////
	public Region(RegionData data) {
		// The data object is kept for the life of the Region and is read directly by subclasses
		// through this protected field.
		this.data = data;
	}
	
	/////////////////////////////////////////////////////////////////////////////
	public final String getKey() {
		return data.getKey();
	}

	/////////////////////////////////////////////////////////////////////////////
	public final String getProperty(String name) {
		return getProperty(name, false);
	}

	/////////////////////////////////////////////////////////////////////////////
	public final String[] getPropertyNames() {
		HashMap<String, String> props = data.getProperties();
		// Key order follows the HashMap and is unspecified.
		return props.keySet().toArray(new String[props.size()]);
	}

	/////////////////////////////////////////////////////////////////////////////
	public final HashMap<String, String> toHashMap() {
		// Returns a new map, so changes the caller makes to it are not written back to the
		// region's own property map.
		return new HashMap<String, String>(data.getProperties());
	}

	/////////////////////////////////////////////////////////////////////////////
	public final String getEncodedProperty(String name) {
		// Despite the name, this passes decode=true and so returns the ViewState-decoded value,
		// while getProperty(name) returns the raw stored string.
		return getProperty(name, true);
	}

	/////////////////////////////////////////////////////////////////////////////
	public final String getProperty(String name, boolean decode) {
		String value = data.getProperty(name);
		// A missing property stays null instead of being passed to ViewState.decode.
		if (decode && value != null) {
			return ViewState.decode(value);
		}
		return value;
	}

	/////////////////////////////////////////////////////////////////////////////
	public final RegionData getRegionData() {
		return data;
	}

	/////////////////////////////////////////////////////////////////////////////
	public final Element getElement() {
		return data.getElement();
	}

	/////////////////////////////////////////////////////////////////////////////
	public final String getDataString() {
		return data.getDataString();
	}

	/////////////////////////////////////////////////////////////////////////////
	public final String getDataAttribute(String name) {
		// Reads the HTML attribute "data-" + name from the element itself, not the parsed rg
		// properties.
		String attr = getElement().getAttribute("data-" + name);
		// An absent attribute and an empty one are both reported as null.
		return attr != null && !attr.equals("") ? attr : null;
	}

	/////////////////////////////////////////////////////////////////////////////
	public final char getType() {
		return data.getType();
	}

	/////////////////////////////////////////////////////////////////////////////
	public final boolean isInside(UIObject obj) {
		// True when this region's element is the widget's element or lies anywhere inside it.
		return DOM.isOrHasChild(obj.getElement(), getElement());
	}

	/////////////////////////////////////////////////////////////////////////////
	public boolean isSelectable() {
		// Subclasses override this to opt in. With the default false, the instance setSelected
		// does nothing, while the static setSelected(Element, boolean) still toggles the class
		// unconditionally.
		return false;
	}

	/////////////////////////////////////////////////////////////////////////////
	public boolean isSelected() {
		// Reads the class whether or not the region is selectable, so a class set through the
		// static setter is still reported.
		return isSelected(getElement());
	}

	/////////////////////////////////////////////////////////////////////////////
	public void setSelected(boolean selected) {
		if (isSelectable()) {
			setSelected(getElement(), selected);
		}
	}

	/////////////////////////////////////////////////////////////////////////////
	public boolean isExpandable() {
		// Gates setExpanded the same way isSelectable gates setSelected; isExpanded still reads
		// the class either way.
		return false;
	}

	/////////////////////////////////////////////////////////////////////////////
	public boolean isExpanded() {
		return ElementPanel.hasStyleName(getElement(), CLASS_EXPANDED);
	}

	/////////////////////////////////////////////////////////////////////////////
	public void setExpanded(boolean expanded) {
		if (isExpandable()) {
			ElementPanel.toggleStyleName(getElement(), CLASS_EXPANDED, expanded);
		}
	}

	/////////////////////////////////////////////////////////////////////////////
	public boolean isDraggable(Element target, ArrayList<Region> current) {
		// Default refuses every drag; the target element and the already-chosen regions are only
		// of use to overriding subclasses.
		return false;
	}

	/////////////////////////////////////////////////////////////////////////////
	public String getDragCursor() {
		// A CSS cursor keyword, used as the default for draggable subclasses.
		return "move";
	}

	////////////////////////////////////////////////////////////////////////
	public abstract RegionEventDispatcher getEvents();

	/////////////////////////////////////////////////////////////////////////////
	public final boolean equals(Object o) {
		// Equality rests entirely on RegionData.equals, so two Region objects built separately for
		// the same element data compare equal. Declaring it final stops subclasses from changing
		// that.
		if (!(o instanceof Region)) {
			return false;
		}

		Region other = (Region)o;
		if (data.equals(other.data)) {
			return true;
		}

		return false;
	}

	/////////////////////////////////////////////////////////////////////////////
	public EntryRegion isEntryRegion() {
		// Each is*Region method returns null here, so callers test the result for null instead of
		// using instanceof; a subclass can override its matching method to return a typed
		// reference.
		return null;
	}

	/////////////////////////////////////////////////////////////////////////////
	public ItemRegion isItemRegion() {
		return null;
	}

	/////////////////////////////////////////////////////////////////////////////
	public UserRegion isUserRegion() {
		return null;
	}

	/////////////////////////////////////////////////////////////////////////////
	public FeedRegion isFeedRegion() {
		return null;
	}

	/////////////////////////////////////////////////////////////////////////////
	public ExpandRegion isExpandRegion() {
		return null;
	}

	/////////////////////////////////////////////////////////////////////////////
	public CommentRegion isCommentRegion() {
		return null;
	}

	/////////////////////////////////////////////////////////////////////////////
	public TagsRegion isTagsRegion() {
		return null;
	}

	/////////////////////////////////////////////////////////////////////////////
	public CheckboxRegion isCheckboxRegion() {
		return null;
	}

	/////////////////////////////////////////////////////////////////////////////
	public PillRegion isPillRegion() {
		return null;
	}

	/////////////////////////////////////////////////////////////////////////////
	public BucketRegion isBucketRegion() {
		return null;
	}

	/////////////////////////////////////////////////////////////////////////////
	public ActionRegion isActionRegion() {
		return null;
	}

	/////////////////////////////////////////////////////////////////////////////
	public GenericRegion isGenericRegion() {
		return null;
	}

	/////////////////////////////////////////////////////////////////////////////
	public EventRegion isEventRegion() {
		return null;
	}

	/////////////////////////////////////////////////////////////////////////////
	public HelpRegion isHelpRegion() {
		return null;
	}

	/////////////////////////////////////////////////////////////////////////////
	public TableRowRegion isTableRowRegion() {
		return null;
	}

	/////////////////////////////////////////////////////////////////////////////
	public CopyRegion isCopyRegion() {
		return null;
	}

	/////////////////////////////////////////////////////////////////////////////
	public String toString() {
		// Text form is whatever RegionData.toString gives, with nothing added for the subclass.
		return data.toString();
	}

	/////////////////////////////////////////////////////////////////////////////
	public String getTractionIdSpec()  {
		// Null by default; subclasses may override it to supply a value.
		return null;
	}
}
