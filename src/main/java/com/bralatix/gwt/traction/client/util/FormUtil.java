package com.bralatix.gwt.traction.client.util;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.FormElement;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.dom.client.OptionElement;
import com.google.gwt.dom.client.SelectElement;
import com.google.gwt.dom.client.TextAreaElement;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;
import com.bralatix.gwt.traction.client.props.PutProperty;

import java.util.HashMap;

/**
 * <p>This utility class handles forms generically.</p>
 */
public final class FormUtil
{
  /**
   * Fields whose name has no property are left unchanged, except select options, which are all
   * cleared.
   */
  public static final void updateFormFields(Element formElement, GetProperty get)
  {
    NodeList<Element> inputs = formElement.getElementsByTagName("input");
    for (int i = 0 ; i < inputs.getLength() ; i++)
      updateInputValue(InputElement.as(inputs.getItem(i)), get);

    NodeList<Element> textareas = formElement.getElementsByTagName("textarea");
    for (int i = 0 ; i < textareas.getLength() ; i++)
      updateTextAreaValue(TextAreaElement.as(textareas.getItem(i)), get);

    NodeList<Element> selects = formElement.getElementsByTagName("select");
    for (int i = 0 ; i < selects.getLength() ; i++)
      updateSelectValue(SelectElement.as(selects.getItem(i)), get);
  }

  private static void updateInputValue(InputElement input, GetProperty get)
  {
    String value = get.getProperty(input.getName());

    if (value != null)
    {
      String type = input.getType();

      if ("button".equals(type))
      {
        // this is the button's label, do nothing
      }
      else if ("checkbox".equals(type) || "radio".equals(type))
        input.setChecked(containsValue(input, value, input.getValue()));

      else
        input.setValue(value);
    }
  }

  private static void updateTextAreaValue(TextAreaElement textarea, GetProperty get)
  {
    String value = get.getProperty(textarea.getName());

    if (value != null)
      textarea.setValue(value);
  }

  private static void updateSelectValue(SelectElement select, GetProperty get)
  {
    String value = get.getProperty(select.getName());
    NodeList<OptionElement> options = select.getOptions();

    for (int i = 0 ; i < options.getLength() ; i++)
    {
      OptionElement option = options.getItem(i);
      // A null element disables charmask mode, so matching is always by comma-separated list.
      option.setSelected(containsValue(null, value, option.getValue()));
    }
  }

  /**
   * This calls the putProperty() method of the provided PutProperty instance
   * with each of the form field values, where each created attribute name
   * is the name assigned to that form field and the value being the current
   * value of the field.
   *
   * Several values for the same name are joined with commas. For checked
   * checkboxes and radio buttons whose value is a single character and whose
   * element has a true @data-charmask attribute, the values are concatenated
   * without commas, so that the result is a mask of characters instead of a
   * list of values.
   *
   * For other types of inputs, their values are put on the PutProperty.
   *
   * @param formElement
   * @param put
   */
  public static final void visitFormFields(Element formElement,
    PutProperty put)
  {
    FormFieldAccumulator fields = new FormFieldAccumulator(put);

    NodeList<Element> inputs = formElement.getElementsByTagName("input");
    for (int i = 0 ; i < inputs.getLength() ; i++)
      fields.addInputValue(InputElement.as(inputs.getItem(i)));

    NodeList<Element> textareas = formElement.getElementsByTagName("textarea");
    for (int i = 0 ; i < textareas.getLength() ; i++)
      fields.addTextAreaValue(TextAreaElement.as(textareas.getItem(i)));

    NodeList<Element> selects = formElement.getElementsByTagName("select");
    for (int i = 0 ; i < selects.getLength() ; i++)
      fields.addSelectValues(SelectElement.as(selects.getItem(i)));

    // Values are buffered and put only after all fields are read, so repeated names arrive joined,
    // one put per name.
    fields.apply();
  }

  private static class FormFieldAccumulator
  {
    private HashMap<String, String> values = new HashMap<String, String>();
    private PutProperty wrap;

    public FormFieldAccumulator(PutProperty wrap)
    {
      this.wrap = wrap;
    }

    public void apply()
    {
      for (String key : values.keySet())
        wrap.putProperty(key, values.get(key));
    }

