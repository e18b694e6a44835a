/*
 * Provides a numeric text box whose Parser is chosen from the "number_type" property: double for
 * double, d, float, f and decimal, long for long, l and bigint, and integer otherwise.
 * applyAttributes reads size, placeholder_text, default, submit_default, min and max, and copies
 * the bounds onto the input element. Validation parses the raw text and checks it against
 * whichever bounds are set. Render and update show the normalized form of the incoming string.
 * Submit leaves out unparseable values and, unless submit_default is true, values equal to the
 * default.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.text.client.DoubleParser;
import com.google.gwt.text.client.IntegerParser;
import com.google.gwt.text.client.LongParser;
import com.google.gwt.text.shared.Parser;
import com.google.gwt.user.client.ui.TextBox;
import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.i18nMsg;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.text.ParseException;
import java.util.HashMap;

public final class NumberBoxField<N extends Number> extends Field<TextBox>
{

	public static final class Factory implements FieldFactory<TextBox>
	{
		@Override
		public final NumberBoxField<?> createField(FormContext formctx, FieldDefinition definition)
		{
			String name = definition.getName();

			// Matching ignores case, so "Float" selects the double parser, and unknown values fall
			// back to integer.
			String str = ParseProperty.asString(definition.getProperties(), "number_type", "integer");
			switch (str.toLowerCase())
			{
				case "double":
				case "d":
				case "float":
				case "f":
				case "decimal":
					return createField(name, DoubleParser.instance());

				case "long":
				case "l":
				case "bigint":
					return createField(name, LongParser.instance());

				case "int":
				case "integer":
				case "i":
				default:
					return createField(name, IntegerParser.instance());
			}
		}

		private final <N extends Number> NumberBoxField<N> createField(String name, Parser<N> converter)
		{
			TextBox textBox = new TextBox();
			try
			{
				// Requests a numeric input type; failures are only logged, so the field still
				// works as a plain text box.
				textBox.getElement().setAttribute("type", "number");
			}
			catch (Exception e)
			{
				GWT.log("Failed to set field type to 'number'", e);	// log errors from non-compliant browsers, but just continue on
			}
			return new NumberBoxField<N>(name, textBox, converter);
		}
	}

	private enum RequiredRangeType
	{
		RANGE,
		MIN_ONLY,
		MAX_ONLY,
		NONE
	}

	private final Parser<N> converter;
	private N defaultValue = null;
	protected boolean submitDefault = false;
	private N minValue = null;
	private N maxValue = null;

	public NumberBoxField(String name, TextBox widget, Parser<N> converter)
	{
		super(name, widget);
		this.converter = converter;
	}

	@Override
	protected void initEffectiveValueChangeHandler()
	{
		widget.addValueChangeHandler(getValueChangeHandlerForEffectiveValueChange());
	}

	@Override
	public void applyAttributes(Form form, GetProperty get, String defaultClass)
	{
		super.applyAttributes(form, get, defaultClass);

		// Width is given in em only for a positive size; the -1 fallback leaves the width alone.
		int size = ParseProperty.asInteger(get, "size", -1);
		if (size > 0)
		{
			Style style = widget.getElement().getStyle();
			style.setWidth(size, Style.Unit.EM);
		}

		String placeholder = ParseProperty.asString(get, "placeholder_text", null);
		if (placeholder != null)
		{
			getWidget().getElement().setAttribute("placeholder", placeholder);
		}

		// The name is set only when the element already carries a name attribute.
		if (name != null && widget.getElement().hasAttribute("name"))
		{
			widget.setName(name);
		}

		// Reset on every call: a missing or unparseable default becomes null, which means submit
		// never treats a value as the default.
		defaultValue = parse(get.getProperty("default"));
		submitDefault = ParseProperty.asBoolean(get, "submit_default", submitDefault);

		// Unlike defaultValue, a missing or unparseable max keeps any bound set by an earlier
		// call; min below behaves the same way.
		N maxValue = parse(get.getProperty("max"));
		if (maxValue != null)
		{
			this.maxValue = maxValue;
			widget.getElement().setAttribute("max", maxValue.toString());
		}

		N minValue = parse(get.getProperty("min"));
		if (minValue != null)
		{
			this.minValue = minValue;
			widget.getElement().setAttribute("min", minValue.toString());
		}
	}

	@Override
	public final String getValidationError(Form.Mode mode)
	{
		String rawValue = widget.getValue();
		// Blank input is never a validation error here.
		if (rawValue == null || rawValue.trim().isEmpty())
		{
			return null;
		}

		N value = parse(rawValue);
		switch (getRequiredRangeType())
		{
			case RANGE:
				// Bounds are inclusive and compared as doubles, so with min 1 and max 10 the text
				// "10" passes, while "11" or text that does not parse gets the range message.
				if (value == null || maxValue.doubleValue() < value.doubleValue() || minValue.doubleValue() > value.doubleValue())
					return i18nMsg.core.gwtctrl_number_field_validation_failure_message_with_minmax(minValue.toString(), maxValue.toString());
				else
					return null;

			case MIN_ONLY: //Check just min value
				if (value == null || minValue.doubleValue() > value.doubleValue())
					return i18nMsg.core.gwtctrl_number_field_validation_failure_message_with_min(minValue.toString());
				else
					return null;

			case MAX_ONLY: //Check just max value
				if (value == null || maxValue.doubleValue() < value.doubleValue())
					return i18nMsg.core.gwtctrl_number_field_validation_failure_message_with_max(maxValue.toString());
				else
					return null;

			default:
				if (value == null)
				{
					return i18n.core.gwtctrl_number_field_validation_failure_message_no_minmax();
				}
				else
				{
					return null;
				}
		}
	}

	/**
	 * Chooses which message applies from which of the two bounds are set.
	 */
	private final RequiredRangeType getRequiredRangeType()
	{
		if (minValue == null)
		{
			if (maxValue == null)
			{
				return RequiredRangeType.NONE;
			}
			else
			{
				return RequiredRangeType.MAX_ONLY;	// max-exists, min-does-not-exist case
			}
		}
		else if (maxValue == null)
		{
			return RequiredRangeType.MIN_ONLY;		// max-does-not-exist, min-exists case
		}
		else
		{
			return RequiredRangeType.RANGE;			// max-and-min-exist case
		}
	}

	@Override
	public final boolean isSpecified()
	{
		// A blank or unparseable entry still counts as specified when a default exists.
		N value = parse(widget.getValue());
		boolean isSpecified = (value != null);
		return isSpecified || (defaultValue != null);
	}
	
	@Override
	public final void render(FormData data)
	{
		set(data.values.get(name));
	}

	@Override
	public final void update(UpdatedFormData updatedValues)
	{
		set(updatedValues.values.get(name));
	}
	
	@Override
	public final void submit(HashMap<String, String> values)
	{
		N value = parse(widget.getValue());
		if (value == null)
		{
			return;
		}

		// Uses the parsed type's equals, so on an integer field with default 5 the entry 5 is not
		// submitted unless submit_default is true, and with a null default every parsed value is
		// sent.
		if (submitDefault || ! value.equals(defaultValue))
		{
			values.put(name, value.toString());
		}
	}

	private final N parse(String str)
	{
		if (str == null)
		{
			return null;
		}

		try
		{
			// A ParseException is logged and turned into null, so callers treat bad text like
			// missing text.
			return this.converter.parse(str);
		}
		catch (ParseException e)
		{
			GwtUtil.logWarning(e, "Failed to parse " + str + " as number");
			return null;
		}
	}

	private final void set(String value)
	{
		N n = parse(value);
		// Shows the parsed number's toString, so a double field displays "1" as "1.0" and an
		// unparseable incoming value clears the box.
		widget.setValue(n == null ? null : n.toString());
	}

}
