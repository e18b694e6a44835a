/*
 * Prepares the scope for a plug-in setup view: it reads the "plugin" URL parameter, looks the
 * plug-in up, picks server, user or project setup from the view configuration, and sets the scope
 * properties that drive the jump navigation before it evaluates the child tags. Each setup path
 * checks admin rights first: server admin for server setup, and admin of the target user or
 * project otherwise. An AuthenticationException from any of them becomes a login prompt followed
 * by ViewCompleteException. The nested enum turns the plug-in's configuration kinds and the
 * caller's rights into a set of modes, then folds that set into the showJump* properties. The
 * user-count threshold is read lazily from the maxSelectUsers attribute and clamped to 5..1000.
 */
package core.traction.sdk.view.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.IntSupplier;

import org.apache.commons.lang3.StringUtils;

public final class PluginEditViewSetupTag extends Tag {

    /**
     * Scope variable holding a link to the server setup of the same plug-in; setServerSetupUrl
     * sets it during user and project setup, and only for server admins.
     */
    private static final String VAR_SERVER_SETUP_URL = "serverSetupUrl";

    /**
     * Each public setModes overload calls the getModes with the same subject type, then passes the
     * result to the private setModes, which writes the scope properties.
     */
    private static enum NavigationMode {
        SERVER, PROJECT, USER_SELF, USER_SELECTOR, USER_SUGGESTER;

        /**
         * Determine which navigation should be displayed based on the provided
         * details. This is used for cases in which there is no known
         * scope/user/project for the requested setup, so no ability to
         * view/visit a specific setup for these.
         */
        public final static void setModes(final Scope scope, final Plugin plugin,
                                          final IntSupplier maxusers_computer)
        {
            setModes(scope, getModes(scope, plugin, maxusers_computer));
        }

        /**
         * Determine which navigation should be displayed based on the provided
         * details. This is used for case in which there is a known
         * user scope.
         */
        public final static void setModes(final Scope scope, final Plugin plugin, final User subject,
                                          final IntSupplier maxusers_computer)
        {
            setModes(scope, getModes(scope, plugin, subject, maxusers_computer));
        }

        /**
         * Determine which navigation should be displayed based on the provided
         * details. This is used for case in which there is a known
         * project scope.
         */
        public final static void setModes(final Scope scope, final Plugin plugin, final Project subject,
                                          final IntSupplier maxusers_computer)
        {
            setModes(scope, getModes(scope, plugin, subject, maxusers_computer));
        }

        /**
         * Modes for server setup, where no user or project is the subject. PROJECT needs project
         * configuration and at least one project the caller administers. With user configuration,
         * a server admin gets USER_SUGGESTER or USER_SELECTOR, and USER_SELF is added when the
         * caller may administer themselves. SERVER is not added on this path.
         */
        public final static Set<NavigationMode> getModes(final Scope scope, final Plugin plugin,
                                                         final IntSupplier maxusers_computer)
        {
            final EnumSet<NavigationMode> modes = EnumSet.noneOf(NavigationMode.class);

            final Context context = scope.getContext();

            if(plugin.hasProjectConfiguration()) {
                if(context.getProjects().getAdministerIterator().hasNext())
                    modes.add(PROJECT);
            }

            if(plugin.hasUserConfiguration()) {
                if(context.getSecurityManager().checkServerAdminQ()) {
                    // The supplier is only evaluated here, for server admins on plug-ins with user
                    // configuration. Example: 30 active admin users against a threshold of 25
                    // gives USER_SUGGESTER, while 20 gives USER_SELECTOR.
                    if(context.getJournal().getAdminUsers().getActive().size() > maxusers_computer.getAsInt())
                        modes.add(USER_SUGGESTER);
                    else
                        modes.add(USER_SELECTOR);
                }

                if(context.getSecurityManager().checkUserAdminQ(context.getUser()))
                     modes.add(USER_SELF);
            }

            return modes;
        }

