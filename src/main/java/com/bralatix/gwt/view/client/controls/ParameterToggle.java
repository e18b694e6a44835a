/*
 * Builds GWT checkboxes that toggle one view parameter, set up from a GetProperty set and a
 * SideBox. The "onclick" property picks the mode. A navigation control copies ViewEngine.state,
 * sets the parameter from getNewValue and navigates. An event control fires FILTER_TOGGLE_CHANGE
 * with the parameter name, checked flag and value. Both paths build DefaultControlOptions, then
 * apply the style class, set the initial value and add handlers, in that order. Event controls
 * also register themselves in a static map keyed by parameter name while attached, so other code
 * can read or set their state through the static helpers.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.AttachEvent;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.Proteus;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.ViewEngine;

import java.util.HashMap;

/**
 * Builds checkbox controls that either navigate with a changed view parameter or fire a filter
 * toggle event, depending on the "onclick" property.
 */
public final class ParameterToggle extends Composite {
	
	/**
	 * Options behind one checkbox: isInitiallyChecked turns a ViewState into the starting value,
	 * and getNewValue turns a checked state into the parameter value sent on navigation.
	 */
	public static interface ControlOptions {
		public String getLabelText();
		public SideBox getContainerSideBox();
		public String getParameterName();
		public String getClassName();
		public String getValueChecked();
		public String getValueUnchecked();
		public boolean isInitiallyChecked(ViewState state);
		public String getNewValue(boolean checked);
		
		/**
		 * This class is added to the checkbox on click, next to the side box's own loading
		 * display.
		 */
		public default String getSideBoxLoadingClassName() {
			return "progress";
		}
	}
	
	/**
	 * Has no members of its own; it only marks which create and apply methods accept these
	 * options.
	 */
	public static interface NavigationControlOptions extends ControlOptions {
	}
	
	public static interface EventControlOptions extends ControlOptions {
	}
	
	// Attached event controls, keyed by parameter name.
	private static final HashMap<String, CheckBox> filterCheckBoxControls = new HashMap<>();
	
	/**
	 * Keeps one checkbox per parameter name; a second registration under the same name replaces
	 * the first and only logs a warning.
	 */
	public static final void registerFilterCheckboxControl(String controlParameterName, CheckBox toggle) {
		CheckBox existing = filterCheckBoxControls.get(controlParameterName);
		if (existing != null) {
			GwtUtil.consoleWarn(
					"Overwriting existing filter checkbox control mapping " +
					"for parameter name '" + controlParameterName + "'");
		}
		filterCheckBoxControls.put(controlParameterName, toggle);
	}
	
	/**
	 * Removes the entry whichever checkbox it points to, so if two attached controls share a name,
	 * detaching either one unregisters the name.
	 */
	public static final void unregisterFilterCheckboxControl(String controlParameterName) {
		filterCheckBoxControls.remove(controlParameterName);
	}
	
	/**
	 * True only while a checkbox is registered under the name, which for event controls means
	 * while one is attached.
	 */
	public static boolean hasFilterCheckbox(String controlParameterName) {
		CheckBox checkbox = filterCheckBoxControls.get(controlParameterName);
		if (checkbox == null) return false;
		return true;
	}
	
	/**
	 * Returns defaultValue when no control for the name is attached, so callers can read the state
	 * before or after the control's lifetime.
	 */
	public static boolean isFilterCheckboxChecked(String controlParameterName, boolean defaultValue) {
		CheckBox checkbox = filterCheckBoxControls.get(controlParameterName);
		if (checkbox == null) return defaultValue;
		return checkbox.getValue();
	}
	
	/**
	 * With no attached checkbox the call only warns and stores nothing, so a state set before
	 * attach is lost.
	 */
	public static void setFilterCheckboxState(String controlParameterName, boolean checked) {
		CheckBox checkbox = filterCheckBoxControls.get(controlParameterName);
		if (checkbox == null) {
			GwtUtil.consoleWarn("No filter checkbox control parameter named '" + controlParameterName + "'");
		} else {
			// Passing false keeps ValueChangeEvent from firing, so setting the state from code
			// does not look like a user toggle.
			checkbox.setValue(Boolean.valueOf(checked), false);
		}
	}
	
