/*
 * Decides whether the page offers insertable widgets and, when it does, stores them grouped in the
 * scope for later lookup. isTrue gets the supported renderers from WidgetEdit, sorts a copy by
 * descending priority and then natural order, and buckets them by their "group" configuration
 * property. Each bucket is wrapped with its group info from the token factory, and a blank or
 * "other" name goes to one catch-all group. The collection is stored under VAR_GROUPS, and
 * getGroup and getCurrentGroups read it back, so they only see groups after isTrue has returned
 * true in that scope.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.TokenRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;
import tsi.config.TokenFactory;
import tsi.sdk.settings.containers.WidgetEdit;

/**
 * Test for groups of widgets which can be inserted into journal page
 * and logic to store those for later retrieval.
 */
public final class InsertWidgetTag extends BooleanScopeTag {

	public InsertWidgetTag(Configuration config) {
		super(config);
	}
	/**
	 * Scope variable key under which isTrue stores the SimpleGroupCollection and from which the
	 * static accessors read it.
	 */
	private final static String VAR_GROUPS = "current.InsertWidgetTag.SimpleGroupCollection";

	/**
	 * Holds the named groups plus one catch-all group, which exists even when it holds no widgets.
	 */
	private static final class SimpleGroupCollection {
		private final Map<String, SimpleGroup> name2group;
		private final SimpleGroup other;

		private SimpleGroupCollection(Map<String, SimpleGroup> name2group, SimpleGroup other) {
			this.name2group = name2group;
			this.other      = other;
		}

		public SimpleGroup getGroup(String groupName) {
			// Uses the same test as the sorting loop, so null, "", "  " or "OTHER" all map to the
			// catch-all group; other names are looked up case-sensitively, and an unknown name
			// gives null.
			if (StringUtils.isBlank(groupName) || "other".equalsIgnoreCase(groupName)) {
				return other;
			}
			return name2group.get(groupName);
		}

		/**
		 * Builds a new list on each call, with the named groups in HashMap order (unspecified) and
		 * the catch-all group always last.
		 */
		public final List<SimpleGroup> getAll() {
			ArrayList<SimpleGroup> ret = new ArrayList<SimpleGroup>();
			ret.addAll(name2group.values());
			ret.add(other);
			return ret;
		}
	}

	private static final class SimpleGroup implements Group {
		private final ConfiguredElement info;
		/**
		 * Already in sorted order, because each bucket was filled while iterating the sorted list.
		 */
		private final List<? extends TokenRenderer> sortedWidgets;

		private SimpleGroup(ConfiguredElement info, List<? extends TokenRenderer> sortedWidgets) {
			this.info          = info;
			this.sortedWidgets = sortedWidgets;
		}

		@Override
		public final ConfiguredElement getWidgetGroupInfo() {
			return info;
		}
		@Override
		public final Iterator<? extends TokenRenderer> getWidgets(Scope s) {
			// The unmodifiable wrapper stops callers from removing widgets through the iterator;
			// the scope argument is not used.
			return Collections.unmodifiableList(sortedWidgets).iterator();
		}

		@Override
		public final String toString() {
			return "SimpleGroup["+info+"]";
		}
	}

	/**
	 * A group of widgets which can be inserted.
	 */
	public static interface Group {
		public ConfiguredElement getWidgetGroupInfo();
		public Iterator<? extends TokenRenderer> getWidgets(Scope s);
	}

	/**
	 * Returns specific group in current page, if we are in it. null otherwise.
	 */
	public final static Group getGroup(Scope scope, String groupName) {
		// Null either when isTrue has not stored a collection in this scope or when no group has
		// that name.
		SimpleGroupCollection groups = getCurrentGroupCollection(scope);
		if (groups == null) return null;
		return groups.getGroup(groupName);
	}

