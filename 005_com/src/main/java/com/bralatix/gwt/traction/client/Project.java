package com.bralatix.gwt.traction.client;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.ArrayList;

/**
 * Encapsulates an individual project.
 */
public final class Project
	implements ViewContent, Searchable
{

	public static final Project fromIdDisplayName(int id, String displayName) {
		Project ret = new Project(id);
		ret.displayName = displayName;
		return ret;
	}

	/**
	 * Empty constructor required for GWT-RPC serializable classes.
	 */
	public Project() { }

	public Project(int id) {
		this.id = id;
	}

	public Project(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public Project(String name) {
		this.name = name;
	}

	public Project(String name, String displayName) {
		this.name = name;
		this.displayName = displayName;
	}

	/**
	 * Returns the name of the project.
	 *
	 * @return the name of the project
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the display name of the project, falling back to the name.
	 *
	 * @return the display name of the project
	 */
	public String getDisplayName()
	{
		if (displayName != null) {
			return displayName;
		}
		else {
			return name;
		}
	}

	/**
	 * Returns the ID of the project.
	 *
	 * @return the ID of the project
	 */
	public int getId() {
		return id;
	}

	@Override
	public String toString() {
		return name + '(' + id + ')';
	}

	@Override
	public boolean isExactMatch(String query) {
		// Throws NullPointerException when name is null.
		if (name.equalsIgnoreCase(query)) {
			return true;
		}
		else if (displayName != null && displayName.equalsIgnoreCase(query)) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public boolean isPrefixMatch(String query) {
		// An empty query matches everything. The query must already be lower case, since only the
		// names are lowered.
		return query.isEmpty()
			|| name.toLowerCase().startsWith(query)
			|| (displayName != null && displayName.toLowerCase().startsWith(query));
	}

	@Override
	public boolean isInfixMatch(String query) {
		return name.toLowerCase().contains(query)
			|| (displayName != null && displayName.toLowerCase().contains(query));
	}

	@Override
	public boolean isOrderedMatch(String query) {
		return GwtUtil.isOrderedMatch(query, name.toLowerCase())
			|| (displayName != null && GwtUtil.isOrderedMatch(query, displayName.toLowerCase()));
	}

	/**
	 * Every project passes pattern matching.
	 */
	@Override
	public boolean isPatternMatch(String pattern) {
		return true;
	}

	@Override
	public final String getCompletionHtml(String query) {
		// Shows both names only when the display name differs from the name.
		if (displayName != null && !displayName.equals(name)) {
			return "<table><tr><td class=\"displayname\">"+GwtUtil.highlightQuery(displayName, query)+"</td><td class=\"name\">"+GwtUtil.highlightQuery(name, query)+"</td></tr></table>";
		}
		else {
			return GwtUtil.highlightQuery(name, query);
		}
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Project)) {
			return false;
		}
		Project otherProject = (Project) other;
		// When either side has no id (-1), equality falls back to case-insensitive name
		// comparison; otherwise ids decide alone.
		if (id == -1 || otherProject.id == -1) {
			if (name == null) {
				return otherProject.name == null;
			}
			else if (otherProject.name == null) {
				return false;
			}
			else {
				if (name.equalsIgnoreCase(otherProject.name)) {
					return true;
				}
				else {
					return false;
				}
			}
		}
		else if (id == otherProject.id) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// One value for every project: equals matches by id where both have one, else by name, so a
		// project equals both a same-named project without an id and a nameless one with its id.
		return 0;
	}

	public JSONObject asJSONObject() {
		JSONObject obj = new JSONObject();
		// The id is written as a string, so an unset id appears as "-1".
		obj.put("id", new JSONString(""+id));
		if (name != null) {
			obj.put("name", new JSONString(name));
		}
		if (displayName != null) {
			obj.put("displayName", new JSONString(displayName));
		}
		return obj;
	}

	public int id = -1;
	public String name;
	public String displayName;

	public static final ArrayList<Project>
	findProjectMatches(ArrayList<Project> list, String query, int maxresults) {
		return GwtUtil.findMatches(list, query, null, maxresults);
	}

	public static final DisplayValuePairProvider<Project> getIdAsValue() {
		return new DisplayValuePairProvider<Project>() {
			@Override
			public String getDisplayText(Project p) {
				return p.getDisplayName();
			}
			@Override
			public String getValue(Project p) {
				return String.valueOf(p.getId());
			}
		};
	}

	public static final DisplayValuePairProvider<Project> getNameAsValue() {
		return new DisplayValuePairProvider<Project>() {
			@Override
			public String getDisplayText(Project p) {
				return p.getDisplayName();
			}
			@Override
			public String getValue(Project p) {
				return p.getName();
			}
		};
	}

}
