/*
 * Builds property stores in which an entity's own values are read first and missing names fall
 * back to defaults, for users, projects, journals, servers, browser cookies and skins. Every
 * fallback is taken from one shared DefaultProperties that is created on first use. Read-only
 * stores wrap the entity's stored properties, while read-write stores wrap a PropChanges object
 * bound to a user context. Settings-change, password-reset and one-time-login objects are built on
 * those read-write changes. The skin and digest helpers narrow any store to a namespace made from
 * a section key and a skin name.
 */
package tsi.sdk.props;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.admin.InvalidPasswordResetRequestException;
import com.bralatix.sdk.props.CookiePropStore;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimplePropertyNameMapper;

import core.traction.Engine;
import core.traction.journal.atom.data.JournalData;
import core.traction.journal.atom.data.ProjectData;
import core.traction.journal.atom.data.ProjectDataInterpreter;
import core.traction.journal.atom.data.ServerData;
import core.traction.journal.atom.data.UserData;
import core.traction.journal.atom.data.UserDataInterpreter;
import core.traction.sdk.OtherUserContext;
import core.traction.sdk.UserContext;
import core.traction.sdk.admin.JournalSettingsChange_;
import core.traction.sdk.admin.OneTimePasswordLoginRequest_;
import core.traction.sdk.admin.PasswordResetOperation_;
import core.traction.sdk.admin.PasswordResetRequest_;
import core.traction.sdk.admin.ProjectSettingsChange_;
import core.traction.sdk.admin.ServerSettingsChange_;
import core.traction.sdk.admin.UserSettingsChange_;
import core.traction.sdk.util.OneTimeLoginMessage;
import core.traction.sdk.util.PasswordResetUtil.PasswordResetMessage;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tsi.admin.CookieProperties;
import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;

public class MasterPropStore {

    /**
     * First segment of the namespace that SimplePropertyNameMapper.ns builds, with the skin name
     * as the second segment; DIGEST_KEY plays the same role for digest skins.
     */
    public static final String SKIN_KEY = "skins";
    public static final String DIGEST_KEY = "digests";

    /**
     * Assigned only by defaultProperties(). getUserDefaultsReadOnly and getJournalDefaultsReadOnly
     * read this field directly, so they need defaultProperties() to have run first.
     */
    private static volatile DefaultProperties defaultProps;

    /**
     * The first call creates the instance, and later calls return that same instance.
     */
    public static final DefaultProperties defaultProperties() {
        if (defaultProps == null) {
            defaultProps = new DefaultProperties();
        }
        return defaultProps;
    }

    /**
     * Returns the interpreter from ProjectDataInterpreter's project-defaults factory; nothing in
     * this class caches it.
     */
    public static final ProjectDataInterpreter getDefaultProjectDataInterpreter() {
        return ProjectDataInterpreter.getInstanceForProjectDefaults();
    }

    public static final UserDataInterpreter getDefaultUserDataInterpreter() {
        return UserDataInterpreter.getInstanceForUserDefaults();
    }

    /*
     * Read-only stores
     */

    public final static GetProperty getUserStoreReadOnly(UserData udata) {
        // A name missing from the user's stored properties is looked up in the user defaults of
        // the shared DefaultProperties.
        return udata
                .getProperties()
                .withDefaults(defaultProperties().getDefaultsForUserPropStore());
    }

    /**
     * Project defaults are reached through getProjectDefaultsReadOnly, which creates the
     * defaults on first use.
     */
    public final static GetProperty getProjectStoreReadOnly(ProjectData pdata) {
        return pdata
                .getProperties()
                .withDefaults(getProjectDefaultsReadOnly());
    }

    /**
     * Same layering as the user store, using the journal defaults as the fallback.
     */
    public final static GetProperty getJournalStoreReadOnly(JournalData<?> jdata) {
        return jdata
                .getProperties()
                .withDefaults(defaultProperties().getDefaultsForJournalPropStore());
    }

    /**
     * Uses the test-visible wrapper below, which returns the same server defaults that
     * getLocatorForServerDefaults uses.
     */
    public final static GetProperty getServerStoreReadOnly(ServerData sdata) {
        return sdata
                .getProperties()
                .withDefaults(getDefaultsForServerPropStore());
    }

    /*
     * Read-write stores
     */

    public final static PropStore getUserStoreReadWrite(UserData data, UserContext userContext) {
        // Writes go to UserPropChanges bound to userContext, and reads fall back to the user
        // defaults through getLocatorForUserDefaults.
        return getLocatorForUserDefaults(UserPropChanges.createReadWrite(data, userContext));
    }

    public final static PropStore getProjectStoreReadWrite(ProjectData data,
            UserContext userContext) {
        return getLocatorForProjectDefaults(ProjectPropChanges.createReadWrite(data, userContext));
    }

