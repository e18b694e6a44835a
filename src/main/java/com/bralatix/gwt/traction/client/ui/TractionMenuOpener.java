/*
 * Shows an anchor inside a "menu-opener" div and toggles a TractionMenuPanel on each click. The
 * panel comes from the constructor or, on the first click, from createMenuPanel, which subclasses
 * can override. setPanel links both ways by making the opener's element an auto-hide partner of
 * the panel and the panel's opener. Any throwable from a click goes to
 * SubmitFeedbackDialog.handle.
 */
package com.bralatix.gwt.traction.client.ui;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;

import tsi.sdk.gwt.traction.client.controls.SubmitFeedbackDialog;

public class TractionMenuOpener extends Composite {

	private final Anchor anchor;
	private final ClickHandler clickHandler = new ClickHandler() {
		@Override
		public final void onClick(ClickEvent event) {
	        try
	        {
	           onAnchorClick();
	        }
	        catch(Throwable t)
	        {
	           SubmitFeedbackDialog.handle(t);
	        }
		}
	};
	
	// may be supplied later through createMenuPanel() on first click
	private TractionMenuPanel panel;
	
	public TractionMenuOpener(String html, TractionMenuPanel panel){
		this(html);
		setPanel(panel);
	}
	
	public TractionMenuOpener(String html){
		FlowPanel div = new FlowPanel();
		// The empty <i> element precedes the html here and in setHTML, so the markup keeps the
		// same shape after updates.
		this.anchor = new Anchor("<i></i>" + html, true);	// true = html
		anchor.addClickHandler(clickHandler);
		div.add(anchor);
		div.addStyleName("menu-opener");
		initWidget(div);
	}

	protected void setPanel(TractionMenuPanel panel) {
		if (panel == null){
			throw new NullPointerException("No panel supplied.");
		}
		this.panel = panel;
		panel.addAutoHidePartner(this.getElement());
		panel.setOpener(this);
	}
	
	public boolean isOpen(){
		return (panel != null && panel.isShowing());
	}
	
	public Anchor getAnchor(){
		return anchor;
	}
	
	public void setHTML(String html){
		getAnchor().setHTML("<i></i>" + html);
	}
	
	public TractionMenuPanel createMenuPanel() {
		return panel;
	}
	
	private final void onAnchorClick(){
		if (panel == null){	// lazy initialize
			// The default createMenuPanel returns the still-null panel, so setPanel throws and the
			// click handler passes that to SubmitFeedbackDialog.handle.
			setPanel(createMenuPanel());
		}
		if (panel.isShowing()){
			panel.hide();
		}else{
			panel.open();
		}
	}
}