        /**
         * Modes for user setup. A server admin gets SERVER, PROJECT and one user mode, each
         * according to what the plug-in supports. Anyone else gets at most PROJECT, and only when
         * they administer at least one project and the plug-in has project configuration.
         */
        public final static Set<NavigationMode> getModes(final Scope scope, final Plugin plugin, final User subject,
                                                         final IntSupplier maxusers_computer)
        {
            final EnumSet<NavigationMode> modes = EnumSet.noneOf(NavigationMode.class);

            final Context context = scope.getContext();

            if(context.getSecurityManager().checkServerAdminQ())
            {
                if(plugin.hasServerConfiguration())
                    modes.add(SERVER);
                if(plugin.hasProjectConfiguration())
                    modes.add(PROJECT);
                if(plugin.hasUserConfiguration()) {
                    if(context.getJournal().getAdminUsers().getActive().size() > maxusers_computer.getAsInt())
                        /* show a suggester control */
                        modes.add(USER_SUGGESTER);
                    else
                        /* just stick a user selector for now */
                        modes.add(USER_SELECTOR);
                }
            }
            else
            {
                if(context.getProjects().getAdministerIterator().hasNext()) {
                    if(plugin.hasProjectConfiguration())
                        modes.add(PROJECT);
                }
            }

            return modes;
        }

        /**
         * Modes for project setup: the same as the user variant for server admins. For others,
         * PROJECT depends only on the plug-in having project configuration, with no check of
         * administered projects; getProject has already required admin rights on the subject
         * project.
         */
        public final static Set<NavigationMode> getModes(final Scope scope, final Plugin plugin, final Project subject,
                                                         final IntSupplier maxusers_computer)
        {
            final EnumSet<NavigationMode> modes = EnumSet.noneOf(NavigationMode.class);

            final Context context = scope.getContext();

            if(context.getSecurityManager().checkServerAdminQ())
            {
                if(plugin.hasServerConfiguration())
                    modes.add(SERVER);
                if(plugin.hasProjectConfiguration())
                    modes.add(PROJECT);
                if(plugin.hasUserConfiguration()) {
                    if(context.getJournal().getAdminUsers().getActive().size() > maxusers_computer.getAsInt())
                        /* show a suggester control */
                        modes.add(USER_SUGGESTER);
                    else
                        /* just stick a user selector for now */
                        modes.add(USER_SELECTOR);
                }
            }
            else
            {
                if(plugin.hasProjectConfiguration())
                    modes.add(PROJECT);
            }

            return modes;
        }

        /**
         * An empty set turns all jump navigation off. Otherwise showJumpUser is a string chosen in
         * priority order selector, suggester, self, none. Example: {PROJECT, USER_SELF} gives
         * showJump true, showJumpServer false, showJumpUser "self" and showJumpProject true.
         */
        private final static void setModes(final Scope scope, final Set<NavigationMode> modes) {
            if(modes.isEmpty()) {
                /* no options displayed in user navigation */
                scope.putBooleanProperty("showJump"
                                         , false);

                scope.putBooleanProperty("showJumpServer"
                                         , false);

                scope.setVariable("showJumpUser"
                                  , "none");

                scope.putBooleanProperty("showJumpProject"
                                         , false);
            }
            else {
                scope.putBooleanProperty("showJump"
                                         , true);

                scope.putBooleanProperty("showJumpServer"
                                         , modes.contains(SERVER));

                if(modes.contains(USER_SELECTOR))
                    scope.setVariable("showJumpUser"
                                      , "selector");
                else if(modes.contains(USER_SUGGESTER))
                    scope.setVariable("showJumpUser"
                                      , "suggester");
                else if(modes.contains(USER_SELF))
                    scope.setVariable("showJumpUser"
                                      , "self");
                else
                    scope.setVariable("showJumpUser"
                                      , "none");

                scope.putBooleanProperty("showJumpProject"
                                         , modes.contains(PROJECT));
            }
        }
    }


