package com.bralatix.gwt.traction.client;

import com.google.gwt.core.client.JavaScriptObject;
import com.bralatix.gwt.file.client.Blob;
import com.bralatix.gwt.file.client.File;

/**
 * Wrapper over the browser's FormData object for multipart uploads; instances come only from
 * createInstance.
 */
public class FormData extends JavaScriptObject
{
    protected FormData()
    {
    }

    public static final native FormData createInstance() /*-{ return new FormData(); }-*/;

    public final native void append(String name, String value) /*-{ this.append(name, value); }-*/;

    public final native void append(String name, Blob blob) /*-{ this.append(name, blob); }-*/;

    // Appends the file under its own name.
    public final void append(File file)
    {
        // The file's own name is used as the form field name.
        append(file.getName(), file);
    }
}
