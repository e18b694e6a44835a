/*
 * Lets the caller edit one skin's settings in one storage target, which the configuration or the
 * URL parameters choose. The constructor resolves a TargetSkin once. Each getPropertyStore call
 * asks that target's TargetScope for a base store, narrows it to the skin's normal or digest
 * subtree, and uses the skin's own configuration for defaults. The setting list starts with
 * selectors built from the skin's customcss entries, followed by a configured or skin-supplied
 * settings list. After changes are applied the TargetSkin is rebuilt, so getSkin returns the
 * reloaded config.
 */
package tsi.sdk.settings.containers;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.admin.AdminRecord;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.props.StaticForwardingPropStore;
import com.bralatix.sdk.settings.ConfigSettingProvider;
import com.bralatix.sdk.settings.ForwardingSettingProvider;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingProvider;
import com.bralatix.sdk.settings.SettingType;
import com.bralatix.settings.special.DynamicSelect;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.config.AbstractSkinFactory;
import tsi.config.ConfigurationManager;
import tsi.config.SkinConfig;
import tsi.sdk.Context_;
import tsi.sdk.props.MasterPropStore;

/** Edits the properties of a skin, either normal or digest, for the server,
    the project defaults, a project, a user or the current user's cookie.
    
    The scope comes from the "scope" configuration value; without it the
    URL parameters decide. If no skin is named, the skin of the current view is used.
 **/
public class SkinEdit extends SettingContainer {

    /**
     * Keys read from the configuration and the URL parameters: user names a user, curskin names
     * the skin, cookie selects cookie storage by its presence alone, mode selects digest skins,
     * and projectdefaults and projectsettings are read as booleans.
     */
    public static final String KEY_USER = "user", KEY_SKIN = "curskin", 
    	KEY_COOKIE = "cookie", KEY_MODE = "mode", KEY_SCOPE = "scope",
    	KEY_PROJECTDEFAULTS = "projectdefaults", KEY_PROJECTSETTINGS = "projectsettings";
    
    /**
     * Accepted values of the scope configuration key; any other value, or no value, leaves the
     * choice to the URL parameters.
     */
    public static final String SCOPE_PROJECTDEFAULTS = "projectdefaults",
            SCOPE_SERVER = "server", 
            SCOPE_USER = "user", 
            SCOPE_PROJECT = "project";
    
    /**
     * Namespace in the skin configuration that lists the entries, each of which describes one
     * dynamic style selector.
     */
    public static final String CUSTOMCSS = "customcss";
    
    public SkinEdit(Context context, Configuration config) {
        super(context, config);
        // The target is resolved here, so an unknown user or skin, a built-in account or another
        // user's cookie throws when the container is created.
        this.targetSkin = TargetSkin.createInstance(ctx(), config);
    }

    @Override
    public final PropStore getPropertyStore() throws AuthenticationException {
        // Permission checks run here rather than in the constructor; each scope checks write
        // rights only when the container is not read-only.
        return targetSkin().getPropertyStore(ctx(), isReadOnly());
    }
    
    @Override
    public final SettingType getDefaultSettingType() {
        return getSettingFactory().getSkinSettingType();
    }
    
    @Override
    public void notifyApplyChanges(final GetProperty result) {
        // Replaces the target with one whose skin config is fetched again by name, keeping the
        // same scope and mode.
        this.targetSkin = targetSkin.reload(this.context, result);
    }
    
    public final SkinConfig getSkin() {
        return targetSkin().getSkin();
    }
    
    @Override
    protected final SettingProvider createSettingProvider() {
        // Passes a method reference rather than the skin, so the provider always reads the skin of
        // the current targetSkin even after notifyApplyChanges replaces it.
        return new SkinSettingsProvider(config, this::getSkin);
    }

    protected final Context_ ctx() {
        return (Context_)context;
    }
    
    protected boolean isReadOnly() {
        return SimpleProperties.loadBoolean(getConfiguration(), "readonly");
    }
    
    private final TargetSkin targetSkin() {
        return this.targetSkin;
    }
    /**
     * Set in the constructor and replaced only by notifyApplyChanges.
     */
    private TargetSkin targetSkin;

    /**
     * Forwards everything to a fresh ConfigSettingProvider except getSettings, which builds the
     * list itself.
     */
    private static final class SkinSettingsProvider extends ForwardingSettingProvider {