    public PluginEditViewSetupTag(final Configuration confg)
    {
        super(confg);
    }

    /**
     * The plug-in is resolved and stored as current before any setup branch runs, because the
     * branches and the child tags rely on it. If no setup flag is set in the view configuration,
     * the scope is not modified, but serveradmin is still set and the children are still
     * evaluated.
     */
    @Override
    public final void eval(final Scope scope, final PrintWriter out)
        throws IOException
    {
        final Context context = scope.getContext();

        final String type = context.getUrl().getParameter("plugin");
        // A missing or whitespace-only plug-in name stops the view with a message before any
        // lookup is done.
        if(StringUtils.isBlank(type))
            throw new MessageException("No plug-in name specified.");
        final Plugin plugin = tsi.config.ConfigurationManager.getPluginFactory().getPlugin(type);

        if(plugin == null) {
            // Only admins see the requested name in the not-found message; everyone else gets the
            // generic form.
            if(context.getSecurityManager().checkAdminQ(null))
                throw new GenericNotFoundMessageException("No plug-in could be found with the name '" + type + "'.");
            else
                throw new GenericNotFoundMessageException();
        }

        scope.setCurrent(Plugin.class, plugin);

        final Configuration view_configuration = context.getViewAssembly().getConfiguration();
        try {
            // The flags are tested in the order server, user, project, and the first one that is
            // true wins; the others are ignored.
            if(view_configuration.getBooleanProperty("serversetup"))
                modifyScopeForServerSetup(scope, plugin);
            else if(view_configuration.getBooleanProperty("usersetup"))
                modifyScopeForUserSetup(scope, plugin);
            else if(view_configuration.getBooleanProperty("projectsetup"))
                modifyScopeForProjectSetup(scope, plugin);
        }
        catch(AuthenticationException ax) {
            // The login prompt is sent first, then ViewCompleteException ends the view so the
            // children are not rendered without authorization.
            TractionSecurityException.sendLoginPrompt(ax, context);
            throw new ViewCompleteException();
        }

        /* is the user a server-admin, which is used in some places to
           determine visibility  */
        scope.putBooleanProperty("serveradmin"
                                 , scope.getContext().getSecurityManager().checkServerAdminQ());

        // Children run after every scope variable above is set, so they can read the current
        // plug-in, user or project and the navigation flags.
        evalChildren(scope, out);
    }

    private final void modifyScopeForServerSetup(final Scope scope, final Plugin plugin)
        throws AuthenticationException
    {
        // Throws for non-admins, so no navigation is computed for them and eval turns the failure
        // into a login prompt.
        scope.getContext().getSecurityManager().checkServerAdminX();

        // The lambda defers reading the maxSelectUsers attribute until getModes actually needs the
        // threshold.
        NavigationMode.setModes(scope, plugin, () -> getMaxUsers(scope));
    }

    private final void modifyScopeForUserSetup(final Scope scope, final Plugin plugin)
        throws AuthenticationException
    {
        // The target user is resolved and permission-checked before it becomes the scope's current
        // user.
        final User user = getUser(scope);
        scope.setCurrentUser(user);

        setServerSetupUrl(scope);

        NavigationMode.setModes(scope, plugin, user, () -> getMaxUsers(scope));
    }

    private final void modifyScopeForProjectSetup(final Scope scope, final Plugin plugin)
        throws AuthenticationException
    {
        final Project project = getProject(scope);
        scope.setCurrentProject(project);

        setServerSetupUrl(scope);

        NavigationMode.setModes(scope, plugin, project, () -> getMaxUsers(scope));
    }

    /**
     * Only server admins get the server setup link; for everyone else the variable is left unset.
     */
    private final void setServerSetupUrl(final Scope scope) {
        if(scope.getContext().getSecurityManager().checkServerAdminQ())
            scope.setVariable(VAR_SERVER_SETUP_URL, getServerSetupUrl(scope));
    }