    public final static PropStore getServerStoreReadWrite(ServerData data, UserContext userContext) {
        return getLocatorForServerDefaults(ServerPropChanges.createReadWrite(data, userContext));
    }

    /**
     * Layered like getServerStoreReadWrite, but the changes object comes from the
     * migration-specific factory.
     */
    public final static PropStore getServerStoreReadWriteForMigrations(
            ServerData jdata,
            UserContext userContext) {
        return getLocatorForServerDefaults(
                ServerPropChanges.createReadWriteForMigrations(jdata, userContext));
    }

    public final static PropStore getJournalStoreReadWrite(JournalData<?> data,
            UserContext userContext) {
        return getLocatorForJournalDefaults(JournalPropChanges.createReadWrite(data, userContext));
    }

    /*
     * Helper
     */

    public final static PropStore getLocatorForUserDefaults(UserPropChanges propMap) {
        // Each getLocatorFor* helper attaches the defaults matching the kind of changes object it
        // receives, so a caller can build a layered store around changes it created itself.
        return propMap.withDefaults(defaultProperties().getDefaultsForUserPropStore());
    }

    public final static PropStore getLocatorForProjectDefaults(ProjectPropChanges propMap) {
        // The defaults are created on first use if defaultProperties() has not been called yet.
        return propMap.withDefaults(getProjectDefaultsReadOnly());
    }

    public final static PropStore getLocatorForJournalDefaults(JournalPropChanges propMap) {
        return propMap.withDefaults(defaultProperties().getDefaultsForJournalPropStore());
    }

    public final static PropStore getLocatorForServerDefaults(ServerPropChanges propMap) {
        return propMap.withDefaults(defaultProperties().getDefaultsForServerPropStore());
    }

    /*
     * User specific functions
     */

    public final static UserSettingsChange_ getUserSettingChanges(Context_ ctx, UserData userData) {
        // The changes are made under the calling context's own user context.
        return UserSettingsChange_.getInstance(
                ctx,
                UserPropChanges.createReadWrite(userData, ctx.getUserContext()));
    }

    /**
     * Looks the user up in Engine.atoms by the numeric id stored in the data and builds a context
     * that acts as that user.
     */
    private final static OtherUserContext userContext(UserData userData) {
        return OtherUserContext.forUser(Engine.atoms.getUser(userData.getId().intValue()));
    }

    public final static PasswordResetRequest_ getUserPasswordResetRequest(Context_ ctx,
            UserData userData, PasswordResetMessage resetMessage) {
        // Unlike getUserSettingChanges, the changes run under the target user's own context from
        // userContext(userData), not under the caller's context.
        return PasswordResetRequest_.getInstance(
                ctx,
                UserPropChanges.createReadWrite(userData, userContext(userData)),
                resetMessage);
    }

    public final static PasswordResetOperation_ getUserPasswordResetOperation(Context_ ctx,
            UserData userData, String resetKey) throws InvalidPasswordResetRequestException {
        // The InvalidPasswordResetRequestException declared here propagates unchanged from
        // PasswordResetOperation_.getInstance.
        return PasswordResetOperation_.getInstance(
                ctx,
                UserPropChanges.createReadWrite(userData, userContext(userData)),
                resetKey);
    }

    public final static OneTimePasswordLoginRequest_ getUserOneTimePasswordLoginRequest(
            Context_ ctx, UserData userData, OneTimeLoginMessage loginMessage) {
        return OneTimePasswordLoginRequest_.getInstance(
                ctx,
                UserPropChanges.createReadWrite(userData, userContext(userData)),
                loginMessage);
    }

    /*
     * Project specific functions
     */

    public final static ProjectSettingsChange_ getProjectSettingChanges(Context_ ctx,
            ProjectData projData) {
        // Project, journal and server settings changes are all made under ctx's user context.
        return ProjectSettingsChange_.getInstance(
                ctx,
                ProjectPropChanges.createReadWrite(projData, ctx.getUserContext()));
    }

    /*
     * Journal specific functions
     */

    public final static JournalSettingsChange_ getJournalSettingChanges(Context_ ctx,
            JournalData<?> journalData) {
        return JournalSettingsChange_.getInstance(
                ctx,
                JournalPropChanges.createReadWrite(journalData, ctx.getUserContext()));
    }

    /*
     * Server specific functions
     */

    public final static ServerSettingsChange_ getServerSettingsChanges(Context_ ctx,
            ServerData serverData) {
        return ServerSettingsChange_.getInstance(
                ctx,
                ServerPropChanges.createReadWrite(serverData, ctx.getUserContext()));
    }

    /**
     * getServerStoreReadOnly also calls this, so it is used outside tests too.
     */
    @VisibleForTesting
    public final static GetProperty getDefaultsForServerPropStore() {
        return defaultProperties().getDefaultsForServerPropStore();
    }

