package tsi.sdk.gwt.setup.client;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.DOM;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.progressive.Enhancement;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

public class SettingHighlighter implements Enhancement {

	@Override
	public void enhance(ViewState state, final EventBus events) {
		String setting = state.getParameter("setting");
		final Element elm = findSettingElement(setting);
		if (elm != null) {
			// Deferred until the current event finishes so other enhancements, such as tab
			// replacement, have set up their pages first.
			Scheduler.get().scheduleFinally(new Scheduler.ScheduledCommand() {
				@Override
				public void execute() {
					// Make sure the correct tab is shown.
					events.fireEvent(new YUITabReplacement.SelectTabMessage(elm));
					
					// Be sure to expand any accordion-style region containing this element
					expandCollapsedRegions(elm);

					elm.addClassName("setup-search-result");
					ElementPanel.simpleScrollIntoView(elm, 0);
				}
			});
		}
	}

	private void expandCollapsedRegions(Element elm) {
		// Walks ancestors up to, but not including, body, revealing every collapsed region around
		// the element.
		if (elm == null || "body".equalsIgnoreCase(elm.getTagName())) return;

		// Matches only when the class attribute is exactly this single name.
		if ("collapsedregion".equals(elm.getClassName())) {
			ElementPanel.setVisible(elm, true);
		}
		
		expandCollapsedRegions(elm.getParentElement());
	}
	
	private Element findSettingElement(String setting) {
		if (setting == null) return null;

		String[] ids = getIdsToFind(setting);
		// The exact id is tried first, then the two defaults variants; the first found wins.
		for (String id : ids) {
			Element element = DOM.getElementById(id);
			if (element != null) return element;
		}
		return null;
	}
	
	/**
	 * Besides the setting itself, the IDs formed by inserting <code>_defaults_u</code> and
	 * <code>_defaults_p</code> before the first underscore are looked for.
	 * 
	 * <pre>
	 * some_setting -> some_setting, some_defaults_u_setting, some_defaults_p_setting
	 * </pre>
	 */
	private String[] getIdsToFind(String setting) {
		// Splitting keeps the underscore in the suffix, e.g. "a_b" gives "a_defaults_u_b"; a name
		// without one is looked up only as is.
		int underscore = setting.indexOf('_');
		if (underscore != -1) {
			String prefix = setting.substring(0, underscore);
			String suffix = setting.substring(underscore);
			return new String[] {
					setting, 
					prefix + "_defaults_u" + suffix,
					prefix + "_defaults_p" + suffix
					};
		}
		return new String[] { setting }; 
	}
}
