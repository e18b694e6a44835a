/*
 * Popup menu placed below its opener. Items are anchors or separators held in an inner "m"
 * FlowPanel, and command items run their command and then hide the popup. open runs the onOpen
 * hook and shows the popup relative to the opener, whose "open" class follows the popup's open and
 * close events through ToggleClassWithDialog. setPopupPositionAndShow measures the popup while it
 * is invisible, then aligns it horizontally with the opener and fits it to the viewport.
 */
package com.bralatix.gwt.traction.client.ui;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.UIObject;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.traction.client.util.Geometry;
import com.bralatix.gwt.traction.client.util.Rect;

public class TractionMenuPanel extends TractionPopupPanel {
	
	public static enum Position{
		DOWN_RIGHT, DOWN_LEFT
	} 
	
	/**
	 * Runs the command, then hides the menu.
	 */
	protected final class CommandClickHandler implements ClickHandler {
		private final Command command;
		protected CommandClickHandler(Command command) {
			this.command = command;
		}
		@Override
		public void onClick(ClickEvent event) {
			command.execute();
			hide();
		}
	}
	
	/**
	 * Set by setOpener; open, updatePosition and setMenuVisible dereference it, so setOpener must
	 * run first.
	 */
	private UIObject opener;
	
	private final FlowPanel menuitems;
	
	/**
	 * The default DOWN_LEFT aligns the menu's right edge with the opener's right edge.
	 */
	private Position position = Position.DOWN_LEFT;

	public TractionMenuPanel(boolean autoHide, boolean modal) {
		super(autoHide, modal);
		addStyleName("menu-popup");
		menuitems = new FlowPanel();
		menuitems.addStyleName("m");
		this.add(menuitems);
	}
			
	public void setPosition(Position position){
		this.position = position;
	}
	
	protected void setOpener(TractionMenuOpener opener){
		this.opener = opener;
		ToggleClassWithDialog.bind(this, opener, "open");
	}
	
	// hook for subclasses, called before the menu is shown
	public void onOpen(){
	}
	
	protected void open(){
		onOpen();
		showRelativeTo(this.opener);
	}
		
	@Override
	public void setPopupPositionAndShow(PopupPanel.PositionCallback callback) {
		// Showing while invisible gives real offset sizes for the callback and updatePosition, and
		// the popup does not appear before it is placed.
		setVisible(false);
		show();
		callback.setPosition(getOffsetWidth(), getOffsetHeight());
		// Keeps the top the callback set and recomputes the left edge.
		updatePosition();
        setVisible(true);
	}	
	
	public void updatePosition(){
		Rect openerBounds = Geometry.getBounds(opener.getElement());
		int left;
		if (position == Position.DOWN_RIGHT){
			left = openerBounds.x;
		}else{
			// Right edges line up. For example, an opener at x 400 with width 100 and a menu 200
			// wide gives left 300.
			left = (openerBounds.x + openerBounds.w) - getOffsetWidth();
		}
		Rect menuBounds = new Rect(left, getPopupTop(), getOffsetWidth(), getOffsetHeight());		
		// Whatever this call leaves in menuBounds is what gets applied below.
		Geometry.ensureRectInViewport(menuBounds);
        setPopupPosition(menuBounds.x, menuBounds.y);
	}
		
	// adds an item without a click action
	public Anchor addNoOpItem(String className, String name){
		return addNoOpItem(-1, className, name); 
	}
	public Anchor addNoOpItem(int index, String className, String name){
		// The name is inserted as HTML after an empty <i> element.
		Anchor anchor = new Anchor(SafeHtmlUtils.fromTrustedString("<i></i>" + name));
		if (className != null){
			anchor.addStyleName("menuitem-"+className);
		}
		anchor.addStyleName("menuitem");
		addItem(index, anchor);
		return anchor;
	}
	public Anchor addItem(String className, String name, Command command){
		return addItem(-1, className, name, command);
	}
	public Anchor addItem(int index, String className, String name, Command command){
		Anchor anchor = new Anchor(SafeHtmlUtils.fromTrustedString("<i></i>" + name));
		if (className != null){
			anchor.addStyleName("menuitem-"+className);
		}
		anchor.addStyleName("menuitem");
		anchor.addClickHandler(new CommandClickHandler(command));
		addItem(index, anchor);
		return anchor;
	}
	public void addItem(int index, Anchor anchor) {
		if (index < 0) {
			// A negative index appends at the end, as the overloads without an index do by passing
			// -1.
			index = menuitems.getWidgetCount();
		}
		menuitems.insert(anchor, index);
	}
	public HTML addSeparator(String html){
		return addSeparator(-1, html);
	}
	public HTML addSeparator(int index, String html){
		HTML sep = new HTML(html);
		sep.addStyleName("sep");
		if (index < 0){
			index = menuitems.getWidgetCount();
		}
		menuitems.insert(sep, index);
		return sep;
	}
	public void removeItem(int index) {
		menuitems.remove(index);
	}
	public int getItemCount() {
		return menuitems.getWidgetCount();
	}
	public void removeItems(){
		menuitems.clear();
	}
	public void addWidget(Widget widget){
		add(widget);
	}
	public void setMenuVisible(boolean visible){
		// Shows or hides the opener widget, not the popup.
		opener.setVisible(visible);
	}
}