    /**
     * @param input
     */
    protected void addInputValue(InputElement input)
    {
      String type = input.getType();

      if ("button".equals(type))
      {
        // ignore since name of button is not assigned to it, and its just
        // text to the right of the matching checkbox
      }
      else if ("checkbox".equals(type) || "radio".equals(type))
      {
        if (input.isChecked())
        {
          // For example, checked charmask boxes "a" and "c" with the same name produce "ac", while
          // ordinary boxes produce "a,c".
          addValue(input.getName(), input.getValue(),
              !interpretValueAsCharmask(input, input.getValue()));
        }
      }

      else
      {
        // Text, hidden and other inputs are added even when empty, which produces entries such as
        // "x,".
        addValue(input.getName(), input.getValue(), true);
      }
    }

    /**
     * @param textarea
     */
    protected void addTextAreaValue(TextAreaElement textarea)
    {
      addValue(textarea.getName(), textarea.getValue(), true);
    }

    /**
     * @param select
     */
    public void addSelectValues(SelectElement select)
    {
      String name = select.getName();
      NodeList<OptionElement> options = select.getOptions();

      for (int i = 0 ; i < options.getLength() ; i++)
      {
        OptionElement option = options.getItem(i);

        if (option.isSelected())
          addValue(name, option.getValue(), true);
      }
    }

    /**
     * @param name
     * @param value
     * @param insertCommaBetweenValues whether a comma is inserted between
     * values collected for the same name.
     */
    private final void addValue(String name, String value,
      boolean insertCommaBetweenValues)
    {
      if (name == null || name.length() == 0)
        return; // skip

      // Only logs the warning; the value is still recorded under that name.
      if ("null".equals(name) || "undefined".equals(name))
      {
        GWT.log("WARNING: FormUtil.FormFieldAccumulator.addValue found input name='" +
            name + "', which is probably a sign of an INPUT element whose name attribute "+
            "was set to null.", new Throwable());

      }
      String exist = values.get(name);

      if (exist != null)
      {
        if (insertCommaBetweenValues)
          exist += ",";

        value = exist + value;
      }

      values.put(name, value);
    }



  }

  /**
   * @param valuelist
   * @param value
   * @return
   */
  private static boolean containsValue(InputElement element, String valuelist, String value)
  {
    if (!interpretValueAsCharmask(element, value))
    {
      // create comma-delimited string for indexOf to work
      value = ("," + value + ",");
      valuelist = ("," + valuelist + ",");
    }

    // The commas on both sides stop partial matches: ",1," is not found in ",10,2,".
    return valuelist.indexOf(value) != -1;
  }

  private static boolean interpretValueAsCharmask(InputElement element,
      String value)
  {
    // only interpret value as charmask if we can ensure that the client is
    // intentionally treating a checkbox as charmask, which is only when
    // there exists an attribute data-charmask
    if (element != null && value != null && value.length() == 1)
    {
      // only if this attribute is specified along with a value that is marked
      // as true can the data be treated as bit enabled.
      String charmaskAttribute = element.getAttribute("data-charmask");

      // An empty attribute is treated as absent, so it counts as false.
      if (charmaskAttribute != null && charmaskAttribute.length() == 0)
        charmaskAttribute = null;

      return NativeTypeConversion.string2boolean(charmaskAttribute, false);

    }

    else
    {
      return false;
    }
  }

  /**
   * Returns the value of a form element's field referred by name.
   * This handles:
   * <ul>
   * <li>text inputs (the value field of them)</li>
   * <li>drop down selections (only select single)</li>
   * <li>hidden elements (the value field of them)</li>
   * <li>radio buttons.</li>
   * <li>check boxes, however, only the first checked value is returned.</li>
   * </ul>
   *
   * @param element
   * @param name
   * @return
   */
  public static final native String getFormFieldValue(FormElement element, String name) /*-{
		var field = element.elements[name];
		if (field.length && field.length > 1 && field.type != "select-one") {
			for (var i = 0; i < field.length; i++) {
				if (field[i].type == "radio" || field[i].type == "checkbox") {
					if (field[i].checked == true)
						return field[i].value;
				}
			}
			return null;
		}

		else if (field.type == "checkbox") {
			return field.checked ? field.value : null;
		}

		else if (field.type == "select-one") {
			if (field.selectedIndex == 0)
				return null; // this is a null selection
			else
				return field.options[field.selectedIndex].value;
		} else
			return field.value;
	}-*/;
}