    /**
     * Works on a copy of the original URL, keeps the plugin and h_referer parameters and switches
     * the view type to pluginedit_server, giving a link to the same plug-in's server setup.
     */
    private final String getServerSetupUrl(final Scope scope) {
        final TractionUrl url = scope.getContext().getOriginalUrl().copy();
        url.keepParameter("plugin");
        url.keepParameter("h_referer");
        url.setType("pluginedit_server");
        return url.toString();
    }

    /**
     * A "userid" parameter takes precedence over "user". A userid that doesn't parse falls back to
     * Integer.MIN_VALUE. Any rights failure from checkUserAdminX propagates as
     * AuthenticationException to eval's catch. If neither parameter is present, a MessageException
     * is thrown instead.
     */
    private final User getUser(final Scope scope) throws AuthenticationException {
        final User user;

        final Context context = scope.getContext();
        final CTractionUrl url = context.getOriginalUrl();

        final String userid_spec = url.getParameter("userid");
        if(StringUtils.isNotBlank(userid_spec)) {
            /* maybe. should make sure it is valid */
            user = context.getSdkFactory()
                .createUser(NativeTypeConversion.stringToInt(userid_spec, Integer.MIN_VALUE));
            context.getSecurityManager().checkUserAdminX(user);
        }
        else {
            final String username_spec = url.getParameter("user");
            if(StringUtils.isNotBlank(username_spec)) {
                /* again, no effort to validate the user; we let
                   checkUserAdminX() ultimately determine whether there
                   is a problem here. */
                user = context.getSdkFactory().createUser(username_spec);
                context.getSecurityManager().checkUserAdminX(user);
            }
            else
                throw new MessageException("No target user was specified.");
        }

        return user;
    }

    /**
     * Mirrors getUser for projects: "projid" (falling back to Integer.MIN_VALUE if unparsable)
     * takes precedence over "proj". checkAdminX decides whether the caller may set up the target
     * project, and with neither parameter a MessageException is thrown.
     */
    private final Project getProject(final Scope scope) throws AuthenticationException {
        final Project project;

        final Context context = scope.getContext();
        final CTractionUrl url = context.getOriginalUrl();

        final String projid_spec = url.getParameter("projid");
        if(StringUtils.isNotBlank(projid_spec)) {
            /* maybe. should make sure it is valid */
            project = context.getSdkFactory()
                .createProject(NativeTypeConversion.stringToInt(projid_spec, Integer.MIN_VALUE));
            context.getSecurityManager().checkAdminX(project);
        }
        else {
            final String name_spec = url.getParameter("proj");
            if(StringUtils.isNotBlank(name_spec)) {
                /* again, no effort to validate the name..*/
                project = context.getSdkFactory().createProject(name_spec);
                context.getSecurityManager().checkAdminX(project);
            }
            else
                throw new MessageException("No target space was specified.");
        }

        return project;
    }

    /**
     * Reads maxSelectUsers, defaulting to 25 when it is absent or unparsable, then clamps it.
     * Examples: "2" gives 5, "5000" gives 1000, "40" stays 40.
     */
    private final int getMaxUsers(final Scope scope) {
        final int GOOD_DEFAULT = 25;
        final int GOOD_LOWER_LIMIT = 5;
        final int GOOD_UPPER_LIMIT = 1000;

        final String maxuserstr = getAttributeValue("maxSelectUsers", scope);

        /* min/max is to keep this sensible. Example: no need to show
           the suggester if there are only 5 active admin-users; and no
           need to always show it if there are 1000 admin-users... */
        return Math.min(GOOD_UPPER_LIMIT
                        , Math.max(GOOD_LOWER_LIMIT
                                   , NativeTypeConversion.stringToInt(maxuserstr, GOOD_DEFAULT)));
    }
}