    /*
     * Cookie
     */

    public final static PropStore getCookieStoreReadWrite(HttpServletRequest req,
            HttpServletResponse res, UserData userData) {
        // This forms a three-level chain: a browser cookie value wins, then the user's stored
        // property, then the user default. A name set only in the defaults is therefore still
        // found through the cookie store.
        return getBaseCookiePropStore(req, res).withDefaults(getUserStoreReadOnly(userData));
    }

    private final static PropStore getBaseCookiePropStore(HttpServletRequest req,
            HttpServletResponse res) {
        return CookiePropStore.createInstanceForBrowserPreferences(req, res);
    }

    /*
     * Skin
     */

    public final static PropStore getProjectSkinStore(ProjectData projData, Context_ ctx,
            String curskin) {
        // project properties fall back to the cookie properties of the context
        PropStore projectPropsWithCookieDefaults =
                getProjectStoreReadWrite(projData, ctx.getUserContext()).withDefaults(
                        ctx.getCookieProperties().getProperties());

        // The skin namespace is selected on the combined store, not on the project store alone.
        return getSkinSubtreeReadWrite(projectPropsWithCookieDefaults, curskin);

    }

    public final static GetProperty getSkinSubtreeReadOnly(GetProperty base, String skin) {
        // For example, with skin "x" this reads the subtree that ns("skins", "x") names. The four
        // subtree helpers differ only in the key and in whether the base is read-only.
        return base.getNamespace(SimplePropertyNameMapper.ns(SKIN_KEY, skin));
    }

    public final static GetProperty getDigestSubtreeReadOnly(GetProperty base, String digestSkin) {
        return base.getNamespace(SimplePropertyNameMapper.ns(DIGEST_KEY, digestSkin));
    }

    public final static PropStore getSkinSubtreeReadWrite(PropStore base, String skin) {
        return base.getNamespace(SimplePropertyNameMapper.ns(SKIN_KEY, skin));
    }

    public final static PropStore getDigestSubtreeReadWrite(PropStore base, String digestSkin) {
        return base.getNamespace(SimplePropertyNameMapper.ns(DIGEST_KEY, digestSkin));
    }

    /*
     * Defaults
     */

    public final static CookieProperties DEFAULT_COOKIE_PROPERTIES = new CookieProperties() {
        @Override
        public final GetProperty getProperties() {
            // Returns the same object as getUserDefaultsReadOnly(), so it depends on
            // defaultProperties() having been called.
            return getUserDefaultsReadOnly();
        }

        @Override
        public final PropStore getPropStore(UserContext userContext) {
            // Cookie settings are only supported inside a journal.
            if (!ServerAdmin.hasCurrentJournal()) {
                // Thrown with no message, because the writable store lives inside the current
                // journal's properties.
                throw new IllegalStateException();
            }
            // Edits made through this store land in the user-defaults namespace of the current
            // journal.
            return getUserDefaultsReadWrite(ServerAdmin.getJournalInfo().getJournalData(),
                    userContext);
        }
    };

    /**
     * Reads defaultProps directly instead of going through defaultProperties(), so at least one
     * call to defaultProperties() must come first.
     */
    public final static GetProperty getUserDefaultsReadOnly() {
        return defaultProps.getDefaultsForUserPropStore();
    }

    public final static PropStore getUserDefaultsReadWrite(JournalData<?> jdata,
            UserContext userContext) {
        // Journal-level user defaults are stored in the journal's own properties under
        // NAMESPACE_USER_DEFAULTS. A name not set there falls back to the built-in default setting
        // values for "user".
        return getJournalStoreReadWrite(jdata, userContext)
                .getNamespace(DefaultProperties.NAMESPACE_USER_DEFAULTS)
                .withDefaults(defaultProperties().getDefaultSettingValues("user"));
    }

    /**
     * Goes through defaultProperties(), so unlike the user and journal variants it works even
     * before the shared defaults exist.
     */
    public final static GetProperty getProjectDefaultsReadOnly() {
        return defaultProperties().getDefaultsForProjectPropStore();
    }

    public final static PropStore getProjectDefaultsReadWrite(JournalData<?> jdata,
            UserContext userContext) {
        // Same scheme as getUserDefaultsReadWrite, using the project-defaults namespace and the
        // "project" default setting values.
        return getJournalStoreReadWrite(jdata, userContext)
                .getNamespace(DefaultProperties.NAMESPACE_PROJECT_DEFAULTS)
                .withDefaults(defaultProperties().getDefaultSettingValues("project"));
    }

    /**
     * Like getUserDefaultsReadOnly, this needs defaultProperties() to have run already.
     */
    public final static GetProperty getJournalDefaultsReadOnly() {
        return defaultProps.getDefaultsForJournalPropStore();
    }

}
