/*
 * Builds a date-slice selector from a button bar of day, week, month, year and all anchors, a
 * hidden range paragraph, and a paragraph holding a go-to-today link. Each anchor gets an element
 * id equal to its name and forwards clicks to its own abstract hook. The class never moves the
 * selected style or shows prange itself, so subclasses must do both.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

public abstract class AbstractDateSelector extends Composite {

	public Anchor all, day, month, today, week, year;
	public ElementPanel prange, ptoday;
	
	public AbstractDateSelector() {
		FlowPanel container = new FlowPanel();
		FlowPanel buttonBar = new FlowPanel();
		buttonBar.addStyleName("buttonbar");
		day = new Anchor(""+i18n.core.slice_Day(), true);
		day.getElement().setId("day");
		// The first style on day and the last style on all mark the two ends of the bar.
		day.addStyleName("first");
		day.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				dayClick(event);
			}
		});
		buttonBar.add(day);
		week =  new Anchor(""+i18n.core.slice_Week(), true);
		week.getElement().setId("week");
		week.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				weekClick(event);
			}
		});
		buttonBar.add(week);
		month =  new Anchor(""+i18n.core.slice_Month(), true);
		month.getElement().setId("month");
		month.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				monthClick(event);
			}
		});
		buttonBar.add(month);
		year =  new Anchor(""+i18n.core.slice_Year(), true);
		year.getElement().setId("year");
		year.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				yearClick(event);
			}
		});
		buttonBar.add(year);
		all =  new Anchor(""+i18n.core.slice_All(), true);
		all.getElement().setId("all");
		// All starts as the selected slice; the string adds two class names at once.
		all.addStyleName("selected last");
		all.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				allClick(event);
			}
		});
		buttonBar.add(all);
		container.add(buttonBar);
		prange = new ElementPanel("P");
		prange.addStyleName("range");
		// Stays hidden until a subclass has a range to show.
		prange.setVisible(false);
		container.add(prange);
		
		ptoday = new ElementPanel("P");
		ptoday.addStyleName("today");
		today = new Anchor(""+i18n.core.go_to_today(), true);
		today.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				todayClick(event);
			}
		});
		ptoday.add(today);
		container.add(ptoday);
		
		initWidget(container);
		addStyleName("clear");
	}
	
	/**
	 * One hook per anchor, each given the raw click event.
	 */
	protected abstract void dayClick(ClickEvent event);
	protected abstract void weekClick(ClickEvent event);
	protected abstract void monthClick(ClickEvent event);
	protected abstract void yearClick(ClickEvent event);
	protected abstract void allClick(ClickEvent event);
	protected abstract void todayClick(ClickEvent event);
}
