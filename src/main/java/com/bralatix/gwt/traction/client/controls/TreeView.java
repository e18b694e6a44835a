package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.ui.Widget;

/**
 * Trees are great if they are basic enough. Anything complex is just going to be a headache
 * getting all the necessary tree nodes to show/hide as needed. Just have something that the
 * base UI can use for a very simple list-tree interface framework.
 */
public interface TreeView<T, U> {

	/**
	 * Extended HasOpenHandlers interface so the caller can do something as the tree is built.
	 */
	public void addOpenHandler(OpenHandler<T> handler);

	/**
	 * Specialized HasSelectionHandlers interface so the caller can do something upon
	 * deliberate selection of a tree UI item such that control logic may proceed.
	 */
	public void addSelectionHandler(SelectionHandler<T> handler);
	
	/**
	 * Override HasStyleName for manipulating the styles of the overall tree view.
	 * @param styleName Name of the CSS or scss style.
	 */
	public void addStyleName(String styleName);
	
	/**
	 * Treeviews can return a widget instead of just hooking up stuff if needed.
	 * @return Widget that is a user interface for showing the tree contents
	 */
	public Widget getWidget();

	/**
	 * Used for predicting the size of certain list-based components.
	 * @return The number of top-level items in the tree
	 */
	public int getItemCount();

	/**
	 * Helper method for creating (and thus enforcing a correct/conventional) root item.
	 * 
	 * @param key Value to be used for internal identification purposes
	 * @return Returns a new root item that operates as a TreeView node.
	 */
	public T addRootItem(String key);
	
	/**
	 * Get whatever item is currently highlighted/active. Selection is managed through the interface.
	 */
	public T getSelected();

	/**
	 * Remove all tree elements from the UI.
	 */
	public void clear();

	/**
	 * Technique to generate a new child item for the given parent item. The return
	 * value is of the parent type to indicate that the child item has similar rendering.
	 * 
	 * @param parentItem Parent element that this child item will belong to
	 * @param key Value to be used for internal identification purposes
	 * @return Returns the new child item
	 */
	public T addChildItem(T parentItem, String key);
	
	/**
	 * Technique to remove whichever item you give (no modes currently available for removing all children).
	 *
	 * @param item The item to remove from the UI.
	 */
	public void removeItem(T item);
	
	/**
	 * When you are managing custom states for this item, you may want to use this
	 * to change the item's CSS/SCSS style names (as appropriate).
	 * 
	 * @param item The item to operate on
	 * @param styleName The style name to add or remove
	 * @param value Whether to add (true) or remove (false)
	 */
	public void toggleStyleName(T item, String styleName, boolean value);

	/**
	 * Similar method to #getChildCount where we can get tree elements from the interface directly.
	 * 
	 * @param item The item to start from
	 * @return Returns the parent element for the incoming item (when item is root item, this returns null).
	 */
	public T getParentOf(T item);

	/**
	 * Technique for getting a particular child item (if it exists).
	 * 
	 * @param parentItem Parent element to query for the given child index
	 * @param index Value from 0 to #getChildCount
	 * @return Returns a child element for the given parent
	 */
	public T getChildOf(T parentItem, int index);
	
	/**
	 * Counting elements in the UI is an easy way of avoiding state management overhead for showing
	 * what children exist in a tree. Either you manage it internally or the UI will do it for you.
	 * 
	 * @param item The tree element to get the child count from.
	 * @return Will never be less than 0 (root items return data too)
	 */
	public int getChildCount(T item);

	/**
	 * Object binding technique.
	 * 
	 * @param item The tree element to get the base object from.
	 * @return Returns nothing or the base object associated with the item, typed as the
	 * 								TreeView's "U" parameter
	 */
	public U getUserObject(T item);

	/**
	 * Object binding technique.
	 * 
	 * @param item The tree element to set the base object to.
	 * @param userObject Compatible object to associate to the item (intended to provide additional data about the particular item)
	 */
	public void setUserObject(T item, U userObject);
	
	/**
	 * Tree-specific style technique for returning whether the given item is probably open or not.
	 * 
	 * @param item Tree element to analyze
	 * @return Always returns false if there is no style support for open items
	 */
	public boolean getState(T item);
	
	/**
	 * Mark the given item as open (or not). Interfaces should only change their display DOM style
	 * as supported (e.g. an indicator 'twisty' but not bold/italics/underline)
	 * 
	 * @param item The tree element to operate on
	 * @param state Whether to open (true) or close (false) the item
	 */
	public void setState(T item, boolean state);

	/**
	 * Method for changing whether or not this item is selected.
	 * 
	 * @param item The tree element to operate on
	 * @param selected Whether to select (true) or deselect (false) this item
	 */
	public void setSelected(T item, boolean selected);
	
	/**
	 * Method for retrieving the element DOM value whatever it maps to.
	 * 
	 * @param item The tree element to get the current value from
	 * @return Returns straight-up DOM values
	 */
	public String getHTML(T item);
	
	/**
	 * Method for setting the element DOM value to the given value.
	 * 
	 * @param item The tree element to set the current value to
	 * @param html Straight-up DOM values
	 */
	public void setHTML(T item, String html);
	
}
