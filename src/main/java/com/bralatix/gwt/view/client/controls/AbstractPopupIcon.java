/*
 * Builds one anchor whose markup is an empty italic element followed by a span holding the
 * localized link text. The same text goes into its title attribute, and clicks pass to popupClick,
 * which subclasses implement.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.bralatix.gwt.traction.client.i18n;

/**
 * Single icon link that opens a popup, handled by popupClick.
 */
public abstract class AbstractPopupIcon extends Composite
{
	public Anchor popup;

	public AbstractPopupIcon()
	{
		FlowPanel container = new FlowPanel();
		// A (button)
		this.popup = new Anchor("<i></i><span>" + i18n.core.gwtctrl_popup_icon_link_text() + "</span>", true);
		this.popup.getElement().setAttribute("title", "" + i18n.core.gwtctrl_popup_icon_link_text());
		this.popup.addClickHandler(new ClickHandler()
		{
			public void onClick(ClickEvent event)
			{
				AbstractPopupIcon.this.popupClick(event);
			}
		});
		container.add(this.popup);
		// This must come before the addStyleName call below, since the Composite has no element to
		// style until initWidget runs.
		initWidget(container);
		// attributes
		addStyleName("popup-icon");
	}

	protected abstract void popupClick(ClickEvent event);
}
