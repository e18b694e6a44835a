package com.bralatix.gwt.traction.client;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.ArrayList;

/**
 * Represents a Traction Project.
 */
public final class Project implements ViewContent, Searchable {
  /**
   * Value used as a project name meaning all projects.
   */
  public static final String NAME_WILDCARD_ALL = "*"; //NOI18N

  /**
   * Creates a Project with only a numeric ID and a display name.
   */
  public static final Project fromIdDisplayName(int id, String displayName) {
    Project ret = new Project(id);
    ret.displayName = displayName;
    return ret;
  }

  public String name;
  public String displayName;
  public String url;

  /**
   * The value -1 means no numeric id, and equals then falls back to the name.
   */
  public int id = -1;

  public Project() {
  }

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

  public String getName() {
    return name;
  }

  public String getDisplayName() {
    return displayName != null ? displayName : name;
  }

  public int getId() {
    return id;
  }

  @Override
  public String toString() {
    return name + "(" + id + ")";
  }

  public boolean isExactMatch(String query) {
    // Both name and displayName may be null.
    if (name != null && name.equalsIgnoreCase(query)) {
      return true;
    } else if (displayName != null && displayName.equalsIgnoreCase(query)) {
      return true;
    } else {
      return false;
    }
  }

  public boolean isPrefixMatch(String query) {
    return query.isEmpty()
            || (name != null && name.toLowerCase().startsWith(query))
            || (displayName != null && displayName.toLowerCase().startsWith(query));
  }

  public boolean isInfixMatch(String query) {
    return (name != null && name.toLowerCase().contains(query))
            || (displayName != null && displayName.toLowerCase().contains(query));
  }

  public boolean isOrderedMatch(String query) {
    return (name != null && GwtUtil.isOrderedMatch(query, name.toLowerCase()))
            || (displayName != null && GwtUtil.isOrderedMatch(query, displayName.toLowerCase()));
  }

  public boolean isPatternMatch(String pattern) {
    // Projects ignore patterns, so every project passes the pattern filter.
    return true;
  }

  @Override
  public final String getCompletionHtml(String query) {
    if (displayName != null && name != null && !displayName.equals(name)) {
      return "<table><tr><td class=\"displayname\">" + GwtUtil.highlightQuery(displayName, query) + "</td><td class=\"name\">" + GwtUtil.highlightQuery(name, query) + "</td></tr></table>"; //NOI18N
    } else {
      return GwtUtil.highlightQuery(getDisplayName(), query);
    }
  }

  @Override public boolean equals(Object other) {
    if (!(other instanceof Project)) {
      return false;
    }
    
    Project otherProject = (Project) other;
    // Ids are compared only when both are set. Otherwise names are compared case-insensitively, so
    // Project(5) equals Project("x") when both names are null.
    if (id != -1 && otherProject.id != -1) {
      if (id == otherProject.id) {
        return true;
      } else {
        return false;
      }
    } else {
      if (name == null) {
        if (otherProject.name == null) {
          return true;
        } else {
          return false;
        }
      } else {
        if (name.equalsIgnoreCase(otherProject.name)) {
          return true;
        } else {
          return false;
        }
      }
    }
  }

  @Override
  public int hashCode() {
    // One value for every project: equals matches by id where both have one, else by name, so a
    // project equals both a same-named project without an id and a nameless one with its id.
    return 0;
  }

  /**
   * @return JSON representation with the id and, where set, the name, display name and url.
   */
  public JSONObject asJSONObject() {
    JSONObject obj = new JSONObject();
    // The id is written as a string, and as "-1" when unset.
    obj.put("id", new JSONString("" + id));
    if (name != null) {
      obj.put("name", new JSONString(name));
    }
    if (displayName != null) {
      obj.put("displayName", new JSONString(displayName));
    }
    if (url != null) {
      obj.put("url", new JSONString(url));
    }
    return obj;
  }

  public String getUrl() {
    return url;
  }

  /**
   * Only id and name are exposed to JavaScript.
   */
  public final native JavaScriptObject asJSObject() /*-{
    return { id: this.@com.bralatix.gwt.traction.client.Project::id, name: this.@com.bralatix.gwt.traction.client.Project::name };
  }-*/;

  /**
   * Convenience method to find case-insensitive matches on names
   * @param query The case-insensitive partial name to search
   * @param maxresults The maximum number of results to return
   */
  public static final ArrayList<Project> findProjectMatches(ArrayList<Project> list, String query, int maxresults) {
    return GwtUtil.findMatches(list, query, null, maxresults);
  }

  public static final DisplayValuePairProvider<Project> getIdAsValue() {
    return new DisplayValuePairProvider<Project>() {

      /*@NoI18n*/
      public String getDisplayText(Project p) {
        return p.getDisplayName();
      }

      /*@NoI18n*/
      public String getValue(Project p) {
        return String.valueOf(p.getId());
      }
    };

  }

  public static final DisplayValuePairProvider<Project> getNameAsValue() {
    return new DisplayValuePairProvider<Project>() {
      public String getDisplayText(Project p) {
        return p.getDisplayName();
      }

      public String getValue(Project p) {
        return p.getName();
      }
    };
  }
}
