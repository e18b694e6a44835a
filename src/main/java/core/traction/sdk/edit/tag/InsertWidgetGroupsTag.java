/*
 * Loops over the widget groups collected by InsertWidgetTag, optionally filtered and reordered by
 * an "include" list. Before each pass it stores the group, its name and its display name in the
 * scope. setCurrentGroup and getCurrentGroup are the shared access point that the single-group tag
 * and the group token renderer tag also use.
 */
package core.traction.sdk.edit.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class InsertWidgetGroupsTag extends SimpleIteratorLoopTag<InsertWidgetTag.Group>
{
	private static final String VAR_GROUP = "current.InsertWidgetTag.Group";
	private static final String VAR_GROUP_NAME = "insertwidget.group.name";
	private static final String VAR_GROUP_DISPLAY_NAME = "insertwidget.group.displayname";
	private static final String ATTR_INCLUDE = "include";
	
	/**
	 * The group must be non-null, since its info is read directly.
	 */
	public static final void setCurrentGroup(Scope scope, InsertWidgetTag.Group group)
	{
		scope.setVariable(VAR_GROUP, group);
		scope.setVariable(VAR_GROUP_NAME, group.getWidgetGroupInfo().getName());
		scope.setVariable(VAR_GROUP_DISPLAY_NAME, group.getWidgetGroupInfo().getDisplayName());
	}
	
	public static final InsertWidgetTag.Group getCurrentGroup(Scope scope)
	{
		return scope.getVariable(VAR_GROUP, InsertWidgetTag.Group.class);
	}
	
	public InsertWidgetGroupsTag(Configuration config)
	{
		super(config);
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag#getValues(com.bralatix.sdk.sdl.Scope, com.bralatix.sdk.sdl.Scope)
	 */
	@Override
	protected final Iterable<? extends InsertWidgetTag.Group> getValues(Scope scope, Scope localScope)
	{
		// all the groups currently available
		List<? extends InsertWidgetTag.Group> all = InsertWidgetTag.getCurrentGroups(scope);

		// if we don't have an include param, just return all
		String include = getAttributeValue(ATTR_INCLUDE, scope, null);
		// A blank or missing include gives every group in collection order, with the catch-all
		// group last.
		if (StringUtils.isBlank(include))
			return all;

		// a map of the group name -> group
		Map<String, InsertWidgetTag.Group> name2group = new LinkedHashMap<>();
		for (InsertWidgetTag.Group g : all)
		{
			name2group.put(g.getWidgetGroupInfo().getName(), g);
		}
		
		// sort out which names they want first, second and
		// at all
		Set<String> names = new LinkedHashSet<>();
		// The names are parsed into a LinkedHashSet, so duplicates are dropped and the order of
		// first appearance is kept.
		NativeTypeConversion.stringToList(include, names);
		
		// With a wildcard, groups named before "*" come first, then every group not named, then
		// groups named after "*". For groups listed as a, b, c, other, the include "b,*,a" gives
		// b, c, other, a.
		if (names.contains("*"))
		{
			// we have a wild-card, so sort out the names
			List<InsertWidgetTag.Group> before = new ArrayList<>();
			List<InsertWidgetTag.Group> after = new ArrayList<>();
			
			Iterator<String> namesIter = names.iterator();
			boolean star = false;
			while (namesIter.hasNext())
			{
				String name = namesIter.next();
				if ("*".equals(name))
				{
					star = true;
					continue;
				}
				else
					CollectionsUtil.addIfNotNull(name2group.remove(name), star?after:before);
			}
			
			List<InsertWidgetTag.Group> ret = new ArrayList<>();
			ret.addAll(before);
			// The wildcard portion keeps the original order of the groups.
			ret.addAll(name2group.values());
			ret.addAll(after);
			
			return ret;
		}
		else
		{
			// Without a wildcard, only the listed groups appear, in the listed order, and unknown
			// names are dropped, so "x,a" gives just a.
			List<InsertWidgetTag.Group> ret = new ArrayList<>();
			
			for (String name : names)
				CollectionsUtil.addIfNotNull(name2group.get(name), ret);
			
			return ret;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag#modifyScope(com.bralatix.sdk.sdl.Scope, java.lang.Iterable, java.lang.Object, int)
	 */
	@Override
	protected final void modifyScope(Scope scope, Iterable<? extends InsertWidgetTag.Group> values, InsertWidgetTag.Group current, int loopCounter)
	{
		// Runs on each pass, so nested tags see the group for the current iteration.
		setCurrentGroup(scope, current);
	}
}