        private final Supplier<SkinConfig> skin;
        private final ConfigSettingProvider defaultProvider;
        private final GetProperty config;

        private SkinSettingsProvider(GetProperty config, Supplier<SkinConfig> skin) {
            this.config = config;
            this.skin = skin;
            this.defaultProvider = new ConfigSettingProvider();
        }
        
        @Nonnull
        @Override
        protected final SettingProvider delegate() {
            return this.defaultProvider;
        }
        
        @Override
        public final List<? extends Setting> getSettings(SettingContainer container) {
            // The container's own settings value takes precedence; only when it is absent is the
            // skin's settings value used, and that may still be null.
            String settings = SimpleProperties.loadString(config, SETTINGS_KEY);
            if (settings == null) {
                settings = SimpleProperties.loadString(this.skin.get().getConfiguration(), SETTINGS_KEY, null);
            }
            final ArrayList<Setting> ret = new ArrayList<>();
            // Dynamic selectors are added first, so they come before the listed settings in the
            // returned list.
            load_dynamic_settings(ret);
            string2settings(container, settings, ret);
            return ret;
        }
        
        /**
         * For each name listed under customcss, reads select, desc, tip, propFileField and
         * propName from that entry's namespace and passes them on.
         */
        private void load_dynamic_settings(ArrayList<Setting> fill) {
            final Configuration config = this.skin.get().getConfiguration();
            ArrayList<String> customStyleSets = new ArrayList<String>();
            Configuration customCssConfig = config.getNamespace(CUSTOMCSS);
            SimpleProperties.loadList(customCssConfig, null, customStyleSets, 1);
            for ( String curStyleSet : customStyleSets ) {
                Configuration styleSetConfig = customCssConfig.getNamespace(curStyleSet);
                
                add_style_selector(config, fill, SimpleProperties.loadString(styleSetConfig, "select"), SimpleProperties.loadString(styleSetConfig, "desc"), SimpleProperties.loadString(styleSetConfig, "tip"), SimpleProperties.loadString(styleSetConfig, "propFileField"), SimpleProperties.loadString(styleSetConfig, "propName"));
            }
            
        }
        
        private void add_style_selector(Configuration config, ArrayList<Setting> fill, String selectName, String selectDescription, String selectTip, String propFileField, String propName) {
            // Entries without a select name, a propFileField or a propName add nothing; desc and
            // tip may be null.
            if ( selectName == null || propFileField == null || propName == null || config == null || fill == null ) {
                return;
            }
            // Describes a single-select editor as a property map, from which the setting is
            // created.
            HashMap<String, String>  map = new HashMap<String, String>();
            map.put("display_name", selectName);
            map.put("description", selectDescription);
            map.put("tip", selectTip);
            map.put("editor", "com.bralatix.sdl.admin.settings#singleselect");

            ArrayList<String> styles = new ArrayList<String>();
            // propFileField names a list in the skin configuration that supplies the option
            // values; its raw string is also stored under options.
            SimpleProperties.loadList(config, propFileField, styles, 1);
            
            map.put("options", SimpleProperties.loadString(config, propFileField));
            if ( !styles.isEmpty() ) {
                for ( String value : styles ) {
                    // Each option's label is the desc value in the namespace built from
                    // propFileField and the option value, falling back to the value itself. For
                    // example, with propFileField themes and value dark, the label is read from
                    // the themes and dark namespace, or is dark.
                    map.put(SimplePropertyNameMapper.ns(ImmutableList.of("option", value, "label")), SimpleProperties.loadString(config.getNamespace(SimplePropertyNameMapper.ns(propFileField, value)),"desc", value));           
                }
                // A setting is added only when at least one option exists. It is named propName
                // and is built from the map viewed as properties.
                fill.add(DynamicSelect.createInstance(propName,  SimpleProperties.asGetProperty(map, propFileField)));
            }
        }
    }
    
    /**
     * Read both from the container configuration and from the skin configuration.
     */
    private static final String SETTINGS_KEY = "settings";

    /**
     * Holds a skin config, the scope where its settings are stored and the digest flag. It builds
     * the property store used for editing.
     */
    private static final class TargetSkin{
        
