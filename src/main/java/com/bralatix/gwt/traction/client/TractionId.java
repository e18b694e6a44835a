package com.bralatix.gwt.traction.client;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.bralatix.gwt.traction.client.util.GwtUtil;

public class TractionId implements ViewContent {

  public static final String ID_MARKER_ITEM = ".";
  public static final String ID_MARKER_ATTACHMENT = "@";
  public static final String ID_MARKER_SECTION = "$";

  /**
   * Separates the entry number from the item id in {@link #getName()}.
   */
  public static final String ITEM_ID_MARKER = ID_MARKER_ITEM+"0";
  
  /**
   * An overlay on the object returned by Traction.ID.parseID. The field names project, entry, sep
   * and id must match that object.
   */
  final static class ParsedIDParts extends JavaScriptObject {
    protected ParsedIDParts() {}

    public Project project() {
      return new Project(projectName());
    }

    public native String projectName() /*-{
       return this.project;
    }-*/;

    public native int entry() /*-{
       return this.entry;
    }-*/;

    //ID marker between the entry number and the item part.
    public native String separator() /*-{
       return this["sep"];
    }-*/;

    public native int id() /*-{
        return this["id"];
    }-*/;

    public ParsedIDParts removeItem() {
      try {
        // If the JavaScript call fails it returns null. The cast or a later use of that null may
        // throw, and in that case the unchanged parts are returned.
        return (ParsedIDParts) removeItemImpl().cast();
      } catch (RuntimeException e) {
        return this;
      }
    }

    private native JavaScriptObject removeItemImpl() /*-{
        try {
          return $wnd.Traction.ID.removeItem(this);
        } catch(ex) {
          return null;
        }
    }-*/;
    
    public String toPartsString() {
      return "[" + projectName() + "," + entry() + "," + id() + "]";
    }
  }
  
  public static final native String getProjectFromTractionId(String tractionId) /*-{
      return $wnd.Traction.getProjectFromTractionId(tractionId);
  }-*/;

  private static final native JavaScriptObject parseId(String itemId) /*-{
      return $wnd.Traction.ID.parseID(itemId);
  }-*/;

  /**
   * Creates a TractionId from an entry or item id. Attachment and section ids
   * are not handled and return null, as does an id that cannot be parsed.
   */
  public static TractionId fromId(String itemId) {
    final ParsedIDParts parsedId;
    try {
      // If parseID throws or returns something that cannot be cast, this is logged and null is
      // returned.
      parsedId = (ParsedIDParts) parseId(itemId).cast();
    } catch (RuntimeException e) {
      GwtUtil.logWarning(e, "Failed to cast native Traction.ID");
      return null;
    }
    if (parsedId == null) {
      return null;
    }

    final String sep = parsedId.separator();
    if (ID_MARKER_ITEM.equals(sep)) {
      // The fqid is left empty because the parsed parts carry no server id string.
      return new TractionId("", parsedId.project(), parsedId.entry(), parsedId.id());
    } else if (ID_MARKER_ATTACHMENT.equals(sep) || ID_MARKER_SECTION.equals(sep)) {
      return null;
    } else {
      // Any separator other than item, attachment or section, including none, is treated as a
      // plain entry id.
      return new TractionId("", parsedId.project(), parsedId.entry());
    }
  }

  private Project project;
  private int entry;

  //Item ID if the item id exists, -1 if not
  private int id = -1;
  private String fqid = null;

  public TractionId() {}

  /**
   * @param fqid The server-sent fully-qualified item id string.
   */
  public TractionId(String fqid, Project project, int entry) {
    this.fqid = fqid;
    this.project = project;
    this.entry = entry;
  }

  /**
   * @param fqid The server-sent fully-qualified item id string.
   */
  public TractionId(String fqid, Project project, int entry, int id) {
    this.fqid = fqid;
    this.project = project;
    this.entry = entry;
    this.id = id;
  }

  public Project getProject() {
    return project;
  }

  public int getEntry() {
    return entry;
  }

  public int getId() {
    return id;
  }

  public boolean hasItemId() {
    return id != -1;
  }

  public String getName() {
    // This requires a project. The entry number is appended with no separator.
    String ret = this.project.getName() + entry;
    if (id != -1) {
      ret += ITEM_ID_MARKER + id;
    }

    return ret;
  }

  /**
   * @return The fully qualified id sent by the server.
   */
  public String getFqid() {
    return fqid;
  }

  public JSONObject asJSONObject() {
    JSONObject obj = new JSONObject();
    if (fqid != null) {
      obj.put("fqid", new JSONString(fqid));
    }
    if (project != null) {
      obj.put("project", project.asJSONObject());
    }
    obj.put("name", new JSONString(getName()));
    obj.put("entry", new JSONString(String.valueOf(entry)));
    // The id is written even when it is -1 (no item), as the string "-1".
    obj.put("id", new JSONString(String.valueOf(id)));
    return obj;
  }

}
