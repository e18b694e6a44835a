package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.UIObject;

import java.util.ArrayList;

/**
 * One node of a {@link SimpleTree}: an {@code <li>} holding a twisty, the node's HTML and an
 * {@code <ul>} of child nodes. The children are shown only while the node is open.
 */
public class SimpleTreeItem extends UIObject {

	private final Element twisty;
	private final Element content;
	private final Element children;

	private final ArrayList<SimpleTreeItem> items = new ArrayList<SimpleTreeItem>();

	private SimpleTree tree;
	private SimpleTreeItem parent;
	private Object userObject;
	private boolean open;
	private boolean selected;

	public SimpleTreeItem(String html) {
		final Document doc = Document.get();
		final Element element = doc.createLIElement();
		setElement(element);
		element.setClassName("tree-item");
		twisty = doc.createSpanElement();
		twisty.setClassName("twisty");
		content = doc.createSpanElement();
		content.setClassName("tree-content");
		children = doc.createULElement();
		children.setClassName("tree-children");
		element.appendChild(twisty);
		element.appendChild(content);
		element.appendChild(children);
		setHTML(html);
		updateState();
	}

	final Element getTwistyElement() {
		return twisty;
	}

	final Element getContentElement() {
		return content;
	}

	final void setTree(SimpleTree tree) {
		this.tree = tree;
		for (SimpleTreeItem item : items) {
			item.setTree(tree);
		}
	}

	public SimpleTreeItem getParentItem() {
		return parent;
	}

	public SimpleTreeItem addItem(String html) {
		final SimpleTreeItem item = new SimpleTreeItem(html);
		addItem(item);
		return item;
	}

	public void addItem(SimpleTreeItem item) {
		item.remove();
		item.parent = this;
		item.setTree(tree);
		items.add(item);
		children.appendChild(item.getElement());
		updateState();
	}

	public int getChildCount() {
		return items.size();
	}

	public SimpleTreeItem getChild(int index) {
		return items.get(index);
	}

	/** Takes this node (with its children) out of its parent or tree. */
	public void remove() {
		if (parent != null) {
			parent.removeItem(this);
		} else if (tree != null) {
			tree.removeItem(this);
		}
	}

	public void removeItem(SimpleTreeItem item) {
		if (items.remove(item)) {
			item.getElement().removeFromParent();
			item.parent = null;
			if (tree != null) {
				tree.onRemoved(item);
			}
			item.setTree(null);
			updateState();
		}
	}

	public void removeItems() {
		while (!items.isEmpty()) {
			removeItem(items.get(items.size() - 1));
		}
	}

	public boolean getState() {
		return open;
	}

	public void setState(boolean open) {
		setState(open, true);
	}

	/** Opens or closes the node; an OpenEvent or CloseEvent goes out when fireEvents is set. */
	public void setState(boolean open, boolean fireEvents) {
		if (this.open == open) {
			return;
		}
		this.open = open;
		updateState();
		if (fireEvents && tree != null) {
			tree.fireStateChanged(this, open);
		}
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
		setStyleName(content, "selected", selected);
	}

	public String getHTML() {
		return content.getInnerHTML();
	}

	public void setHTML(String html) {
		content.setInnerHTML(html != null ? html : "");
	}

	public Object getUserObject() {
		return userObject;
	}

	public void setUserObject(Object userObject) {
		this.userObject = userObject;
	}

	/** The child list is shown only for an open node; a node without children has no twisty. */
	private void updateState() {
		children.getStyle().setProperty("display", open ? "" : "none");
		setStyleName(getElement(), "open", open && !items.isEmpty());
		setStyleName(getElement(), "closed", !open && !items.isEmpty());
		setStyleName(getElement(), "leaf", items.isEmpty());
	}
}