	/**
	 * Returns all creatable groups in current page, if any.
	 */
	public final static List<? extends Group> getCurrentGroups(Scope scope) {
		SimpleGroupCollection coll = getCurrentGroupCollection(scope);
		if (coll != null) return coll.getAll();
		// Callers get an empty list rather than null when no collection has been stored.
		return Collections.emptyList();
	}

	private final static void setCurrentGroupCollection(Scope scope, SimpleGroupCollection groups) {
		scope.setVariable(VAR_GROUPS, groups);
	}

	private final static SimpleGroupCollection getCurrentGroupCollection(Scope scope) {
		return scope.getVariable(VAR_GROUPS, SimpleGroupCollection.class);
	}

	/**
	 * Orders by descending priority, so priority 5 comes before priority 3; when priorities are
	 * equal, the renderers' own compareTo breaks the tie.
	 */
	private final static Comparator<? super TokenRenderer> getComparator() {
		final Comparator<com.bralatix.sdk.ConfiguredElement> priorityComp = ConfiguredElement.getDescendingPriorityOrderComparator();
		return new Comparator<TokenRenderer>() {
			@Override
			public final int compare(TokenRenderer t1, TokenRenderer t2) {
				int c = priorityComp.compare(t1, t2);
				if (c == 0) {
					return t1.compareTo(t2);
				}
				return c;
			}
		};
	}

	@Override
	public final boolean isTrue(Scope scope) {
		SimpleGroupCollection groups = getSimpleGroupCollection(scope);
		// On a null collection nothing is stored, so any collection set earlier in this scope
		// stays in place.
		if (groups == null) return false;
		setCurrentGroupCollection(scope, groups);
		return true;
	}

	private final SimpleGroupCollection getSimpleGroupCollection(Scope scope) {
		List<? extends TokenRenderer> supported = WidgetEdit.getSupportedInsertWidgetTokenRenderers(scope);
		// Only a null list yields false; an empty list still yields true with just an empty
		// catch-all group.
		if (supported == null) return null;

		// We work on a copy of the list in the following...
		
		supported = new ArrayList<TokenRenderer>(supported);

		// Order by descending priority and then by natural order:
		
		Collections.sort(supported, getComparator());

		// Sort widgets into groups
		
		List<TokenRenderer> forOther = new ArrayList<TokenRenderer>();
		Map<String,List<TokenRenderer>> forAll = new HashMap<String,List<TokenRenderer>>();

		// Iterating the sorted copy means each group's list keeps the priority order.
		for (TokenRenderer renderer : supported) {
			String groupName = getGroupName(renderer);
			if (StringUtils.isBlank(groupName) || "other".equalsIgnoreCase(groupName)) {
				forOther.add(renderer);
				continue;
			}

			List<TokenRenderer> forGroup = forAll.get(groupName);
			if (forGroup == null) {
				forGroup = new ArrayList<TokenRenderer>();
				forAll.put(groupName, forGroup);
			}
			forGroup.add(renderer);
		}

		// Transform to group structure as our code expects it to be:

		TokenFactory tokens = ConfigurationManager.getTokenFactory();
		
		Map<String,SimpleGroup> name2group = new HashMap<String,SimpleGroup>();
		for (Map.Entry<String,List<TokenRenderer>> e : forAll.entrySet()) {
			String name = e.getKey();
			// Group info comes from the token factory by group name; the catch-all group uses the
			// name "other".
			ConfiguredElement ce = tokens.getWidgetGroupInfo(name);
			name2group.put(name, new SimpleGroup(ce, e.getValue()));
		}

		return new SimpleGroupCollection(name2group, new SimpleGroup(tokens.getWidgetGroupInfo("other"), forOther));
	}

	/**
	 * Group name from the widget configuration, or null if not set.
	 */
	private final static String getGroupName(TokenRenderer renderer) {
		// Reads the renderer's "group" configuration property and falls back to null when it is
		// absent.
		return SimpleProperties.loadString(renderer.getConfiguration(), "group", null);
	}
}
