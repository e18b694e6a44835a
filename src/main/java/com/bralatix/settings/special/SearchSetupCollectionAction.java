/*
 * Single-select setting that decides whether a search setup creates a new collection, uses an
 * existing one or does neither. getEditor pairs the editor with a ConfiguredEngine. Inside a
 * SearchSetup container that is a ConfiguredEngineImpl built from a collection-existence check run
 * when the editor is created; in any other container it is a NoConfiguredEngine. The editor hands
 * its options, selected value, description, tip and extra scope variables to that object, so the
 * preselected choice follows the collection's status rather than the stored value.
 */
package com.bralatix.settings.special;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchConnector;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.search.shared.tag.SearchEngineTag;
import com.bralatix.settings.Select;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.settings.containers.SearchSetup;

public final class SearchSetupCollectionAction extends Select {

	/**
	 * Option values are these names in lower case, such as "create_new"; process compares them
	 * without regard to case.
	 */
	public enum ActionType {
		CREATE_NEW,
		USE_EXISTING,
		NONE,
	}

	private static final class ConfiguredEngineImpl implements ConfiguredEngine {

		private static final String joinHtmlLines(final String... parts) {
			return StringUtil.join(parts, "<br>");
		}

		private final SearchEngine engine;
		/**
		 * Set once when the editor is created; modifyScope and all the option methods read this
		 * one snapshot.
		 */
		private final SearchConnector.CollectionExistenceStatusCheckResult statusCheckResult;

		private ConfiguredEngineImpl(final SearchEngine engine, final SearchConnector.CollectionExistenceStatusCheckResult statusCheckResult) {
			this.engine            = engine;
			this.statusCheckResult = statusCheckResult;
		}

		// ConfiguredEngine

		@Override
		public final boolean hasEngine() {
			return true;
		}

		@Override
		public final SearchEngine getEngine() {
			return engine;
		}

		@Override
		public final void modifyScope(final Scope scope) {
			SearchEngineTag.setCurrentSearchEngine(scope, engine);

			scope.setVariable("collectionStatus", statusCheckResult.actualStatus().name());

			// error() takes precedence over configError(); when both are null, "collectionError"
			// is set to null so the template receives no message.
			Exception e = statusCheckResult.error();
			if (e == null) e = statusCheckResult.configError();
			if (e == null)
				scope.setVariable("collectionError", null);
			else
				scope.setVariable("collectionError", e.getMessage());

			scope.setVariable("collectionId", statusCheckResult.collectionName());

			// When index administration is locked, the setting is marked read-only, and the
			// variables set above are still published.
			if (!engine.getSearchConnector().checkIndexAdminUnlockedQ())
				scope.putBooleanProperty("setting.readonly", true);
		}

		@Override
		public final Set<ActionType> getEligibleOptions() {
			final ImmutableSet<ActionType> ret;
			// With no collection (NO) every action is allowed; UNKNOWN_RECORDED_NO allows only
			// USE_EXISTING once the engine reports itself configured, and any other status allows
			// only USE_EXISTING.
			switch (statusCheckResult.actualStatus()) {
				case NO:
					// copyOf keeps the enum's declaration order, so the options appear as
					// CREATE_NEW, USE_EXISTING, NONE.
					ret = ImmutableSet.copyOf(ActionType.values());
					break;
				case UNKNOWN_RECORDED_NO:
					ret = engine.checkConfiguredQ()
									? ImmutableSet.of(ActionType.USE_EXISTING)
									: ImmutableSet.copyOf(ActionType.values());
					break;
				default:
					ret = ImmutableSet.of(ActionType.USE_EXISTING);
					break;
			}
			return ret;
		}

		@Override
		public final boolean hasCollection() {
			return statusCheckResult.exists();
		}

		@Override
		public final String getDescription(final String defaultDesc) {
			// Adds the status text on a new HTML line, for example defaultDesc + "<br>" + the text
			// for key "setting_search_setup_collection_action_description_no".
			return joinHtmlLines(defaultDesc, extDesc());
		}

		@Override
		public final String getTip(final String defaultTip) {
			return joinHtmlLines(defaultTip, extTip());
		}

		@Override
		public ActionType getActionTypeForSelectedValue() {
			final ActionType ret;
			// Mirrors getEligibleOptions, so the preselected action is always one of the eligible
			// ones: CREATE_NEW wherever creation is allowed, USE_EXISTING otherwise.
			switch (statusCheckResult.actualStatus()) {
				case NO:
					ret = ActionType.CREATE_NEW;
					break;
				case UNKNOWN_RECORDED_NO:
					ret = engine.checkConfiguredQ()
							? ActionType.USE_EXISTING
							: ActionType.CREATE_NEW;
					break;
				default:
					ret = ActionType.USE_EXISTING;
					break;
			}
			return ret;
		}

		private final String extDesc() {
			return i18n.core("setting_search_setup_collection_action_description_" + statusName());
		}
		private final String extTip() {
			return i18n.core("setting_search_setup_collection_action_tip_" + statusName());
		}

