package com.bralatix.gwt.view.client;

import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.rpc.AsyncSuccessCallback;
import com.bralatix.gwt.view.client.rpc.ViewServiceAsync;
import com.bralatix.gwt.view.client.rpc.ViewServiceFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Centralized collapsed/expanded management for sideboxes.
 */
public final class SideBoxState {

    /**
     * Server-side template that stores the serialized sidebox states.
     */
    private static final String SDL_TEMPLATE = "com.bralatix.sdl.gwtrpc.shared#set-sidebox-collapsed";

    /**
     * Loaded lazily; always read through states() rather than directly.
     */
    private static Map<String, Boolean> states;

    private SideBoxState() {}

    /**
     * Retrieve all states.  If these have not been loaded yet, do that.
     */
    private static Map<String, Boolean> states() {

        if (states == null) {
            states = new HashMap<>();
            // load stored state
            parse(Options.get("SideBox").getString("collapsed", ""));
        }

        return states;
    }

    /**
     * Parse a string representation of the collapsed states.
     */
    private static void parse(String stored) {

        if (stored == null) return;

        for (String pair : stored.split(",")) {
            int eq = pair.indexOf('=');
            // Requires a nonempty key before '='; pairs without '=' or starting with it are
            // skipped.
            if (eq > 0) {
                String id = pair.substring(0, eq).trim();
                // Any value other than "1" reads as expanded, so "a=1,b=0,c=x" gives a collapsed,
                // b and c expanded. A repeated id keeps its last value.
                if (id.length() > 0) states.put(id, "1".equals(pair.substring(eq+1).trim()));
            }
        }
    }

    /**
     * Returns a string representation of all states
     */
    private static String serialize() {

        StringBuilder ret = new StringBuilder();
        for(Map.Entry<String,Boolean> state : states().entrySet()) {
            if (ret.length() > 0) ret.append(',');
            // Writes the format that parse reads, for example "a=1,b=0"; entry order follows the
            // hash map and is not fixed.
            ret.append(state.getKey()).append("=").append(state.getValue() ? '1' : '0');
        }

        return ret.toString();
    }

    /**
     * @return true if the sidebox with the id given is currently collapsed,
     * false otherwise.  If it's not known yet,
     * <i>def</i> is returned.
     */
    public static boolean isCollapsed(String id, boolean def) {

        if (id == null || id.length() == 0) return def;
        Boolean state = states().get(id);
        return state != null ? state : def;
    }

    /**
     * Remember the collapsed state of a sidebox.
     * @param id - the sidebox's id
     * @param collapsed - true to mark it collapsed, false to mark it expanded
     */
    public static void setCollapsed(String id, boolean collapsed) {

        if (id == null || id.length() == 0) return;
        Boolean previous = states().put(id, collapsed);
        // Saves only when the value changed or was new, so repeated calls do not send repeated
        // requests. The whole map is sent each time, not just this id.
        if (previous == null || previous != collapsed) {
            // save it on the server
            HashMap<String, String> variables = new HashMap<>();
            variables.put("sideboxStates", serialize());
            ViewServiceAsync service = ViewServiceFactory.getViewService();
            service.evalSdlTemplate(SDL_TEMPLATE, variables, ViewEngine.state,
                    ViewEngine.skinName,
                    AsyncSuccessCallback.noOp());
        }
    }


}
