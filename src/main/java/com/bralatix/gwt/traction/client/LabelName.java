package com.bralatix.gwt.traction.client;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.safehtml.shared.UriUtils;
import com.bralatix.gwt.traction.client.util.CookiePrefs;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Objects;

/**
 * The Traction Label Name consists of an optional Project,
 * a Type of Label (e.g. Topic, Status, etc.) and the name itself.
 *
 */
public class LabelName implements ViewContent, Searchable {
    
  public static final String PROJECT_QUALIFIER = "::";
  public static final String PROJECT_QUALIFIER_SLASH = "//";
  public static final String DELIMITER_NORMAL = ":";
  public static final String DELIMITER_HASH = "#";
  public static final String DELIMITER_SLASH = "/";
  public static final String PREFIX_CREATE = "+"; //NOI18N
  
  /**
   * Compares parsed label strings, ignoring the new-label marker. Labels of two
   * different projects never compare as equal.
   */
  public static final Comparator<String> PARSING_COMPARATOR = new Comparator<String>() {
    // Null sorts after any non-null string. The result is not a consistent ordering: any two
    // unequal labels return 1 whichever way round they are passed, so only the 0 result is
    // meaningful.
    public int compare(String s1, String s2) {
      if (s1 == null) {
        if (s2 == null) {
          return 0;
        } else {
          return 1;
        }
      }

      if (s2 == null) {
        return -1;
      }

      // Both sides are parsed without a context project, so only an explicit "::Project" qualifier
      // sets a project here.
      LabelName la = parseSingle(null, s1, false);
      LabelName lb = parseSingle(null, s2, false);

      // Different projects only count as different when both strings name one. A label with no
      // project still matches the same local name in any project.
      if (la.getProject() != null && lb.getProject() != null &&
              !la.getProject().equals(lb.getProject())) {
        return -1;
      }
      
      // These parsed copies are local, so clearing the project and the new marker cannot affect
      // the caller's labels.
      la.setProject(null);
      lb.setProject(null);
      la.setNew(false);
      lb.setNew(false);
      
      return la.equals(lb) ? 0 : 1;
    }
  };

  
  /** 
   * Convenience method to find case-insensitive matches on local names
   * @param maxresults The maximum number of results to return
   */
  public static final ArrayList<LabelName> findLabelMatches(ArrayList<LabelName> list, String query,
          String pattern, int maxresults) {
    return GwtUtil.findMatches(list, query, pattern, maxresults);
  }

  /**
   * Parse the space-delimited rapid selector value into individual LabelNames
   */
  public static final ArrayList<LabelName> parse(Project contextProject, String rs) {
    ArrayList<LabelName> ret = new ArrayList<LabelName>();
    ArrayList<String> parts = GwtUtil.splitQuoted(rs);
    for (String part : parts) {
      if (!part.isEmpty()) {
        ret.add(parseSingle(contextProject, part, false));
      }
    }
    return ret;
  }

