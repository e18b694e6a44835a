package com.bralatix.gwt.traction.client.js;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * The TinyMCE editor's Traction plug-in: the selection bookmark that TinyMCETextEditing's cursor placement moves
 * back to.
 */
public final class TractionPlugin {

    public static JavaScriptObject PLUGIN_BOOKMARK;

    private TractionPlugin() {
    }
}
