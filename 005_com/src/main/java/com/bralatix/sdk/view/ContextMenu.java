package com.bralatix.sdk.view;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.view.action.Comment;

import java.util.HashMap;
import java.util.Map;

/**
 * One instance is shared per SDL global scope and built through the SDK factory. Entry permission
 * strings are cached on it for the life of that instance.
 */
public abstract class ContextMenu {

    /**
    * The variable Name for the current ContextMenu instance the GlobalVariables.
    */
    public static final String VAR_CONTEXT_MENU = "current.ContextMenu";

    /**
     * Get or create the ContextMenu instance stored in the global variables.
     * This is the method to use during View SDL processing in order to access the ContextMenu
     * @return The ContextMenu instance
     */
    public static final ContextMenu getOrCreateInstance(Scope scope) {
        // Lazily creates and stores the instance, so later calls in the same scope reuse it and
        // its permission cache.
        ContextMenu cm = scope.getGlobalVariable(VAR_CONTEXT_MENU, ContextMenu.class);
        if (cm == null) {
            Context context = scope.getContext();
            cm = context.getSdkFactory().createContextMenu(context);
            scope.setGlobalVariable(VAR_CONTEXT_MENU, cm);
        }
        return cm;
    }

    /**
     * Get the existing ContextMenu instance, or null if there is none
     */
    public static final ContextMenu getCurrentContextMenu(Scope scope) {
        return scope.getGlobalVariable(VAR_CONTEXT_MENU, ContextMenu.class);
    }

    /**
     * Unconditionally determine if the context menu should be displayed
     * @param context the current context
     * @return {@code true} to display the context menu, {@code false} to not display it at all
     */
    private static final boolean shouldDisplayMenu(Context context) {
        // Ensure config doesn't disable the menu
        if (!SimpleProperties.loadBoolean(context.getUserAgent(), "show_context_menu", true)) {
            return false;
        }

        // Ensure the user has the "see context menu" permission
        return context.getSecurityManager().checkSeeContextMenuQ();
    }

    protected final Context context;
    protected final boolean displayMenu;

    private final Map<String,String> entryPermCache = new HashMap<>();

    public ContextMenu(Context context) {
        this.context = context;
        // Computed once at construction, so later changes to config or permissions do not affect
        // this instance.
        this.displayMenu = shouldDisplayMenu(context);
    }

    public final boolean getDisplayMenu() {
        return displayMenu;
    }

    /**
     * Encodes permissions as letters: 'C' comment, 'c' edit, 'R' reclassify, "st" ticket. A
     * preview yields the empty string.
     */
    public final String getContextMenuPermissionsEncoding(Entry e) {

        if (e.isPreview()) {
            // No entry permissions are reported for previews
            return "";
        }

        final TractionId permEntryId = e.getTractionId();
        final boolean exactEntry = e.isExact();

        // Exact and non-exact lookups of the same entry are cached under separate keys, because
        // edit is checked differently for each.
        String permEntryKey = permEntryId.getName();
        if (exactEntry) {
            permEntryKey += "-exact";
        }

        // See check if we have it in the entry perm cache
        String entryPerms = entryPermCache.get(permEntryKey);

        TractionSecurityManager security = context.getSecurityManager();

        // Gather permissions about the viewer's rights to the draft or entry
        StringBuilder ret = new StringBuilder();

        if (entryPerms == null) {

            // We didn't have it cached, so we have to calculate it:
            StringBuilder entryPermsBuilder = new StringBuilder();

            // The display of the comment icon is determined by the Comment class.
            if (Comment.shouldShowCommentAction(e, null)) {
                entryPermsBuilder.append('C');
            }

            if (exactEntry ? security.checkEditExactQ(permEntryId) : security.checkEditQ(permEntryId)) {
                entryPermsBuilder.append('c'); // can edit
            }

            entryPerms = entryPermsBuilder.toString();
            // Add the entry perms to the cache for faster acccess later
            entryPermCache.put(permEntryKey, entryPerms);
        }

        // Add the entry related perms
        ret.append(entryPerms);

        // Reclassify is checked without a specific project.
        if (security.checkReclassifyQ((Project)null)) {
            ret.append('R'); // can reclassify
        }

        // Ticket is checked without a specific project.
        if ((security.checkAuthorQ(null) && security.checkUseProjectManagementFeaturesQ())) {
            ret.append("st"); // can ticket
        }

        return ret.toString();
    }
}