  /**
   * Parse a label from the text into Project name (if specified) and Label Local Name.
   *
   * @param contextProject The Project in which the label applies, such as an Entry's
   *                       Project. If the text names no project, the label gets this
   *                       project and a leading "ProjectName:" is stripped from the label.
   * @param str The string to parse, such as LabelLocalName, :LabelLocalName or
   *            ::ProjectName:LabelLocalName. A leading "+" marks a new label.
   * @param allowSingleColonProject false if the project name is delimited with double
   *            colons ("::"), or true if single colon will work.
   */
  public static final LabelName parseSingle(Project contextProject, String str,
          boolean allowSingleColonProject) {
    // Quotes are stripped first, so ":\"Label Name\"" parses to the local name Label Name.
    str = str.replace("\"", "");
    int cc = GwtUtil.indexOfFirst(str, PROJECT_QUALIFIER, PROJECT_QUALIFIER_SLASH, 0);
    // This assumes the found qualifier is two characters long. "::" and "//" both are.
    int ccplus = cc+PROJECT_QUALIFIER.length();
    // A single ":" or "/" only counts as a project delimiter at index 0, or at index 1 after a
    // "+".
    if (cc==-1 && allowSingleColonProject) {
      cc = GwtUtil.indexOfFirst(str, DELIMITER_NORMAL, DELIMITER_SLASH, 0);
      if (isColonOrPlusColon(cc, str)) {
        ccplus = cc+1;
      } else {
        cc=-1;
      }
    }
    int c;
    String projName = null;
    if (cc != -1) { //Found ::
      // The search starts after the qualifier. For "::Proj:Name" that gives cc=0, ccplus=2 and
      // c=6, so projName becomes "Proj".
      c = GwtUtil.indexOfFirst(str, DELIMITER_NORMAL, DELIMITER_SLASH, ccplus);
      if (c != -1) { //and another colon
        projName = str.substring(ccplus, c);
      } else if (isColonOrPlusColon(cc, str)) { //have no :, have :: at beginning, so type and name are missing
        projName = str.substring(ccplus);
        return new LabelName(new Project(projName), null);
      } else {
        c = cc; //Ignore label type
      }
    } else {
      c = GwtUtil.indexOfFirst(str, DELIMITER_NORMAL, DELIMITER_SLASH, 0);
    }

    String label;

    // Without a project qualifier, text is only cut at a delimiter in position 0 (or 1 after "+").
    // "Status:Open" therefore keeps the whole string as its label.
    if ((cc != -1 && c != -1) || isColonOrPlusColon(c, str)) {
      label = str.substring(c+1);
    } else {
      label = str;
    }

    if (projName == null && contextProject != null) {
      projName = contextProject.getName();
      if (projName != null) {
        // With context project "Proj", the label "Proj:Name" becomes "Name". This prefix check is
        // case-sensitive.
        if ((0 == GwtUtil.indexOfFirst(label, projName+DELIMITER_NORMAL, projName+DELIMITER_SLASH, 0))) {
          label = label.substring(projName.length()+1);
        }
      }
    }

    // Slashes become colons, so "a/b" and "a:b" yield the same local name.
    label = label.replace(DELIMITER_SLASH, DELIMITER_NORMAL);

    LabelName ret = new LabelName(projName != null ? new Project(projName) : null, label);
    
    // The "+" marker is read from the original string, after quotes are removed but before any
    // other stripping.
    if (str.trim().startsWith(PREFIX_CREATE)) {
      ret.isNew = true;
    }
    return ret;
  }

  private static final boolean isColonOrPlusColon(int colonIndex, String str) {
    return colonIndex == 0 || (colonIndex == 1 && str.charAt(0) == '+');
  }
  
  protected Project project;
  protected String typePrefix;
  protected String name;
  protected String desc;
  protected String id;
  protected String iconUrl;
  protected boolean active;
  protected boolean isNew = false;
  
  public LabelName() {}
  
  public LabelName(String name, String id) {
    this(null, name, id, null);
  }
  
  public LabelName(Project project, String name) {
    this(project, name, null, null);
  }
  
  public LabelName(Project project, String name, String id) {
    this(project, name, id, null);
  }
  
  public LabelName(Project project, String name, String id, String icon) {
    this(project, name, id, icon, null);
  }
  
  public LabelName(Project project, String name, String id, String icon, String desc) {
    this(project, name, id, icon, desc, true);
  }
  
  public LabelName(Project project, String name, String id, String icon, String desc, boolean active) {
    this(project, name, id, icon, desc, active, null);
  }
  
  /**
   * The type argument is stored as typePrefix.
   */
  public LabelName(Project project, String name, String id, String icon, String desc, boolean active, String type) {
    this.project = project;
    this.typePrefix = type;
    this.name = name;
    this.id = id;
    this.iconUrl = icon;
    this.desc = desc;
    this.active = active;
  }
  
  public static final LabelName newLabel(Project project, String name) {
    LabelName ret = new LabelName(project, name);
    ret.isNew = true;
    return ret;
  }
  