		private final String statusName() {
			return statusCheckResult.actualStatus().name().toLowerCase();
		}
	}

	private static class Editor extends SingleSelectEditor {

		private final ConfiguredEngine configuredEngine;

		private Editor(final SettingContainer container, final Setting info, final ConfiguredEngine configuredEngine) {
			super(container, info);
			this.configuredEngine = configuredEngine;
		}

		// Setting

		@Override
		public final boolean process(final GetProperty form, final GetPutProperty store) {
			final String value = SimpleProperties.loadString(form, null);
			// An absent value leaves the store untouched and counts as success.
			if (value == null) return true;
			
			// Saved before the id check, so a USE_EXISTING choice without an id is already stored
			// when false is returned.
			SimpleProperties.saveString(store, null, value);
			
			if (ActionType.USE_EXISTING.name().equalsIgnoreCase(value)) {
				// Read directly from the form and saved under "id" only for USE_EXISTING; a blank
				// or missing id fails with mainErrorMessage set.
				final String id = form.getProperty("id");
				if (StringUtils.isBlank(id)) {
					mainErrorMessage = "You must specify a collection ID.";
					return false;
				}
				SimpleProperties.saveString(store, "id", id);
			}
			
			return true;
		}

		@Override
		public final boolean modifyScope(final Scope scope, final GetProperty store) {
			// Clearing first keeps repeated modifyScope calls from adding each option twice; the
			// list is rebuilt from the engine's eligible set.
			clearOptions();
			configuredEngine.getEligibleOptions().forEach(this::addOption);

			final boolean ret = super.modifyScope(scope, store);

			// Runs after the base call, so the engine's variables, including "setting.readonly",
			// are added after the base values.
			configuredEngine.modifyScope(scope);

			return ret;
		}

		@Override
		protected final String getDescription(final Scope scope) {
			return configuredEngine.getDescription(super.getDescription(scope));
		}

		@Override
		protected final String getTip(final Scope scope) {
			return configuredEngine.getTip(super.getTip(scope));
		}

		@Override
		protected final String getSelectedValue(final GetProperty store) {
			// Ignores the store; the preselection always comes from the collection status and is
			// lower-cased to match the option values.
			return configuredEngine.getActionTypeForSelectedValue().name().toLowerCase();
		}

		@Override
		public final SingleSelectEditor addOption(final String value) {
			// The label comes from key "setting_search_setup_collection_action_option_" + value +
			// "_label", for example "..._option_use_existing_label".
			return addOption(value, i18n.core("setting_search_setup_collection_action_option_" + value + "_label"));
		}

		private final void addOption(final ActionType type) {
			addOption(type.name().toLowerCase());
		}
	}

	private interface ConfiguredEngine {

		boolean hasEngine();
		SearchEngine getEngine();
		boolean hasCollection();
		void modifyScope(Scope scope);
		Set<ActionType> getEligibleOptions();
		String getDescription(String defaultDesc);
		String getTip(String defaultTip);
		ActionType getActionTypeForSelectedValue();
	}

	private static final class NoConfiguredEngine implements ConfiguredEngine {

		@Override
		public final boolean hasEngine() {
			return false;
		}

		@Override
		public final SearchEngine getEngine() {
			return null;
		}

		@Override
		public final boolean hasCollection() {
			return false;
		}

		@Override
		public final void modifyScope(final Scope scope) {
			// Gives the template an empty collection id, so the variable is defined even when
			// there is no engine.
			scope.setVariable("collectionId", "");
		}

		@Override
		public final Set<ActionType> getEligibleOptions() {
			return ImmutableSet.copyOf(ActionType.values());
		}

		@Override
		public final String getDescription(final String defaultDesc) {
			return defaultDesc;
		}

		@Override
		public final String getTip(final String defaultTip) {
			return defaultTip;
		}

		@Override
		public final ActionType getActionTypeForSelectedValue() {
			// Without an engine every action is offered and USE_EXISTING is preselected.
			return ActionType.USE_EXISTING;
		}
	}

	private static final ConfiguredEngine getTargetEngine(final SettingContainer container) {
		final ConfiguredEngine ret;
		if (container instanceof SearchSetup searchSetup) {
			final SearchEngine engine = searchSetup.getSearchEngine();
			// The existence check runs here, once per getEditor call, and its result is kept for
			// the editor's lifetime.
			ret = new ConfiguredEngineImpl(engine, engine.getSearchConnector().checkCollectionExists(container.getContext()));
		} else {
			ret = new NoConfiguredEngine();
		}
		return ret;
	}

	// STRUCTORS

	public SearchSetupCollectionAction(final Configuration configuration) {
		super(configuration);
	}

	// EXTENSION

	@Override
	public SettingEditor getEditor(final SettingContainer container) {
		return new Editor(container, this, getTargetEngine(container));
	}
}