	/**
	 * Says which checked state is shown by the parameter being absent: CHECKED makes a missing
	 * parameter read as checked and checking remove it; NONE gives both states explicit values.
	 */
	public static enum RemoveParameterMode {
		
		NONE,
		CHECKED,
		UNCHECKED;
		
		/**
		 * Matching ignores case; null or any unknown string gives defaultValue rather than an
		 * error.
		 */
		public static final RemoveParameterMode get(String str, RemoveParameterMode defaultValue) {
			if (str == null) {
				return defaultValue;
			} else if ("none".equalsIgnoreCase(str)) {
				return NONE;
			} else if ("checked".equalsIgnoreCase(str)) {
				return CHECKED;
			} else if ("unchecked".equalsIgnoreCase(str)) {
				return UNCHECKED;
			} else {
				return defaultValue;
			}
		}
	}
	
	/**
	 * Implements both marker interfaces, so one instance serves either mode.
	 */
	public static class DefaultControlOptions
		implements
			ControlOptions,
			NavigationControlOptions,
			EventControlOptions
	{
		/**
		 * Returns null when "param" is missing or blank; the create and apply methods then return
		 * null or do nothing.
		 */
		public static DefaultControlOptions createDefaultInstance(GetProperty controlProps, SideBox sideBox) {
			// Every other property is optional; only a missing or whitespace-only "param" stops
			// creation.
			String parameterName = controlProps.getProperty("param");
			if (parameterName == null
					||
				parameterName.trim().isEmpty())
			{
				GwtUtil.logError(
						new NullPointerException("parameter name"),
						"Can't make a filter toggle control without a parameter name");
				return null;
			}
			// The label defaults to "?", "default_checked" to false and "remove_parameter" to
			// NONE, while the class and both values stay null when absent.
			return new DefaultControlOptions(
					controlProps.getProperty("label", "?"),
					sideBox,
					parameterName,
					controlProps.getProperty("class"),
					controlProps.getProperty("value_checked"),
					controlProps.getProperty("value_unchecked"),
					controlProps.getPropertyBoolean("default_checked", false),
					RemoveParameterMode.get(controlProps.getProperty("remove_parameter"), RemoveParameterMode.NONE));
		}
		
		private final String labelText;
		private final SideBox sideBox;
		private final String parameterName;
		private final String className;
		private final String valueChecked;
		private final String valueUnchecked;
		private final boolean initiallyCheckedByDefault;
		private final RemoveParameterMode removeParamMode;
		
		public DefaultControlOptions(
				String labelText, 
				SideBox sideBox,
				String parameterName,
				String className, 
				String valueChecked, 
				String valueUnchecked, 
				boolean initiallyCheckedByDefault,
				RemoveParameterMode removeParamMode)
		{
			this.labelText = labelText;
			this.sideBox = sideBox;
			this.parameterName = parameterName;
			this.className = className;
			this.valueChecked = valueChecked;
			this.valueUnchecked = valueUnchecked;
			this.initiallyCheckedByDefault = initiallyCheckedByDefault;
			this.removeParamMode = removeParamMode;
		}

		@Override
		public String getLabelText() {
			return labelText;
		}

		@Override
		public SideBox getContainerSideBox() {
			return sideBox;
		}

		@Override
		public String getParameterName() {
			return parameterName;
		}

		@Override
		public String getClassName() {
			return className;
		}

		@Override
		public String getValueChecked() {
			return valueChecked;
		}

		@Override
		public String getValueUnchecked() {
			return valueUnchecked;
		}

		@Override
		public boolean isInitiallyChecked(ViewState state) {
			// Example with remove mode CHECKED, value_checked "1" and value_unchecked "0": a
			// missing parameter gives true, "0" gives false, and an unknown value such as "x"
			// falls back to default_checked.
			String value = state.getParameter(getParameterName());
			if (value == null) {
				if (removeParamMode == RemoveParameterMode.CHECKED) return true;
				if (removeParamMode == RemoveParameterMode.UNCHECKED) return false;
				return this.initiallyCheckedByDefault;
			}
			// The present value is the receiver of equals, so a null configured value never
			// matches and the case falls to the default.
			if (value.equals(getValueChecked())) return true;
			if (value.equals(getValueUnchecked())) return false;
			return this.initiallyCheckedByDefault;
		}

		@Override
		public String getNewValue(boolean checked) {
			// Mirrors isInitiallyChecked. With remove mode CHECKED and value_unchecked "0",
			// checking gives null and unchecking gives "0", and each of these reads back as the
			// same state.
			if (checked) {
				if (removeParamMode == RemoveParameterMode.CHECKED) return null;
				return this.getValueChecked();
			} else {
				if (removeParamMode == RemoveParameterMode.UNCHECKED) return null;
				return this.getValueUnchecked();
			}
		}
	}
	