  public static final LabelName newLabel(Project project, String name, boolean activeStatus) {
    LabelName ret = newLabel(project, name);
    ret.active = activeStatus;
    return ret;
  }

  public static final EntryLabelName createEntryLabel(EntryDetails details) {
    return new EntryLabelName(details);
  }
  
  public Project getProject() {
    return project;
  }
  
  public void setProject(Project project) {
    this.project = project;
  }
  
  /**
   * @return The local name of the label if it has no project or is in the same project
   * specified by the parameter. Otherwise, the project name and the local name, each
   * preceded by the preferred label delimiter, with a leading "+" for new labels.
   */
  public String getName(Project project) {
    if (this.project == null) {
      return name;
    } else if (project != null && this.project.id == project.id) {
      return name;
    } else {
      // The delimiter comes from a cookie preference, so output can differ between users.
      String delimiter = CookiePrefs.get(CookiePrefs.Preference.LabelDelimiter);
      return (isNew ? PREFIX_CREATE : "") + //NOI18N
              delimiter + this.project.getName() + 
              delimiter + name;
    }
  }
  
  /** Returns the name in the format that includes the label type. */
  public String getNameWithType(Project project) {
    String delimiter = CookiePrefs.get(CookiePrefs.Preference.LabelDelimiter);
    String withType;
    if (this.typePrefix == null || "topic".equalsIgnoreCase(typePrefix)) {
      withType = name;
    } else {
      withType = delimiter + typePrefix + delimiter + name;
    }
    // A label without a project, or in the given project, is returned without a project prefix.
    if (this.project == null || (project != null && this.project.id == project.id)) {
      return withType;
    } else {
      return (isNew ? PREFIX_CREATE : "") + //NOI18N
              delimiter + this.project.getName() + 
              delimiter + withType;
    }
  }
  
  
  public void setName(String name) {
    this.name = name;
  }
  
  public String getDescription() {
    return desc;
  }

  public void setDescription(String desc) {
    this.desc = desc;
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }
  
  public String getId() {
    return id;
  }

  public String getLocalName() {
    return name;
  }
  
  public String getIconUrl() {
    return iconUrl;
  }
  
  public void setIconUrl(String icon) {
    iconUrl = icon;
  }
  
  public String getIconFileName() {
    if (iconUrl == null) {
      return null;
    } else {
      // For a URL with no "/", lastIndexOf gives -1, so the whole string is returned.
      return iconUrl.substring(iconUrl.lastIndexOf("/")+1);
    }
  }
  
  public boolean isNew() {
    return isNew;
  }

  public void setNew(boolean isNew) {
    this.isNew = isNew;
  }

  public boolean isComplete() {
    return name != null && !name.isEmpty();
  }

  public final String getCompletionHtml(String query) {
    return getCompletion(query, null);
  }

  public final String getCompletion(String query, String prefix) {
    if (name == null) {
      // A null name marks a project-only label, so the completion is delegated to the project.
      return project.getCompletionHtml(query);
    } else {
      String text = this.name;
      if (prefix != null) {
        // Only the lowercased prefix is removed. For name "Topic" and prefix "to", the text
        // becomes "pic".
        prefix = prefix.toLowerCase();
        if (text.toLowerCase().startsWith(prefix)) {
          text = text.substring(prefix.length());
        }
      }
      String img = iconUrl != null ? iconUrl : "/images/modern/px.gif"; //NOI18N
      // The URI is sanitized and then HTML-escaped because it is placed into a src attribute.
      img = SafeHtmlUtils.htmlEscape(UriUtils.sanitizeUri(img));
      return "<div>"+GwtUtil.highlightQuery(text, query) + "<img src=\""+img+"\"></div>"; //NOI18N
    }
  }

  @Override public String toString() {
    return "project="+project+" name="+name+" isNew="+isNew+" icon="+iconUrl; //NOI18N
  }

