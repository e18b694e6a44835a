package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.ui.MenuBar;
import com.google.gwt.user.client.ui.MenuItem;
import com.bralatix.gwt.view.client.ViewEngine;

/**
 * The PathControls class is a concrete implementation of the {@link AbstractPathControls}
 * component. A root <code>MenuBar</code> contains a single top-level <code>MenuItem</code>,
 * which has the path title as its text and a <code>MenuBar</code> sub-menu with the path items.
 */
public class PathControls extends AbstractPathControls {
	
	/**
	 * Menu command that navigates to a fixed token when its item is chosen.
	 */
	private static final class ChangePathCommand implements Command {
		
		private String token;
		
		/**
		 * Creates a new ChangePathCommand instance whose token property will be <code>token</code>.
		 */
		public ChangePathCommand(String token) {
			this.token = token;
		}

		@Override public void execute() {
			ViewEngine.navigate(token);
		}
	}
	
	/**
	 * Horizontal bar holding only rootItem; paths is the vertical sub-menu it opens.
	 */
	private MenuBar root = new MenuBar(false);

	private MenuItem rootItem;

	private MenuBar paths = new MenuBar(true);
	
	/**
	 * Creates a new PathControls instance.
	 */
	public PathControls() {
		super();
		rootItem = new MenuItem("", paths);
		root.addItem(rootItem);
		// Put at index 0 so the menu comes before anything the superclass already placed in path.
		path.insert(root, 0);
	}
	
	/**
	 * Removes all child items from the <code>MenuBar</code>.
	 */
	public void clear() {
		// Only the sub-menu items are removed; the root item and its title stay.
		paths.clearItems();
	}
	
	/**
	 * Sets the displayed root path title to <code>title</code>.
	 */
	public void setPathTitle(String title) {
		rootItem.setText(title);
	}
	
	/**
	 * Adds a new <code>MenuItem</code> to the sub-menu using <code>name</code> and
	 * <code>token</code>.
	 */
	public void addPathItem(String name, String token) {
		paths.addItem(name, new ChangePathCommand(token));
	}
	
	/**
	 * Prevents the default behavior of a click on the current path.
	 */
	public void currentClick(ClickEvent event) {
		event.preventDefault();
	}
	
}