        /** Picks the target from the configured scope, or from the URL parameters if no scope is configured. **/
        public static final TargetSkin createInstance(Context_ ctx, GetProperty config) {
            
            // These explicit scopes take curskin and mode from the configuration; a missing
            // curskin still falls back to the URL parameter in createInstanceImpl.
            final String scope =  SimpleProperties.loadString(config, KEY_SCOPE);
            
            return switch ( scope ) {
                case SCOPE_SERVER -> createInstanceForServer(ctx, config);
                case SCOPE_PROJECTDEFAULTS -> createInstanceForProjectDefaults(ctx, config);
                case SCOPE_PROJECT -> createInstanceForProject(ctx, config);
                case SCOPE_USER -> createInstanceForCurrentUser(ctx, config);
                // The null case is needed because a switch on a null String with no such case
                // throws NullPointerException.
                case null, default -> createInstanceForUnspecified(ctx, config);
            };
        }
        
        private static final TargetSkin createInstanceForServer(Context_ ctx, GetProperty config) {
            return createInstanceImpl(ctx, config, 
                    TARGET_SCOPE_SERVER, 
                    SimpleProperties.loadString(config, KEY_SKIN), isDigest(config));
        }
        
        private static final TargetSkin createInstanceForProjectDefaults(Context_ ctx, GetProperty config) {
            return createInstanceImpl(ctx, config, 
                    TARGET_SCOPE_PROJECT_DEFAULTS, 
                    SimpleProperties.loadString(config, KEY_SKIN), isDigest(config));
        }
        
        /** Edits the skin settings of the current user. **/
        private static final TargetSkin createInstanceForCurrentUser(Context_ ctx, GetProperty config) {
            // The user comes from the context, so this scope edits the requester's own settings.
            return createInstanceImpl(ctx, config, 
                    new UserTargetScope(ctx.user()), 
                    SimpleProperties.loadString(config, KEY_SKIN), isDigest(config));
        }
        
        private static final TargetSkin createInstanceForProject(Context_ ctx, GetProperty config) {
            // The project is the one of the default journal request.
            return createInstanceImpl(ctx, config, 
                    new ProjectTargetScope((Project_)ctx.getDefaultJournalRequest().getProject()),
                    SimpleProperties.loadString(config, KEY_SKIN), isDigest(config));
        }
        
        /** No scope is configured, so the URL parameters decide the target. **/
        private static final TargetSkin createInstanceForUnspecified(Context_ ctx, GetProperty config) {

            // Checks run in a fixed order: cookie, then user, then projectdefaults, then
            // projectsettings, then the server fallback. The first match wins, so a URL carrying
            // both user and projectdefaults edits that user.
            final CTractionUrl url = ctx.getUrl();
            
            if ( url.hasProperty(KEY_COOKIE) ) {
                
                // Cookie settings always belong to the current user.
                final String userName = url.getParameter(KEY_USER);
                // A named user that exists and differs from the requester is rejected; a blank or
                // unknown name falls through, and the cookie target is the requester in every
                // case.
                if ( StringUtils.isNotBlank(userName) ) {
                    final User_ user = Engine.atoms.getUser(userName);
                    if ( user.isValid() ) {
                        if ( !user.equals(ctx.user()) ) {
                           throw new MessageException("Can only modify your own cookie settings.");
                        }
                    }
                }
                
                // The skin name is null, so createInstanceImpl reads curskin from the URL.
                return createInstanceImpl(ctx, config, new UserCookieTargetScope(ctx.user()), 
                        null, isDigest(url));
                
            } else {
                
                final String userName = url.getParameter(KEY_USER);
                if ( StringUtils.isNotBlank(userName) ) {
                    final User_ user = Engine.atoms.getUser(userName);
                    
                    if ( ! user.isValid() ) {
                        // Server admins get a not-found message naming the user; everyone else
                        // gets a MessageException with no text.
                        if ( ctx.getSecurityManager().checkServerAdminQ() ) {
                            throw new GenericNotFoundMessageException("The '"+userName+"' user could not be found.");
                        }
                        throw new MessageException();
                    }
                    
                    if ( user.isBuiltInAccount() ) {
                        throw new MessageException("Skin settings are not editable for built-in user accounts.");
                    }
                    
                    // The write check in UserTargetScope later decides whether the requester may
                    // edit this user.
                    return createInstanceImpl(ctx, config, new UserTargetScope(user),
                            null, isDigest(url));
                }
                
                if ( SimpleProperties.loadBoolean(url, KEY_PROJECTDEFAULTS) ) {
                    return createInstanceImpl(ctx, config, TARGET_SCOPE_PROJECT_DEFAULTS,
                            null, isDigest(url));
                }
                
                // Like the other URL branches, this one reads the digest mode from the URL.
                if ( SimpleProperties.loadBoolean(url,KEY_PROJECTSETTINGS, false) ) {
                    return createInstanceImpl(ctx, config, new ProjectTargetScope((Project_)ctx.getDefaultJournalRequest().getProject()),
                            null, isDigest(url));
                }
                
                // We have no parameters, so server scope it is.
                return createInstanceImpl(ctx, config, TARGET_SCOPE_SERVER, 
                        null, isDigest(url));
            }
        }
        
        
        /**
         * A null skinName falls back to the curskin URL parameter; if that is also absent, getSkin
         * uses the current view's skin.
         */
        private static final TargetSkin createInstanceImpl(Context_ ctx, GetProperty config, final TargetScope targetScope, String skinName, boolean digest) {
            if ( skinName == null ) {
                skinName = ctx.getUrl().getParameter(KEY_SKIN);
            }
            return new TargetSkin(getSkin(ctx, skinName, digest), targetScope, digest);
        }
        
