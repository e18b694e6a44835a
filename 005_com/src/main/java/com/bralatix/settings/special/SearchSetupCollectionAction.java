/*
 * Lets the user choose what happens to the collection of a search engine: create a new collection,
 * use an existing one, or do nothing. getEditor reads the engine name from the "searchengine"
 * parameter of the original URL. On every render, Editor.modifyScope looks the engine up and
 * checks whether its collection exists. It then offers only the options that fit that status and
 * preselects one. It also adds status-specific text to the description and tip and puts collection
 * details into the scope. When no engine has that name, NoConfiguredEngine offers every option and
 * leaves the texts unchanged.
 */
package com.bralatix.settings.special;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchConnector;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.search.shared.tag.SearchEngineTag;
import com.bralatix.settings.Select;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class SearchSetupCollectionAction
    extends Select
{
    public enum ActionType
    {
        CREATE_NEW,
        USE_EXISTING,
        NONE
    }

    /**
     * Gives Editor one view of the target engine whether or not it exists, so Editor never has to
     * check for a null engine.
     */
    private interface ConfiguredEngine
    {
        boolean hasEngine();

        SearchEngine<?, ?> getEngine();

        boolean hasCollection();

        void modifyScope(Scope scope);

        Set<ActionType> getEligibleOptions();

        String getDescription(String defaultDesc);

        String getTip(String defaultTip);

        ActionType getActionTypeForSelectedValue();
    }

    /**
     * Bases every answer on a single collection status check taken when the object is built, so
     * options, preselection and texts stay consistent within one render.
     */
    private static final class ConfiguredEngineImpl
        implements ConfiguredEngine
    {
        private final SearchEngine<?, ?> engine;
        private final SearchConnector.CollectionExistenceStatusCheckResult statusCheckResult;

        /**
         * With inputs "Base text" and "Status text", the result is "Base text<br>Status text".
         */
        private static final String joinHtmlLines(final String... str)
        {
            return StringUtil.join(str, "<br>");
        }

        private ConfiguredEngineImpl(final SearchEngine<?, ?> engine,
                                     final SearchConnector.CollectionExistenceStatusCheckResult statusCheckResult)
        {
            this.engine = engine;
            this.statusCheckResult = statusCheckResult;
        }

        @Override
        public final boolean hasEngine()
        {
            return true;
        }

        @Override
        public final SearchEngine<?, ?> getEngine()
        {
            return engine;
        }

        @Override
        public final void modifyScope(final Scope scope)
        {
            SearchEngineTag.setCurrentSearchEngine(scope, engine);
            scope.setVariable("collectionStatus", statusCheckResult.actualStatus().name());
            // A runtime error from the check is shown in preference to a configuration error;
            // collectionError is null only when neither is present.
            Exception e = statusCheckResult.error();
            if (e == null)
            {
                e = statusCheckResult.configError();
            }
            if (e == null)
            {
                scope.setVariable("collectionError", null);
            }
            else
            {
                scope.setVariable("collectionError", e.getMessage());
            }
            scope.setVariable("collectionId", statusCheckResult.collectionName());
            // The setting is marked read-only whenever the connector reports that index
            // administration is locked.
            if (!engine.getSearchConnector().checkIndexAdminUnlockedQ())
            {
                scope.putBooleanProperty("setting.readonly", true);
            }
        }

        @Override
        public final Set<ActionType> getEligibleOptions()
        {
            final ImmutableSet<ActionType> set;
            // Status NO offers all three actions. UNKNOWN_RECORDED_NO offers only USE_EXISTING if
            // the engine reports itself configured, and all three otherwise. Every other status
            // offers only USE_EXISTING.
            switch (statusCheckResult.actualStatus())
            {
                case NO:
                    set = ImmutableSet.copyOf(ActionType.values());
                    break;
                case UNKNOWN_RECORDED_NO:
                    set = engine.checkConfiguredQ()
                            ? ImmutableSet.of(ActionType.USE_EXISTING)
                            : ImmutableSet.copyOf(ActionType.values());
                    break;
                default:
                    set = ImmutableSet.of(ActionType.USE_EXISTING);
                    break;
            }
            return set;
        }

        @Override
        public final boolean hasCollection()
        {
            return statusCheckResult.exists();
        }

        @Override
        public final String getDescription(final String defaultDesc)
        {
            return joinHtmlLines(defaultDesc, extDesc());
        }

        @Override
        public final String getTip(final String defaultTip)
        {
            return joinHtmlLines(defaultTip, extTip());
        }

        @Override
        public ActionType getActionTypeForSelectedValue()
        {
            final ActionType type;
            // Follows the same status cases as getEligibleOptions, so the preselected action is
            // always one of the offered options; for example, NO offers all three and preselects
            // CREATE_NEW.
            switch (statusCheckResult.actualStatus())
            {
                case NO:
                    type = ActionType.CREATE_NEW;
                    break;
                case UNKNOWN_RECORDED_NO:
                    type = engine.checkConfiguredQ()
                            ? ActionType.USE_EXISTING
                            : ActionType.CREATE_NEW;
                    break;
                default:
                    type = ActionType.USE_EXISTING;
                    break;
            }
            return type;
        }

        private final String extDesc()
        {
            // The message key ends in the lowercased status name, so UNKNOWN_RECORDED_NO reads
            // "setting_search_setup_collection_action_description_unknown_recorded_no".
            return i18n.core("setting_search_setup_collection_action_description_" + statusName());
        }

        private final String extTip()
        {
            return i18n.core("setting_search_setup_collection_action_tip_" + statusName());
        }

        private final String statusName()
        {
            return statusCheckResult.actualStatus().name().toLowerCase();
        }
    }

    public static class Editor
        extends SingleSelectEditor
    {
        private final Context context;
        private final String engineName;
        /**
         * Stays null until modifyScope first assigns it; getSelectedValue reads it, so it relies
         * on modifyScope having run on this editor.
         */
        private ConfiguredEngine configuredEngine;
        private String baseDesc;
        private String baseTip;
        /**
         * Ensures desc and tip are captured only once, so each render extends the original texts
         * and not the already extended ones.
         */
        private boolean baseTextsCaptured;

        public Editor(final Context context,
                      final String engineName)
        {
            this.context = context;
            this.engineName = engineName;
        }

        @Override
        public final boolean process(final GetProperty form,
                                     final GetPutProperty store)
        {
            final String value = SimpleProperties.loadString(form, null);
            // A missing value means the field was not submitted; the store is left unchanged and
            // the submission is accepted.
            if (value == null)
                return true;
            SimpleProperties.saveString(store, null, value);
            // Options are submitted as lowercased enum names, so "use_existing" matches here. Only
            // that choice also needs a non-blank "id" form field, which is stored under the "id"
            // key.
            if (ActionType.USE_EXISTING.name().equalsIgnoreCase(value))
            {
                final String id = form.getProperty("id");
                if (StringUtils.isBlank(id))
                {
                    mainErrorMessage = "You must specify a collection ID.";
                    return false;
                }
                SimpleProperties.saveString(store, "id", id);
            }
            return true;
        }

        @Override
        public final boolean modifyScope(final Scope scope,
                                         final GetProperty store)
        {
            // Options and texts are rebuilt on every render, because the engine status may have
            // changed. desc and tip are built from the texts captured on the first render.
            clearOptions();
            // The engine is looked up and its collection checked again on each render, because the
            // status can change between renders.
            configuredEngine = getTargetEngine(context, engineName);
            configuredEngine.getEligibleOptions().forEach(this::addOption);
            if (!baseTextsCaptured)
            {
                baseDesc = desc;
                baseTip = tip;
                baseTextsCaptured = true;
            }
            desc = configuredEngine.getDescription(baseDesc);
            tip = configuredEngine.getTip(baseTip);
            // The engine's own scope variables, including the read-only flag, are written after
            // the base class has filled the scope.
            final boolean ret = super.modifyScope(scope, store);
            configuredEngine.modifyScope(scope);
            return ret;
        }

        @Override
        protected final String getSelectedValue(final GetProperty store)
        {
            // Returns the lowercased enum name, such as "create_new", matching the values that
            // addOption registered.
            return configuredEngine.getActionTypeForSelectedValue().name().toLowerCase();
        }

        @Override
        public final SingleSelectEditor addOption(final String value)
        {
            // Each option gets its label from a message key built from its value; "none" reads
            // "setting_search_setup_collection_action_option_none_label".
            return addOption(value, i18n.core("setting_search_setup_collection_action_option_" + value + "_label"));
        }

        private final void addOption(final ActionType type)
        {
            addOption(type.name().toLowerCase());
        }

        private final String getUpdatedDescription(final Scope scope,
                                                   final String statusName)
        {
            final String desc1 = scope.getVariable("setting.description", String.class);
            final String desc2 = i18n.core("setting_search_setup_collection_action_tip_" + statusName);
            desc = desc2;
            return StringUtils.isBlank(desc1)
                    ? desc1 + "<br>" + desc2
                    : desc2;
        }
    }

    private static final class NoConfiguredEngine
        implements ConfiguredEngine
    {
        @Override
        public final boolean hasEngine()
        {
            return false;
        }

        @Override
        public final SearchEngine<?, ?> getEngine()
        {
            return null;
        }

        @Override
        public final boolean hasCollection()
        {
            return false;
        }

        @Override
        public final void modifyScope(final Scope scope)
        {
            // An empty collection ID is set because there is no status check to supply one.
            scope.setVariable("collectionId", "");
        }

        @Override
        public final Set<ActionType> getEligibleOptions()
        {
            return ImmutableSet.copyOf(ActionType.values());
        }

        @Override
        public final String getDescription(final String defaultDesc)
        {
            return defaultDesc;
        }

        @Override
        public final String getTip(final String defaultTip)
        {
            return defaultTip;
        }

        @Override
        public final ActionType getActionTypeForSelectedValue()
        {
            // Without an engine, USE_EXISTING is preselected even though all three options are
            // offered.
            return ActionType.USE_EXISTING;
        }
    }

    private static final ConfiguredEngine getTargetEngine(final Context context,
                                                          final String engineName)
    {
        // A null result means the server configuration has no engine with this name, including
        // when the URL parameter is absent.
        final SearchEngine<?, ?> engine = ServerConfiguration.getInstance()
                .getSearchFactory()
                .getSearchEngine(engineName);
        if (engine == null)
            return new NoConfiguredEngine();
        return new ConfiguredEngineImpl(engine, engine.getSearchConnector().checkCollectionExists(context));
    }

    @Override
    public SettingEditor getEditor(final SettingContainer container)
    {
        final Context context = container.getContext();
        final Editor editor = new Editor(context, SimpleProperties.loadString(context.getOriginalUrl(), "searchengine"));
        editor.init(this);
        return editor;
    }
}