  @Override public boolean equals(Object other) {
    if (!(other instanceof LabelName)) {
      return false;
    }
    
    LabelName o = (LabelName) other;
    // Ids decide equality only when both sides have one. Otherwise the rapid-selector text is
    // compared case-insensitively, with quotes and spaces ignored on the second try.
    if (id != null && o.id != null) {
      return id.equals(o.id);
    } else {
      String rs1 = getRapidSelectorFormat();
      String rs2 = o.getRapidSelectorFormat();
      if (rs1.equalsIgnoreCase(rs2)) {
        return true;
      } else {
        return removeQuotesAndSpaces(rs1).equalsIgnoreCase(removeQuotesAndSpaces(rs2));
      }
    }
  }
  
  @Override public int hashCode() {
    // Equality can rest on id alone or on normalized text alone, so neither can be hashed
    // consistently with equals; all labels share one hash.
    return 0;
  }

  private final String getRapidSelectorFormatForHash() {
    String rs = getRapidSelectorFormat();
    if (rs == null) {
      return null;
    } else {
      return removeQuotesAndSpaces(rs).toLowerCase();
    }
  }
  
  public static final String removeQuotesAndSpaces(String rs) {
      return rs.replace("\"", "").replace(" ", "");
  }

  public static final String removePlusQuotesAndSpaces(String rs) {
      return removeQuotesAndSpaces(rs).replace("+", "");
  }
  
  public boolean isExactMatch(String query) {
    return this.name.equalsIgnoreCase(query);
  }
  
  public boolean isPrefixMatch(String query) {
    // The query is expected to be lowercase already, since only the name is lowercased.
    return query.isEmpty() || this.name.toLowerCase().startsWith(query);
  }
  
  public boolean isInfixMatch(String query) {
    return this.name.toLowerCase().contains(query);
  }

  public boolean isOrderedMatch(String query) {
    return GwtUtil.isOrderedMatch(query, this.name.toLowerCase());
  }

  public boolean isPatternMatch(String pattern) {
    return pattern == null || this.name.toLowerCase().matches(pattern);
  }

  /**
   * Get the string to be displayed in the popup.
   * This will be one of the following:
   *  ::Project
   *  :LabelName
   *  :"Label Name"
   *  +::Project:LabelName
   *  +::Project:"Label Name"
   */
  public String getRapidSelectorFormat() {
    if (name == null) {
      return "::"+project.getName();
    } else {
      String rs = name;
      if (rs.indexOf(' ') != -1) {
        // Names containing a space are quoted so that splitQuoted keeps them as a single token.
        rs = "\""+rs+"\"";
      }
      rs = DELIMITER_NORMAL + rs;
      if (typePrefix != null && !"topic".equalsIgnoreCase(typePrefix)) {
        // The type is put before the name, as in getNameWithType; a topic keeps the plain name.
        rs = DELIMITER_NORMAL + typePrefix + rs;
      }
      if (project != null) {
        rs = PROJECT_QUALIFIER + project.getName() + rs;
      }
      if (isNew) {
        rs = PREFIX_CREATE + rs;
      }
      return rs;
    }
  }

  public TractionId getTractionId() {
    return null;
  }

  /**
   * Like getRapidSelectorFormat() but without the leading delimiter and create marker,
   * and using the given or the preferred Label Delimiter.
   */
  public String getEditFormat(String delimiter) {
    String rs = getRapidSelectorFormat();
    // The "+" and the first delimiter are removed together: 2 characters when the string starts
    // with "+", otherwise 1.
    rs = rs.substring(rs.startsWith(PREFIX_CREATE) ? 2 : 1); //remove leading delimiter
    if (delimiter == null) {
      delimiter = CookiePrefs.get(CookiePrefs.Preference.LabelDelimiter);
    }
    
    // Every ":" is replaced, including those inside the project qualifier. With "/" as the
    // delimiter, "Proj:Name" becomes "Proj/Name".
    return rs.replace(DELIMITER_NORMAL, delimiter);
  }

  public String getType() {
    return typePrefix;
  }
}