        private static final SkinConfig getSkin(Context_ ctx, String skinName, boolean digest) {
            if ( skinName != null ) {
                // Names are validated against the factory for the chosen mode, so a name known
                // only as a normal skin is not found when digest is chosen.
                if ( factory(digest).isValidSkin(skinName) ) {
                    return factory(digest).getSkinConfig(skinName);
                }
                throw new GenericNotFoundMessageException("The '"+skinName+"' skin could not be found.");
            }
            // Without a name, the current view assembly's skin name is looked up in the chosen
            // factory, with no validity check.
            return factory(digest).getSkinConfig(ctx.getViewAssembly().getSkin().getName());
        }
        
        private static final AbstractSkinFactory factory(boolean digest) {
            if ( digest ) {
                return ConfigurationManager.getDigestSkinFactory();
            }
            return ConfigurationManager.getNormalSkinFactory();
        }
        
        private static final boolean isDigest(GetProperty configOrUrl) {
            // Only the exact, case-sensitive value digest selects digest skins; an absent or
            // different mode means normal.
            return "digest".equals(SimpleProperties.loadString(configOrUrl, KEY_MODE));
        }
        
        
        
        /** @param skin the skin to edit
         * @param targetScope where the settings are stored
         * @param digest true if the skin is a digest skin **/
        private TargetSkin(SkinConfig skin, TargetScope targetScope, boolean digest) {
            this.skin = skin;
            this.targetScope = targetScope;
            this.digest = digest;
        }
        
        public final SkinConfig getSkin() {
            return this.skin;
        }
        
        public final PropStore getPropertyStore(Context_ ctx, boolean readOnly) throws AuthenticationException {
            // The scope store, which runs its own write check, is wrapped when read-only, then
            // narrowed to the skin subtree. Defaults come from the skin configuration, so keys the
            // target has not set read as the skin's own values.
            return getSkinStore(this.targetScope.getPropertyStore(ctx, readOnly), readOnly)
                    .withDefaults(this.skin.getConfiguration());
        }
        
        private final PropStore getSkinStore(PropStore baseStore, boolean readOnly) {
            if ( readOnly ) {
                // The wrapper is applied before the subtree is taken, so the subtree store is
                // built on top of it.
                baseStore = new NoOpOnCommitPropStore(baseStore);
            }
            if ( digest ) {
                // The subtree is chosen by skin name, under the digest branch or the normal skin
                // branch according to the flag.
                return MasterPropStore.getDigestSubtreeReadWrite(baseStore, this.skin.getName());
            } else {
                return MasterPropStore.getSkinSubtreeReadWrite(baseStore, this.skin.getName());
            }
        }
        
        /** Reloads the skin config so it reflects the saved changes. **/
        public final TargetSkin reload(final Context context, final GetProperty updatedProperties) {
            // Looks the skin up again by name in the factory for the same mode, keeping the scope.
            return new TargetSkin(factory(digest).getSkinConfig(getSkin().getName()), this.targetScope, digest);
        }
        
