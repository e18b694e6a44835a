/*
 * Setting whose value identifies a collection, with an editor that checks permissions according to
 * the container. getEditor hands user containers to PersonalCollectionSelect and builds this
 * Editor for project or plain containers. init must run before use, because it sets the context
 * and the flags read later. process delegates to a SettingProcessor subclass that calls back into
 * the editor for permission checks, user and collection lookup, and storing. modifyScope turns the
 * stored value back into a collection title for display.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;

import tsi.sdk.props.CollectionPropertyUtil;

/**
 * Setting for a {@link CIdCollection} or the ID of a collection as stored in a {@link SimpleCollection}
 * database.
 */
public class CollectionInput extends UserInput {
    /**
     * Boolean configuration property; when true, the stored value is parsed as collection portlet
     * config rather than as a plain store value.
     */
    public static final String PROP_PORTLET = "portlet";
    /**
     * Boolean configuration property, defaulting to true in init.
     */
    public static final String PROP_REQUIRE_SERVER_ADMIN = "require_server_admin";

    @Override
    public SettingEditor getEditor(SettingContainer container) {
        // The checks run user first, then project, so a container that has both a user and a
        // project gets the user editor.
        if (container.getUser() != null) {
            return Editor.getInitializedEditorForUser(this, container);
        } else {
            if (container.getProject() != null) {
                return Editor.getInitializedEditorForProject(this, container);
            } else {
                return Editor.getInitializedEditor(this, container);
            }
        }
    }

    /**
     * Handles picking a collection for a user and storing in a {@link SimpleCollection} style database.
     */
    public static class Editor extends UserInput.Editor {
        /** the title of the selected collection, may be null if none is selected. */
        public static final String VAR_COLLECTION_TITLE = "collectionTitle";

        /**
         * Set by init from PROP_PORTLET; picks which CollectionPropertyUtil parser reads the
         * stored value.
         */
        protected boolean forPortlet;
        /** value for {@value #VAR_COLLECTION_TITLE}*/
        protected String collectionTitle;
        /**
         * Taken from the container in init and used for security checks and collection lookup, so
         * it must be set before process or modifyScope.
         */
        protected Context context;

        protected final Project containerProject;
        protected final User containerUser;
        /** Whether server admin permission is required when there is no container user or project. */
        protected boolean requireServerAdmin;

        /**
         * Private; instances come only from the static factories, which call init themselves.
         */
        private Editor(User containerUser, Project containerProject) {
            this.containerUser = containerUser;
            this.containerProject = containerProject;
        }

        public static final SettingEditor getInitializedEditorForUser(Setting setting, SettingContainer container) {
            return PersonalCollectionSelect.getEditorForSingleUser(setting, container);
        }

        public static final SettingEditor getInitializedEditorForProject(Setting setting, SettingContainer container) {
            final Editor ret = new Editor(null, container.getProject());
            ret.init(setting, container);
            return ret;
        }

        public static final SettingEditor getInitializedEditor(Setting setting, SettingContainer container) {
            final Editor ret = new Editor(null, null);
            ret.init(setting, container);
            return ret;
        }

        public void init(Setting setting, SettingContainer container) {
            super.init(setting);
            this.context = container.getContext();
            this.forPortlet = SimpleProperties.loadBoolean(setting.getConfiguration(), PROP_PORTLET, false);
            // Because the default is true, when there is no user or project only a server admin
            // may manage the setting, unless configuration turns this off.
            this.requireServerAdmin = SimpleProperties.loadBoolean(setting.getConfiguration(), PROP_REQUIRE_SERVER_ADMIN, true);
        }

        @Override
        public boolean process(GetProperty form, GetPutProperty store) {
            return getSettingProcessor().process(form, store);
        }

        private final CollectionPropertyUtil.SettingProcessor getSettingProcessor() {
            // A new processor per call, which captures name and forPortlet as they are at that
            // moment.
            return new LocalSettingProcessor();
        }
        
        private final class LocalSettingProcessor extends CollectionPropertyUtil.SettingProcessor {
            private LocalSettingProcessor() {
                // Passes the setting name and portlet flag from the enclosing editor, so init must
                // already have run.
                super(Editor.this.name, Editor.this.forPortlet);
            }

            @Override
            protected boolean checkCanManageSettingQ() {
                return (! requiresMissingPermissions());
            }

            @Override
            protected User getUser(GetProperty form) {
                return UserPropertyUtil.getUser(form);
            }

            @Override
            protected CIdCollection getCollection(GetProperty form, User user) {
                return CollectionPropertyUtil.getCollectionFromForm(context, form, user);
            }

            @Override
            protected void storeProcessedValue(GetProperty form, GetPutProperty store, String value) {
                // Routes the final value back through the editor, so a subclass that overrides
                // storeProcessedValue still takes effect.
                Editor.this.storeProcessedValue(form, store, value);
            };
        } // end -- LocalSettingProcessor Class
        
        /**
         * Provides subclasses a means to avoid hard-coding the <code>name</code> of the collection
         * that this setting expects.
         */
        protected boolean validateCollectionForProcess(CIdCollection collection) {
            return true;
        }
        
        @Override
        protected User getUserForScope(GetProperty store) {
            // The stored value's format depends on forPortlet, so the matching parser extracts the
            // user from it.
            final String curValue = getCurrentValue(store);
            if (this.forPortlet) {
                return CollectionPropertyUtil.getUserFromCollectionPortletConfig(curValue);
            } else {
                return CollectionPropertyUtil.getUserFromStoreValue(curValue);
            }
        }

        protected String getCollectionTitleForScope(GetProperty store) {
            final CIdCollection collection = getCollectionForScope(store);
            // A null collection, when nothing is stored or it cannot be resolved, gives a null
            // title in the scope.
            if (collection == null) {
                return null;
            } else {
                return collection.getTitle();
            }
        }

        protected CIdCollection getCollectionForScope(GetProperty store) {
            final String curValue = getCurrentValue(store);
            if (this.forPortlet) {
                return CollectionPropertyUtil.getCollectionFromCollectionPortletConfig(curValue);
            } else {
                return CollectionPropertyUtil.getCollectionFromStoreValue(this.context, curValue);
            }
        }

        @Override
        public boolean modifyScope(Scope scope, GetProperty store) {
            if (! super.modifyScope(scope, store)) {
                return false;
            } else if (requiresMissingPermissions()) {
                return false;
            }

            scope.setVariable(VAR_COLLECTION_TITLE, getCollectionTitleForScope(store));
            
            return true;
        }

        /**
         * Whether the current context lacks the permissions needed to manage this setting.
         */
        private final boolean requiresMissingPermissions() {
            // Priority: user admin for the container user, then admin of the container project,
            // then server admin when required; if none apply, nobody is refused.
            if (this.containerUser != null) {
                return (! this.context.getSecurityManager().checkUserAdminQ(this.containerUser));
            } else if (this.containerProject != null) {
                return (! this.context.getSecurityManager().checkAdminQ(this.containerProject));
            } else if (this.requireServerAdmin) {
                return (! this.context.getSecurityManager().checkServerAdminQ());
            } else {
                // Otherwise assume can always modify...
                return false;
            }
        }
    } // end -- Editor Class
} // end -- CollectionInput Setting
