package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;

/**
 * The drop-down button beside a {@link SimpleSuggestBox}: a click opens the suggestion list (and
 * puts the focus into the box), or closes it when it is open. The button is an auto-hide partner
 * of the list, so the click that closes the list does not open it again.
 */
public class SuggestToggle extends Composite implements ClickHandler {

	private final SimpleSuggestBox<?, ?> box;

	public SuggestToggle(SimpleSuggestBox<?, ?> box) {
		this.box = box;
		final Anchor anchor = new Anchor("<i></i>", true);
		anchor.addClickHandler(this);
		initWidget(anchor);
		setStyleName("suggest-toggle");
		box.addAutoHidePartner(getElement());
	}

	@Override
	public void onClick(ClickEvent event) {
		event.preventDefault();
		if (!box.isEnabled()) {
			return;
		}
		if (box.isSuggestionListShowing()) {
			box.hideSuggestionList();
		} else {
			box.setFocus(true);
			box.showSuggestionList();
		}
	}
}