        private final SkinConfig skin;
        private final TargetScope targetScope;
        private final boolean digest;
    }
    
    /**
     * Writes require admin rights on this project; read-only access skips the check. The store is
     * the project's read-write store for the requester.
     */
    private static final class ProjectTargetScope implements TargetScope {

        private final Project_ project;
        
        private ProjectTargetScope(final Project_ project) {
            this.project = project;
        }
        
        @Override
        public final PropStore getPropertyStore(Context_ ctx, boolean readOnly) throws AuthenticationException {
            if ( ! readOnly ) {
                ctx.getSecurityManager().checkAdminX(this.project);
            }
            return this.project.getProjectDataInterpreter().getPropStoreForReadWrite(ctx.getUserContext());
        }
    }
    
    /**
     * Writes require server admin rights; the store is the default cookie properties opened for
     * the requesting user context.
     */
    private static final TargetScope TARGET_SCOPE_SERVER = new TargetScope() {
        
        @Override
        public final PropStore getPropertyStore(Context_ ctx, boolean readOnly) throws AuthenticationException {
            if ( ! readOnly ) {
                ctx.getSecurityManager().checkServerAdminX();
            }
            return MasterPropStore.DEFAULT_COOKIE_PROPERTIES.getPropStore(ctx.getUserContext());
        }
    };
    
    /**
     * Writes require server admin rights; the store holds the project defaults of the server's
     * current journal data.
     */
    private static final TargetScope TARGET_SCOPE_PROJECT_DEFAULTS = new TargetScope() {
        
        @Override
        public final PropStore getPropertyStore(Context_ ctx, boolean readOnly) throws AuthenticationException {
            if ( ! readOnly ) {
                ctx.getSecurityManager().checkServerAdminX();
            }
            return MasterPropStore.getProjectDefaultsReadWrite(
                    ServerAdmin.getJournalInfo().getJournalData(), 
                    ctx.getUserContext());
        }
    };
    
    /**
     * Writes require a named account and then user-admin rights over the target user; the store is
     * that user's cookie defaults.
     */
    private static final class UserTargetScope extends AbstractUserTargetScope {
        private UserTargetScope(final User_ user) {
            super(user);
        }

        @Override
        public final PropStore getPropertyStore(Context_ ctx, boolean readOnly) throws AuthenticationException {
            if ( ! readOnly ) {
                ctx.getSecurityManager().checkNamedAccountX();
                ctx.getSecurityManager().checkUserAdminX(user);
            }
            return user.getUserDataInterpreter().getCookieDefaults().getPropStore(ctx.getUserContext());
        }
    }
    
    /** Edits the cookie settings of the given user. **/
    private static final class UserCookieTargetScope extends AbstractUserTargetScope {
        /**
         * Writes need only user-admin rights over the user; the store is the cookie properties
         * opened with that user's context instead of the requester's.
         */
        private UserCookieTargetScope(final User_ user) {
            super(user);
        }

        @Override
        public final PropStore getPropertyStore(Context_ ctx, boolean readOnly) throws AuthenticationException {
            if ( ! readOnly ) {
                ctx.getSecurityManager().checkUserAdminX(user);
            }
            return ctx.getCookieProperties().getPropStore(ctx.getUserContext(this.user));
        }
    }
    
    /**
     * commitChanges returns 2 without passing the commit to the wrapped store; all other calls are
     * forwarded. getSkinStore uses it for read-only editing.
     */
    private static final class NoOpOnCommitPropStore extends StaticForwardingPropStore {

        private NoOpOnCommitPropStore(final PropStore baseProps) {
            super(baseProps);
        }
        
        @Override
        public final int commitChanges(final AdminRecord adminRec) {
            return 2;
        }
        
    }
    
    /**
     * Implementations check write permission only when readOnly is false, then return the base
     * store for their target.
     */
    private static interface TargetScope {
        public PropStore getPropertyStore(final Context_ ctx, boolean readOnly) throws AuthenticationException;
    }
    
    private static abstract class AbstractUserTargetScope implements TargetScope {
        /**
         * Package-private so that subclasses can read the user when they open their store.
         */
        final User_ user;
        
        private AbstractUserTargetScope(final User_ user) {
            this.user = user;
        }
    }

}
