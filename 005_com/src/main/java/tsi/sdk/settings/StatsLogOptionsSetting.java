/*
 * Lets an administrator configure statistics logging by binding the shared built-in log options
 * editor to the statistics log type. The editor's scope hook adds a rendered sample of the latest
 * statistics and the collection interval for the template.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.log.StatsLogOptions;
import com.bralatix.sdk.util.log.StatsLogType;

/**
 * Setting allowing user to configure statistics logging.
 */
public final class StatsLogOptionsSetting extends BuiltInLogOptionsSetting {

	public final SettingEditor getEditor(SettingContainer container) {
		Editor editor = new Editor();
		editor.init(this);
		return editor;
	}

	private final static class Editor extends
			BuiltInLogOptionsSetting.Editor<StatsLogType, StatsLogOptions> {

		/**
		 * This type selects which log's options the inherited editor loads and saves.
		 */
		@Override
		protected final StatsLogType getLogType() {
			return StatsLogType.getInstance();
		}

		@Override
		protected void modifyScope(Scope scope, GetProperty store,
				StatsLogOptions options) {

			// Provide example of the stats
			scope.setVariable("stats_latest", Stats.renderHtml(
					"cellspacing=0 cellpadding=2 border=0", "",
					"class=SetupSubTextExample"));

			// How frequently metrics are collected.
			SimpleProperties.saveInt(scope, "interval_m",
					options.getCollectionIntervalMinutes());
		}
	}
}
