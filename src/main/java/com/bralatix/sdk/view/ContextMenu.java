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
 * Provides the state needed to display context menus, such as whether the menu is shown and the permission
 * encoding for entries.
 */
public abstract class ContextMenu {

    /**
     * The name of the scope entry for a current menu instance.
     */
    public static final String VAR_CONTEXT_MENU = "current.ContextMenu";

    /**
     * @param scope the current scope
     * @return the {@link ContextMenu} instance set up in the given scope or a newly created one, guaranteed to be
     *         non-<code>null</code>.
     */
    public final static ContextMenu getOrCreateInstance(final Scope scope) {
        // A single instance per scope is shared through a global variable, so the permission cache
        // is reused across entries.
        ContextMenu cm = scope.getGlobalVariable(VAR_CONTEXT_MENU, ContextMenu.class);
        if (cm == null) {
            cm = scope.getContext().getSdkFactory().createContextMenu();
            scope.setGlobalVariable(VAR_CONTEXT_MENU, cm);
        }
        return cm;
    }

    /**
     * @param scope the current scope
     * @return the {@link ContextMenu} instance set up in the given scope or <code>null</code> if none is found for the
     *         given scope
     */
    public final static ContextMenu getCurrentContextMenu(final Scope scope) {
        return scope.getGlobalVariable(VAR_CONTEXT_MENU, ContextMenu.class);
    }

    private final static boolean shouldDisplayMenu(final Context context) {
        final boolean config =
                SimpleProperties.loadBoolean(context.getUserAgent(), "show_context_menu", true);
        // If the user agent disables the menu, the security check is skipped.
        if (!config) {
            return false;
        }
        return context.getSecurityManager().checkSeeContextMenuQ();
    }

    protected final Context context;

    protected final boolean displayMenu;

    private final Map<String, String> entryPermCache = new HashMap<>();

    /**
     * @param context the context used for user agent settings and permission checks
     */
    public ContextMenu(final Context context) {
        this.context = context;
        this.displayMenu = shouldDisplayMenu(context);
    }

    public final boolean getDisplayMenu() {
        return displayMenu;
    }

    /**
     * Returns the permission char encoding for a context menu on the given entry. The entry-specific part of the
     * encoding is cached per entry.
     * @param e the entry
     * @return a string for the char encoding, which will be empty if the entry is a preview
     */
    public final String getContextMenuPermissionsEncoding(final Entry e) {
        if (e.isPreview()) {
            return "";
        }
        final TractionId permEntryId = e.getTractionId();
        final boolean exactEntry = e.isExact();
        // Exact and non-exact views of the same entry are cached under separate keys, since they
        // use different edit checks.
        String permEntryKey = permEntryId.getName();
        if (exactEntry) {
            permEntryKey += "-exact";
        }
        String entryPerms = entryPermCache.get(permEntryKey);
        final TractionSecurityManager security = context.getSecurityManager();
        final StringBuilder ret = new StringBuilder();
        // Only the entry-specific flags are cached; the R, s and t flags are checked again on
        // every call.
        if (entryPerms == null) {
            final StringBuilder entryPermsBuilder = new StringBuilder();
            if (Comment.shouldShowCommentAction(e, null)) {
                entryPermsBuilder.append('C');
            }
            if (exactEntry ? security.checkEditExactQ(permEntryId) : security.checkEditQ(permEntryId)) {
                entryPermsBuilder.append('c');
            }
            entryPerms = entryPermsBuilder.toString();
            entryPermCache.put(permEntryKey, entryPerms);
        }
        ret.append(entryPerms);
        // The reclassify and author checks do not depend on the entry, so they are not cached.
        if (security.checkReclassifyQ((Project) null)) {
            ret.append('R');
        }
        if (security.checkAuthorQ(null)) {
            if (security.checkUseProjectManagementFeaturesQ()) {
                ret.append("st");
            }
        }
        return ret.toString();
    }

}
