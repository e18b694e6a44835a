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

/**
 * Renderer that handles the end user calendar "show events from" filters.
 * 
 */
public class CalendarControlsRenderer extends PersistentRenderer<SideBox> {

	/**
	 * Nested, private convenience GetProperty implementation used to provide control details that are
	 * provided either with the data for the filter, i.e. stored in the filterData ViewData, or with the
	 * calendar controls view itself, i.e. stored in the parentView ViewData.
	 * 
	 */
	private static class CalendarControlsGetProperty implements GetProperty {
		/**
		 * Fallback source used when the filter itself lacks a property.
		 */
		private final ViewData parentView;
		private final ViewData filterData;

		public CalendarControlsGetProperty(final ViewData parentView,
				final ViewData filterData) {
			this.parentView = parentView;
			this.filterData = filterData;
		}

		/**
		 * Returns a ViewData specific property value. If the property is not found in the filter data,
		 * then look at the parent view.
		 * 
		 * @param name The name of the property to get.
		 * @return String that is the value of the named property, or null if a value does not exist.
		 */
		@Override
		public final String getProperty(final String name) {

			// A value in the filter always wins over the parent view and over the defaults.
			String value = filterData.getProperty(name);
			if (value != null) {
				return value;
			}

			// Checked before the switch, because a switch on a null String throws
			// NullPointerException.
			if (name == null) {
				return null;
			}

			// For these five names, the fallback goes through a parent property named default_*.
			// The built-in value is used only if that property is missing as well.
			switch (name) {
			case "onclick":
				return parentView.getProperty("onclick");
			case "param":
			case "value_checked":
				return parentView.getProperty("default_value_checked",
						VALUE_CHECKED);
			case "value_unchecked":
				return parentView.getProperty("default_value_unchecked",
						VALUE_UNCHECKED);
			case "default_checked":
				return parentView.getProperty("default_checked",
						NativeTypeConversion.boolean2string(true));
			case "remove_parameter":
				return parentView.getProperty("default_remove_parameter",
						ParameterToggle.RemoveParameterMode.CHECKED.name()
								.toLowerCase());
			default:
				return parentView.getProperty(name);
			}
		}

		/**
		 * The list reports the filter's names plus the six fallback names. Other parent properties
		 * are resolvable through getProperty but are not listed.
		 */
		@Override
		public final String[] getPropertyNames() {

			// LinkedHashSet keeps the filter's names first and in order, and drops duplicates.
			LinkedHashSet<String> ret = new LinkedHashSet<String>();

			Collections.addAll(ret, filterData.getPropertyNames());

			// These are listed even when neither source holds them, since getProperty can still
			// resolve them.
			ret.add("onclick");
			ret.add("param");
			ret.add("value_checked");
			ret.add("value_unchecked");
			ret.add("default_checked");
			ret.add("remove_parameter");

			return ret
					.toArray(new String[ret.size()]);
		}
	}

	private static final String VALUE_CHECKED = "f";

	private static final String VALUE_UNCHECKED = "t";

	/**
	 * Creates the SideBox to render the calendar filters in. The content will get cleared and populated
	 * on each {@link #render(SideBox, ViewRequest, ViewData, Panel)} invocation.
	 * 
	 * @param request ViewRequest
	 * @param view Calendar Filters ViewData
	 * @param container Panel to add the rendered SideBox to
	 * @return SideBox to populate with ParameterToggle subviews
	 */
	@Override
	public SideBox create(final ViewRequest request, final ViewData view,
			final Panel container) {

		// The title and id are set once here, while the content is rebuilt on each render.
		SideBox sidebox = new SideBox();
		sidebox.title.setHTML(i18n.core.Show());
		sidebox.getElement().setId("calendar-controls");
		return sidebox;
	}

	/**
	 * Clears the content of the SideBox and then populates it with ParameterToggle controls for each
	 * filter provided in the content named "filters".
	 * <p>
	 * Properties missing from a filter are taken from the calendar controls ViewData:
	 * <ul>
	 * <li>onclick - from onclick.</li>
	 * <li>param and value_checked - from default_value_checked, default "f".</li>
	 * <li>value_unchecked - from default_value_unchecked, default "t".</li>
	 * <li>default_checked - from default_checked, default "true".</li>
	 * <li>remove_parameter - from default_remove_parameter, default "checked".</li>
	 * <li>any other property - from the property of the same name.</li>
	 * </ul>
	 * 
	 * @param sideBox SideBox to render ParameterToggle controls into
	 * @param request ViewRequest
	 * @param view Calendar Filters ViewData
	 * @param container Panel the SideBox is rendered in
	 */
	@Override
	public void render(final SideBox sideBox, final ViewRequest request,
			final ViewData view, final Panel container) {

		// Toggles from the previous render are dropped before the new ones are added.
		sideBox.content.clear();

		sideBox.showLoading(false);

		// No "filters" content leaves the box empty, with loading already hidden.
		ArrayList<ViewContent> filterChildren = view.getContent("filters");
		if (filterChildren != null) {
			for (ViewContent filterChild : filterChildren) {
				// Every filter entry is assumed to be a ViewData.
				Widget toggle = createToggle(sideBox, request, view,
						(ViewData) filterChild);
				// A filter that yields no control is logged and skipped, and the rest are still
				// added.
				if (toggle == null) {
					GwtUtil.consoleWarn("Failed to create a control for calendar controls filter data " + filterChild);
				} else {
					sideBox.content.add(toggle);
				}
			}
		}
	}

	/**
	 * Creates an individual ParameterToggle control to add to the SideBox.
	 * 
	 * @param sideBox SideBox to hold the control
	 * @param request ViewRequest of the rendering operation
	 * @param parentView the ViewData element representing the calendar controls
	 * @param view ViewData element holding just details for the filter
	 * @return Widget of ParameterToggle control;
	 */
	protected Widget createToggle(final SideBox sideBox,
			final ViewRequest request, final ViewData parentView,
			final ViewData view) {
		// The control reads from the merged properties and the request state.
		return ParameterToggle.createControl(
				getEffectiveControlProperties(parentView, view), sideBox,
				request.getState());
	}

	/**
	 * Obtain an object for obtaining control properties from, that combines those present in the filter
	 * element (view) and any properties that apply to ParameterToggle from the parent view.
	 * 
	 * @param parentView the ViewData element holding details that could apply to a ParameterToggle control
	 * @param view ViewData element holding just the details for the filter
	 * @return GetProperty instance for use when creating the control.
	 */
	protected GetProperty getEffectiveControlProperties(
			final ViewData parentView, final ViewData view) {

		return new CalendarControlsGetProperty(parentView, view);
	}
}
