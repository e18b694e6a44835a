/*
 * Builds the widget groups for inserting widgets. The supported token renderers are copied, sorted
 * by descending priority and then by natural order, and split into buckets by their configured
 * "group" name. Blank or "other" names go to a catch-all group. isTrue stores the resulting
 * collection in the scope, and getGroup and getCurrentGroups read it back for the nested group
 * tags. When no supported renderers are available, the tag is false and nothing is stored.
 */
package core.traction.sdk.edit.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.token.TokenRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;
import tsi.config.TokenFactory;
import tsi.sdk.settings.containers.WidgetEdit;

public final class InsertWidgetTag extends BooleanScopeTag
{
	private static final String VAR_GROUPS = "current.InsertWidgetTag.SimpleGroupCollection";
	
	public interface Group
	{
		public ConfiguredElement getWidgetGroupInfo();
		public Iterable<? extends TokenRenderer> getWidgets(Scope scope);
	}
	
	/**
	 * Holds the named groups together with a separate catch-all group that is not in the map.
	 */
	private static final class SimpleGroupCollection
	{
		private final Map<String, SimpleGroup> name2group;
		private final SimpleGroup other;
		
		private SimpleGroupCollection(Map<String, SimpleGroup> name2group, SimpleGroup other)
		{
			this.name2group = name2group;
			this.other = other;
		}

		public SimpleGroup getGroup(String groupName)
		{
			// Blank and "other" in any case map to the catch-all; any other name is a
			// case-sensitive map lookup that gives null when absent.
			if (StringUtils.isBlank(groupName) || "other".equalsIgnoreCase(groupName))
				return other;
			else
				return name2group.get(groupName);
		}
		
		/**
		 * Named groups come in the HashMap's iteration order, and the catch-all is always appended
		 * last, even when it holds no widgets.
		 */
		public final List<SimpleGroup> getAll()
		{
			ArrayList<SimpleGroup> ret = new ArrayList<>(name2group.values());
			ret.add(other);
			return ret;
		}
	}
	
	private static final class SimpleGroup implements Group
	{
		private final ConfiguredElement info;
		private final List<? extends TokenRenderer> sortedWidgets;
		
		private SimpleGroup(ConfiguredElement info, List<? extends TokenRenderer> sortedWidgets)
		{
			this.info = info;
			this.sortedWidgets = sortedWidgets;
		}
		
		/* (non-Javadoc)
		 * @see core.traction.sdk.edit.tag.InsertWidgetTag.Group#getWidgetGroupInfo()
		 */
		@Override
		public final ConfiguredElement getWidgetGroupInfo()
		{
			return info;
		}
		
		/* (non-Javadoc)
		 * @see core.traction.sdk.edit.tag.InsertWidgetTag.Group#getWidgets(com.bralatix.sdk.sdl.Scope)
		 */
		@Override
		public final Iterable<? extends TokenRenderer> getWidgets(Scope scope)
		{
			// Returns a read-only view of the list that was sorted when the collection was built.
			return Collections.unmodifiableList(sortedWidgets);
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public final String toString()
		{
			return "SimpleGroup["+info+"]";
		}
	}
	
	/**
	 * Returns null when isTrue has not stored a collection in this scope, or when the name matches
	 * no group.
	 */
	public static final Group getGroup(Scope scope, String groupName)
	{
		SimpleGroupCollection groups = getCurrentGroupCollection(scope);
		if (groups == null)
			return null;
		else
			return groups.getGroup(groupName);
	}
	
	public static final List<? extends Group> getCurrentGroups(Scope scope)
	{
		SimpleGroupCollection coll = getCurrentGroupCollection(scope);
		// Gives an empty list when no collection is stored, so callers need no null check.
		if (coll != null)
			return coll.getAll();
		else
			return Collections.emptyList();
	}
	
	// stores the group collection in the scope for the nested group tags
	private final static void setCurrentGroupCollection(Scope scope, SimpleGroupCollection groups)
	{
		scope.setVariable(VAR_GROUPS, groups);
	}
	
	private final static SimpleGroupCollection getCurrentGroupCollection(Scope scope)
	{
		return scope.getVariable(VAR_GROUPS, SimpleGroupCollection.class);
	}
	
	private final static Comparator<? super TokenRenderer> getComparator()
	{
		// Higher priority comes first, and equal priorities fall back to the renderers' natural
		// order. For example, priorities 5, 1, 5 put both 5s first, ordered naturally, followed by
		// the 1.
		return ConfiguredElement.getDescendingPriorityOrderComparator()
					.thenComparing(Comparator.naturalOrder());
	}
	
	public InsertWidgetTag(Configuration config)
	{
		super(config);
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag#isTrue(com.bralatix.sdk.sdl.Scope)
	 */
	@Override
	public final boolean isTrue(Scope scope)
	{
		SimpleGroupCollection groups = getSimpleGroupCollection(scope);
		
		if (groups == null)
			return false;
		else
		{
			setCurrentGroupCollection(scope, groups);
			return true;
		}
	}
	
	private final SimpleGroupCollection getSimpleGroupCollection(Scope scope)
	{
		List<? extends TokenRenderer> supported = WidgetEdit.getSupportedInsertWidgetTokenRenderers(scope);
		if (supported == null)
			return null;
		
		// copy, sort, partition it into the per group buckets
		supported = new ArrayList<>(supported);
		supported.sort(getComparator());
		
		List<TokenRenderer> forOther = new ArrayList<>();
		Map<String, List<TokenRenderer>> forAll = new HashMap<>();
		
		for (TokenRenderer renderer : supported)
		{
			String groupName = getGroupName(renderer);
			// Uses the same rule as getGroup, so a renderer whose group is "Other" lands in the
			// catch-all that getGroup("OTHER") returns.
			if (StringUtils.isBlank(groupName) || "other".equalsIgnoreCase(groupName))
				forOther.add(renderer);
			else
			{
				// Because the loop walks the sorted list, each bucket stays in sorted order.
				List<TokenRenderer> forGroup = forAll.computeIfAbsent(groupName, k -> new ArrayList<>());
				forGroup.add(renderer);
			}
		}
		
		TokenFactory tokens = ConfigurationManager.getTokenFactory();
		Map<String, SimpleGroup> name2group = new HashMap<>();
		
		for (Map.Entry<String, List<TokenRenderer>> e : forAll.entrySet())
		{
			String name = e.getKey();
			// Each named group's display info is looked up from the token factory by its name.
			name2group.put(name, new SimpleGroup(tokens.getWidgetGroupInfo(name), e.getValue()));
		}
		
		// The catch-all group is always created, even when no renderer falls into it.
		return new SimpleGroupCollection(name2group,
				new SimpleGroup(tokens.getWidgetGroupInfo("other"), forOther));
	}
	
	private final static String getGroupName(TokenRenderer renderer)
	{
		// Reads the "group" setting from the renderer's configuration, with null as the default;
		// null counts as blank, so such renderers go to the catch-all.
		return SimpleProperties.loadString(renderer.getConfiguration(), "group", null);
	}
}
