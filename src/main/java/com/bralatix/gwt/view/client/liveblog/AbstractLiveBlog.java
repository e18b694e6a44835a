/*
 * Lays out the live blog panel's child widgets and routes three user actions, updates prompt, show
 * more and auto-refresh mode change, to abstract hooks that subclasses implement. The error,
 * message, updates and show-more areas start hidden and are exposed as protected fields for
 * subclasses to show and fill. The mode selector's string values are parsed back into
 * AutoRefreshManager modes.
 */
package com.bralatix.gwt.view.client.liveblog;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.InlineLabel;
import com.bralatix.gwt.regions.client.RegionAwarePanel;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.rpc.AutoRefreshManager;
import com.bralatix.gwt.traction.client.ui.SingleSelect;
import com.bralatix.gwt.view.client.controls.StatusForm;

/**
 * Base panel for the view-based LiveBlog UI: a post form, error and message areas,
 * an updates prompt, an auto-refresh mode selector, the view container and a "show more" link.
 */
public abstract class AbstractLiveBlog extends RegionAwarePanel {

	protected final HTML error;
	protected final HTML msg;
	protected final StatusForm form;

	protected final Anchor more;
	protected final FlowPanel updatesAvailableContainer;
	protected final Anchor showUpdates;
	protected final FlowPanel moreContainer;
	protected final FlowPanel viewContainer;

	protected final SingleSelect autoRefreshModeSelector;

	/**
	 * Field initializers run before the constructor body, so these handlers already exist when the
	 * constructor registers them on the widgets.
	 */
	private final ClickHandler showUpdatesClickHandler = new ClickHandler() {
		public final void onClick(ClickEvent event) {
			showUpdatesClick(event);
		}
	};
	private final ClickHandler moreClickHandler = new ClickHandler() {
		public final void onClick(ClickEvent event) {
			moreClick(event);
		}
	};
	private final ValueChangeHandler<String> autoRefreshModeChangeHandler = new ValueChangeHandler<String>() {
		public final void onValueChange(ValueChangeEvent<String> event) {
			// UPDATE_IMMEDIATELY is passed to fromString as the default mode for the selected
			// value.
			onAutoRefreshModeChange(AutoRefreshManager.Mode.fromString(event.getValue(), AutoRefreshManager.Mode.UPDATE_IMMEDIATELY));
		}
	};

	/**
	 * letUserDeterminePostName is only passed on to the StatusForm. Children are added in the
	 * order form, error, message, updates prompt, mode options, view container, show-more link.
	 */
	public AbstractLiveBlog(boolean letUserDeterminePostName) {

		form = new StatusForm(letUserDeterminePostName);
		form.addStyleName("liveblog-post");
		add(form);

		error = new HTML();
		error.addStyleName("e");
		error.setVisible(false);
		add(error);

		msg = new HTML();
		msg.addStyleName("m");
		msg.setVisible(false);
		add(msg);

		updatesAvailableContainer = new FlowPanel();
		updatesAvailableContainer.addStyleName("u");
		updatesAvailableContainer.setVisible(false);
		// The true flag makes the anchor treat the i18n text as HTML, as with the show-more link.
		showUpdates = new Anchor(i18n.core.gwtrpc_status_updates_available_prompt_message_updates_only(),true);
		updatesAvailableContainer.add(showUpdates);
		updatesAvailableContainer.getElement().getStyle().setTextAlign(Style.TextAlign.CENTER);
		showUpdates.addClickHandler(showUpdatesClickHandler);
		add(updatesAvailableContainer);

		// auto-refresh mode selector, values match AutoRefreshManager.Mode names
		FlowPanel optionsContainer = new FlowPanel();
		optionsContainer.getElement().getStyle().setTextAlign(Style.TextAlign.RIGHT);
		optionsContainer.addStyleName("o");
		InlineLabel label = new InlineLabel(i18n.core.gwtrpc_status_updates_auto_refresh_mode_label());
		label.getElement().getStyle().setPaddingRight(0.5, Style.Unit.EM);
		autoRefreshModeSelector = new SingleSelect();
		// The second argument of each item is the value the change handler receives, so these
		// strings must stay parseable by Mode.fromString.
		autoRefreshModeSelector.addItem(i18n.core.Disabled(), "NONE");
		autoRefreshModeSelector.addItem(i18n.core.gwtrpc_status_updates_auto_refresh_mode_text_update_immediately(), "UPDATE_IMMEDIATELY");
		autoRefreshModeSelector.addItem(i18n.core.gwtrpc_status_updates_auto_refresh_mode_text_preview_only(), "PREVIEW_ONLY");
		autoRefreshModeSelector.addValueChangeHandler(autoRefreshModeChangeHandler);
		optionsContainer.add(label);
		optionsContainer.add(autoRefreshModeSelector);
		add(optionsContainer);

		viewContainer = new FlowPanel();
		viewContainer.addStyleName("v");
		add(viewContainer);

		moreContainer = new FlowPanel();
		moreContainer.addStyleName("chunk-more");
		more = new Anchor(i18n.core.show_more(), true);
		more.addClickHandler(moreClickHandler);
		moreContainer.add(more);
		moreContainer.setVisible(false);
		add(moreContainer);

		addStyleName("liveblog");

	}

	/**
	 * Called with the click event from the updates-available anchor; the subclass decides how
	 * pending updates are shown.
	 */
	protected abstract void showUpdatesClick(ClickEvent event);
	protected abstract void moreClick(ClickEvent event);
	/**
	 * Receives the mode already parsed from the selector's value.
	 */
	protected abstract void onAutoRefreshModeChange(AutoRefreshManager.Mode newMode);

}
