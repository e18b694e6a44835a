package tsi.sdk.gwt.setup.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.event.shared.SimpleEventBus;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.progressive.Enhancement;

import tsi.sdk.gwt.acleditor.client.AclEditor;
import tsi.sdk.gwt.settings.client.GwtSettings;

/**
 * Entry point classes define <code>onModuleLoad()</code>.
 */
public class Main implements EntryPoint {

	/**
	 * The entry point method, called automatically by loading a module that
	 * declares an implementing class as an entry-point
	 */
	public void onModuleLoad() {
		// Enhancements run in this order on the same view state and event bus.
		Enhancement[] parts = {
				new YUITabReplacement(),
				new SetupSearchBuilder(),
				new SettingHighlighter(),
				new GwtSettings(),
				new AclEditor(),
				new LabelNameManagerBuilder()
		};
		
		ViewState state = ViewState.fromWindowLocation();
		SimpleEventBus events = new SimpleEventBus();
		// All parts share one bus so messages such as tab selection reach the listening part.
		for (Enhancement part : parts) {
			part.enhance(state, events);
		}
	}
}
