package com.bralatix.gwt.traction.client;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.bralatix.gwt.traction.client.util.GwtUtil;

public class TractionId implements ViewContent {
    /**
     * Overlay over the plain object built by parseId; fields that are absent read as undefined in
     * script.
     */
    static final class ParsedIDParts extends JavaScriptObject
    {
        protected ParsedIDParts() {
            // no-op
        }

        public Project project() {
            return new Project(projectName());
        }

        public native String projectName () /*-{
            if (this.project) return this.project.name;
            return null;
        }-*/;

        public native int entry () /*-{
            return this.entry;
        }-*/;

        public native String separator () /*-{
            return this.sep;
        }-*/;

        public native int id () /*-{
            return this.id;
        }-*/;

        /**
         * If the cast throws, the object comes back unchanged instead of failing.
         */
        public ParsedIDParts removeItem() {
            try {
                return removeItemImpl().cast();
            }
            catch (RuntimeException e) {
                // likely a nullptr exception in the cast; return the current object
                return this;
            }
        }

        /**
         * Clears any truthy id; an id of 0 is falsy and is left as it is unless negative.
         */
        private native JavaScriptObject removeItemImpl () /*-{
            if (this.id) this.id = null;
            if (this.id < 0) this.id = null;
            return this;
        }-*/;

        public String toPartsString () {
            return "["+projectName()+","+entry()+","+id()+"]";
        }
    };

    /**
     * Static utility returning the project part of an FQID, i.e. the text before the entry/item part.
     */
    public static final native String getProjectFromTractionId (String fqid) /*-{
        return (fqid||"").replace(/\._\d+(?:\.\d+)?$/, "");
    }-*/;


    /**
     * The item id may be wrapped in markup; the pattern takes the first PROJECT, separator, digits
     * and optional ".0digits" group. Returns null when nothing matches.
     */
    private static final native JavaScriptObject parseId (String itemId) /*-{
        var RX_ITEMID = /(?:^|.*?\>|[^A-Za-z0-9_])(([A-Z][A-Z0-9_]+)([\.@\$])(\d+)(?:\.0(\d+))?)(?:$|\<.*?)/i;
        // services may provide HTML around the itemid; extract just the itemid part
        var m = RX_ITEMID.exec(itemId||"");
        return m ? {id:m[5], entry:m[4], sep:m[3], project:{name:m[2]}} : null;
    }-*/;
    
    public static TractionId fromId(String itemId) {
        ParsedIDParts parsedId;
        try {
            // A null from parseId can throw on the cast, so both a null and an exception give
            // null.
            parsedId = parseId(itemId).<ParsedIDParts>cast();
            if (parsedId == null) return null;
        } catch (RuntimeException e) {
            // direct cast to ParsedIdParts fails if the native parseId() returns null
            GwtUtil.logWarning(e, "Failed to cast native Traction.ID");
            return null;
        }

        String sep = parsedId.separator();
        // Only the "." separator keeps the item id; "@" and "$" forms are rejected, and other
        // separators build an id with no item part.
        if (".".equals(sep)) {
            // Built with an empty fqid, so getFqid returns "" rather than the parsed text.
            return new TractionId("", parsedId.project(), parsedId.entry(), parsedId.id());
        }
        else if ("@".equals(sep) || "$".equals(sep)) {
            return null;
        }
        else {
            return new TractionId("", parsedId.project(), parsedId.entry());
        }
    }


    private Project project; // the project
	private int entry;       // the entry in the project (local ID)
	/**
	 * -1 is the "no item" sentinel tested by hasItemId and getName.
	 */
	private int id = -1;     // the numeric id of an index rule or artifact; -1 means null
	private String fqid = null; // the full-qualified canonical reference [e.g. LS.4321.106]
	

	/**
	 * Constructs a new obect instance.
	 */
	public TractionId() {
		// no-op
	}
	
	/**
	 * Constructs a new object instance.
	 */
	public TractionId(String fqid, Project project, int entry) {
        this.fqid = fqid;
		this.project = project;
		this.entry = entry;
	}

	/**
	 * Constructs a new object instance.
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
		return (id != -1);
	}
	
	public String getName() {
		// Throws if project is null. For example a project named LS, entry 4321 and id 106 gives
		// "LS4321.0106".
		String ret = project.getName() + entry;
		if(id != -1)
			ret += ".0" + id;
		return ret;
	}

    public String getFqid() {
        return fqid;
    }

    public JSONObject asJSONObject()
    {
        JSONObject obj = new JSONObject();
        // Null fqid and project are left out, but name is always written, which requires a
        // project.
        if (null != fqid) obj.put("fqid", new JSONString(fqid));
        if (null != project) obj.put("project", project.asJSONObject());
        obj.put("name", new JSONString(getName()));
        obj.put("entry", new JSONString(String.valueOf(entry)));
        // The -1 sentinel is written as "-1" when there is no item.
        obj.put("id", new JSONString(String.valueOf(id)));
        return obj;
    }
}
