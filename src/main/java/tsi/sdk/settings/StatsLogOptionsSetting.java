/*
 * Log-options setting for the statistics log. Its editor reuses the built-in log options handling
 * with the statistics log type and adds to the scope a rendered HTML snapshot of the current
 * statistics and the collection interval in minutes.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.log.StatsLogOptions;
import com.bralatix.sdk.util.log.StatsLogType;

public final class StatsLogOptionsSetting extends BuiltInLogOptionsSetting {

	/**
	 * The default editor from {@link BuiltInLogOptionsSetting} doesn't provide any information
	 * about the <i>current</i> statistics collection. This one does - it initializes the scope
	 * to contain the properties to do so.
	 */
	private final static class Editor extends BuiltInLogOptionsSetting.Editor<StatsLogType, StatsLogOptions> {

		public Editor(SettingContainer container, Setting setting) {
			super(container, setting);
		}
		
		@Override
		protected final StatsLogType getLogType() {
			// Fixes the generic parent editor to the statistics log type.
			return StatsLogType.getInstance();
		}
		
		@Override
		protected void modifyScope(Scope scope, GetProperty store, StatsLogOptions options) {
			// Renders the current statistics as an HTML table using the given table, row and cell
			// attribute strings, into "stats_latest".
			scope.setVariable("stats_latest", Stats.renderHtml("cellspacing=0 cellpadding=2 border=0", "", "class=SetupSubTextExample"));
			// Exposes the collection interval from the parsed options, in minutes, as
			// "interval_m".
			SimpleProperties.saveInt(scope, "interval_m", options.getCollectionIntervalMinutes());
		}
	}
	
	public StatsLogOptionsSetting(Configuration config) {
		super(config);
	}

	@Override
	public final SettingEditor getEditor(SettingContainer container) {
		return new StatsLogOptionsSetting.Editor(container, this);
	}
}
