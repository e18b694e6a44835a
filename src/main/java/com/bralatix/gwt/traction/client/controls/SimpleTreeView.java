package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.ui.Widget;

/**
 * Adapts a {@link SimpleTree} to the TreeView interface with SimpleTreeItem as the node type.
 */
public class SimpleTreeView<T> implements TreeView<SimpleTreeItem, T> {

	public SimpleTree tree;

	public SimpleTreeView(SimpleTree tree) {
		this.tree = tree;
	}

	@Override
	public void addOpenHandler(OpenHandler<SimpleTreeItem> handler) {
		tree.addOpenHandler(handler);
	}

	@Override
	public void addSelectionHandler(SelectionHandler<SimpleTreeItem> handler) {
		tree.addSelectionHandler(handler);
	}

	@Override
	public void addStyleName(String styleName) {
		tree.addStyleName(styleName);
	}

	@Override
	public Widget getWidget() {
		return tree;
	}

	@Override
	public int getItemCount() {
		return tree.getItemCount();
	}

	@Override
	public SimpleTreeItem addRootItem(String html) {
		return tree.addItem(html);
	}

	@Override
	public SimpleTreeItem getSelected() {
		return tree.getSelectedItem();
	}

	@Override
	public void clear() {
		tree.clear();
	}

	@Override
	public SimpleTreeItem addChildItem(SimpleTreeItem item, String html) {
		return item.addItem(html);
	}

	@Override
	public void removeItem(SimpleTreeItem item) {
		item.remove();
	}

	@Override
	public void toggleStyleName(SimpleTreeItem item, String styleName, boolean on) {
		if (on) {
			item.addStyleName(styleName);
		} else {
			item.removeStyleName(styleName);
		}
	}

	@Override
	public SimpleTreeItem getParentOf(SimpleTreeItem item) {
		return item.getParentItem();
	}

	@Override
	public int getChildCount(SimpleTreeItem item) {
		return item.getChildCount();
	}

	@Override
	public SimpleTreeItem getChildOf(SimpleTreeItem item, int i) {
		return item.getChild(i);
	}

	@Override
	public void setUserObject(SimpleTreeItem item, T object) {
		item.setUserObject(object);
	}

	@SuppressWarnings("unchecked")
	@Override
	public T getUserObject(SimpleTreeItem item) {
		return (T) item.getUserObject();
	}

	@Override
	public boolean getState(SimpleTreeItem item) {
		return item.getState();
	}

	/** Fires no open or close events, like GwtTreeView. */
	@Override
	public void setState(SimpleTreeItem item, boolean expanded) {
		item.setState(expanded, false);
	}

	@Override
	public void setSelected(SimpleTreeItem item, boolean selected) {
		if (selected) {
			tree.setSelectedItem(item, false);
		} else {
			item.setSelected(false);
		}
	}

	@Override
	public String getHTML(SimpleTreeItem item) {
		return item.getHTML();
	}

	@Override
	public void setHTML(SimpleTreeItem item, String html) {
		item.setHTML(html);
	}
}
