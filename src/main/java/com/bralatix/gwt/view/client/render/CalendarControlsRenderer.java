package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.controls.ParameterToggle;
import com.bralatix.gwt.view.client.controls.SideBox;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;

public class CalendarControlsRenderer extends PersistentRenderer<SideBox> {

	/**
	 * These defaults are used when neither the filter nor the parent view sets a checked or
	 * unchecked value.
	 */
	private static final String VALUE_CHECKED = "f";
	private static final String VALUE_UNCHECKED = "t";

	/**
	 * A GetProperty implementation to provide property values whose names are not present in the filter data.
	 */
	private static class CalendarControlsGetProperty implements GetProperty {

		private final ViewData parentView;
		private final ViewData filterData;

		/**
		 * Create a GetProperty instance for the specified parent and filter data.
		 * @param parentView the parent view
		 * @param filterData the filter data (View tag or Bean with type "filters" within the parent view tag)
		 */
		public CalendarControlsGetProperty(ViewData parentView, ViewData filterData) {
			this.parentView = parentView;
			this.filterData = filterData;
		}

		@Override
		public final String getProperty(String name) {
			// If value is in filter data, return it.
			String value = filterData.getProperty(name);
			if (value != null) return value;

			// Else, return default value from parent view
			if (name == null) return null;
			switch (name) {
				case "onclick": {
					return parentView.getProperty("onclick");
				}
				// "param" falls through and shares the checked value default.
				case "param":
				case "value_checked": {
					return parentView.getProperty("default_value_checked", VALUE_CHECKED);
				}
				case "value_unchecked": {
					return parentView.getProperty("default_value_unchecked", VALUE_UNCHECKED);
				}
				// A missing "default_checked" defaults to true.
				case "default_checked": {
					return parentView.getProperty("default_checked", NativeTypeConversion.boolean2string(true));
				}
				case "remove_parameter": {
					return parentView.getProperty("default_remove_parameter",
							ParameterToggle.RemoveParameterMode.CHECKED.name().toLowerCase());
				}
			}
			return parentView.getProperty(name);
		}

		@Override
		public final String[] getPropertyNames() {
			// return union of propertyNames of filterData and name of default values from parent view
			final LinkedHashSet<String> ret = new LinkedHashSet<>();
			Collections.addAll(ret, filterData.getPropertyNames());
			for (String name : new String[] {"onclick", "param", "value_checked", "value_unchecked", "default_checked", "remove_parameter"})
				ret.add(name);
			return ret.toArray(new String[ret.size()]);
		}
	}

	@Override
	public SideBox create(ViewRequest request, ViewData view, Panel container) {
		SideBox sidebox = new SideBox();
		sidebox.title.setHTML(i18n.core.Show());
		sidebox.getElement().setId("calendar-controls");
		sidebox.setContentClearStyle();
		return sidebox;
	}

	@Override
	public void render(SideBox sideBox, ViewRequest request, ViewData view, Panel container) {
		applyCollapse(sideBox, view);
		// The content is rebuilt from scratch on every render, so toggles never accumulate.
		sideBox.content.clear();
		sideBox.showLoading(false);
		final ArrayList<ViewContent> filterChildren = view.getContent("filters");
		if (filterChildren != null) {
			for (ViewContent filterChild : filterChildren) {
				// Each "filters" entry is assumed to be ViewData; any other content type throws
				// here.
				final Widget toggle = createToggle(sideBox, request, view, (ViewData) filterChild);
				// A filter that yields no control is logged and skipped, and the remaining filters
				// still render.
				if (toggle == null) {
					GwtUtil.consoleWarn("Failed to create a control for calendar controls filter data " + filterChild);
					continue;
				}
				sideBox.content.add(toggle); 
			}
		}
	}

	/**
	 * Create a ParameterToggle control for the specified parent view and filter data.
	 * @param sideBox the container for the toggle
	 * @param request the view request
	 * @param parentView the parent view
	 * @param filterData the filter data
	 * @return a ParameterToggle control.
	 */
	protected Widget createToggle(SideBox sideBox, ViewRequest request, ViewData parentView, ViewData filterData) {
		return ParameterToggle.createControl(getEffectiveControlProperties(parentView, filterData), sideBox, request.getState());
	}

	/**
	 * Create a GetProperty instance that obtains the properties of the toggle from the filter data and parent view
	 * @param parentView the parent view
	 * @param filterData the filter data (View tag or Bean with type "filters" within the parent view)
	 * @return a GetProperty instance that obtains the properties of the toggle from the filter data and parent view
	 */
	protected GetProperty getEffectiveControlProperties(ViewData parentView, ViewData filterData) {
		return new CalendarControlsGetProperty(parentView, filterData);
	}
}
