/*
 * Provides the special "-new-" field, an HTML panel that receives HTML fragments at runtime.
 * applyAttributes only records the type and the append flag. addHtml wraps each fragment in a new
 * div and inserts it at the end or at the start of the panel. It then reveals the nearest ancestor
 * with class "new" and hides every ".blank-state" element in the document.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.dom.client.Element;
import com.google.gwt.query.client.GQuery;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.UIObject;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.ui.ExtendedHTMLPanel;

public class NewField extends SpecialField<ExtendedHTMLPanel>
{
	private String type;
	private boolean append;

	@SuppressWarnings("deprecation")
	public NewField()
	{
		super("-new-", new ExtendedHTMLPanel(""));
	}

	public void applyAttributes(Form form, GetProperty get, String defaultClass)
	{
		// super.applyAttributes is not called here, and when "append" is absent new fragments are
		// prepended, so the newest appears first.
		type = get.getProperty("type");
		append = ParseProperty.asBoolean(get, "append", false);
	}

	public void addHtml(String html)
	{
		Element div = DOM.createDiv();
		div.setInnerHTML(html);

		Element insertAt = getInsertionPoint();
		if (append)
		{
			insertAt.appendChild(div);
		}
		else
		{
			insertAt.insertFirst(div);
		}
		Element parent = ElementPanel.findParentByClassName(insertAt, "new");
		if (parent != null)
		{
			UIObject.setVisible(parent, true);
		}
		GQuery.$(".blank-state").hide();
	}

	private Element getInsertionPoint()
	{
		return widget.getElement();
	}

	public String getType()
	{
		return type;
	}

}