	/**
	 * Returns null when "param" is missing, because createDefaultInstance returns null and both
	 * create methods return null for null options.
	 */
	public final static CheckBox createControl(GetProperty controlProps, SideBox sideBox, ViewState state) {
		if (shouldUseEventControl(controlProps)) {
			return createEventControl(
					DefaultControlOptions.createDefaultInstance(controlProps, sideBox),
					state);
		} else {
			return createNavigationControl(
					DefaultControlOptions.createDefaultInstance(controlProps, sideBox),
					state);
		}
	}
	
	public final static boolean shouldUseEventControl(GetProperty controlProps) {
		// Any value other than "events", including a missing property, gives a navigation control.
		switch(controlProps.getProperty("onclick", "")) {
		case "navigation": return false;
		case "events": return true;
		default: return false;
		}
	}
	
	/**
	 * Every call adds new click handlers to the given checkbox, so applying twice to one checkbox
	 * makes a click run twice.
	 */
	public final static void applyToControl(
			GetProperty controlProps,
			SideBox sideBox,
			ViewState state, 
			CheckBox toggle)
	{
		// With no "param", createDefaultInstance returns null and the apply methods leave the
		// checkbox untouched.
		if (shouldUseEventControl(controlProps)) {
			applyToEventControl(
					DefaultControlOptions.createDefaultInstance(controlProps, sideBox),
					toggle,
					state);
		} else {
			applyToNavigationControl(
					DefaultControlOptions.createDefaultInstance(controlProps, sideBox),
					toggle,
					state);
		}
	}
	
	/**
	 * The checkbox label comes from the options; everything else is set by
	 * applyToNavigationControl.
	 */
	public final static CheckBox createNavigationControl(NavigationControlOptions options, ViewState state) {
		if (options == null) return null;
		CheckBox toggle = new CheckBox(options.getLabelText());
		
		applyToNavigationControl(options, toggle, state);
		
		return toggle;
	}
	
	public final static CheckBox createEventControl(EventControlOptions options, ViewState state) {
		if (options == null) return null;
		CheckBox toggle = new CheckBox(options.getLabelText());
		
		applyToEventControl(options, toggle, state);
		
		return toggle;
	}
	
	public final static void applyToNavigationControl(
			NavigationControlOptions options, 
			CheckBox toggle, 
			ViewState state)
	{
		// Null options come from a missing "param"; a null checkbox has nothing to set up.
		if (options == null || toggle == null) return;
		applyClass(options, toggle);
		// Set before the click handler is added, so the initial value does not go through the
		// handler.
		toggle.setValue(Boolean.valueOf(options.isInitiallyChecked(state)));
		toggle.addClickHandler(createNavigationParameterToggleHandler(options, toggle));
	}
	
	public final static void applyToEventControl(
			EventControlOptions options, 
			CheckBox toggle,
			ViewState state)
	{
		if (options == null || toggle == null) return;
		applyClass(options, toggle);
		// The initial value is set before any handler is added, as in navigation mode.
		toggle.setValue(Boolean.valueOf(options.isInitiallyChecked(state)));
		toggle.addClickHandler(createCustomToggleHandler(options, toggle));
		// The attach handler ties map membership to the widget's attachment, so the static helpers
		// only see event controls that are on the page.
		toggle.addAttachHandler(CustomToggleAttachHandler.createInstance(options, toggle));
	}
	
	/**
	 * A null or whitespace-only class is skipped rather than added.
	 */
	private final static void applyClass(ControlOptions options, Widget toggle) {
		String className = options.getClassName();
		if (className != null && !className.trim().isEmpty()) {
			toggle.addStyleName(className);
		}
	}
	
	/**
	 * Reads the checkbox value inside the click handler and passes it to getNewValue, so the
	 * parameter follows the box's state at that moment.
	 */
	protected static ClickHandler createNavigationParameterToggleHandler(
			final NavigationControlOptions options, final CheckBox toggle) {
		return new ClickHandler() {
			@Override public final void onClick(ClickEvent event) {
				// The loading state is not cleared here, since the navigation is expected to
				// rebuild the view.
				options.getContainerSideBox().showLoading(true);
				toggle.addStyleName(options.getSideBoxLoadingClassName());
				// Copied so the change is not made in the live ViewEngine.state before navigate
				// takes it.
				ViewState state = ViewEngine.state.copy();
				// Other parameters in the copy stay as they are; only this control's parameter is
				// replaced.
				state.setParameter(options.getParameterName(),options.getNewValue(toggle.getValue()));
				ViewEngine.navigate(state);
			}
		};
	}
	
	/**
	 * Unlike navigation, no view rebuild follows, so this handler clears its own loading state.
	 */
	protected static ClickHandler createCustomToggleHandler(
			final EventControlOptions options, final CheckBox toggle) {
		
		return new ClickHandler() {
			@Override public final void onClick(ClickEvent event) {
				options.getContainerSideBox().showLoading(true);
				toggle.addStyleName(options.getSideBoxLoadingClassName());
				
				// The finally block removes the loading class and hides the side box's loading
				// state even when firing the event throws, so the loading state lasts only for the
				// synchronous fireEvent call.
				try {
					// Fire the toggle change as an event instead of navigating.
					HashMap<String,String> values = new HashMap<>();
					values.put("parameterName", options.getParameterName());
					// Boolean.toString gives "true" or "false" for the "checked" entry.
					Boolean checked = toggle.getValue();
					values.put("checked", checked.toString());
					// Sends the configured value directly, even where removeParamMode would remove
					// the parameter in navigation mode.
					values.put("value", checked ? options.getValueChecked() : options.getValueUnchecked());
					Options eventOptions = Options.create(values);
					Proteus.fireEvent(Proteus.StandardEventType.FILTER_TOGGLE_CHANGE, eventOptions);
				} finally {
					toggle.removeStyleName(options.getSideBoxLoadingClassName());
					options.getContainerSideBox().showLoading(false);
				}
			}
		};
	}
	
	/**
	 * Holds the checkbox and its parameter name so the checkbox can be registered on attach and
	 * unregistered on detach.
	 */
	protected static final class CustomToggleAttachHandler implements AttachEvent.Handler {
		
		private final CheckBox toggle;
		final String parameterName;
		
		/**
		 * The parameter name is read once here, so later changes to the options do not move the
		 * registration.
		 */
		protected final static CustomToggleAttachHandler createInstance(EventControlOptions options, CheckBox toggle) {
			return new CustomToggleAttachHandler(toggle, options.getParameterName());
		}
		
		protected CustomToggleAttachHandler(CheckBox toggle, String parameterName) {
			this.toggle = toggle;
			this.parameterName = parameterName;
		}
		
		/**
		 * The checkbox is registered on every attach, so a reattach registers it again.
		 */
		@Override public final void onAttachOrDetach(com.google.gwt.event.logical.shared.AttachEvent event) {
			// Detach removes the name from the map, so after removal from the page
			// isFilterCheckboxChecked falls back to its default.
			if (event.isAttached()) {
				// Register the checkbox under its parameter name.
				registerFilterCheckboxControl(parameterName, toggle);
			} else {
				unregisterFilterCheckboxControl(parameterName);
			}
		}
	}
	
}
