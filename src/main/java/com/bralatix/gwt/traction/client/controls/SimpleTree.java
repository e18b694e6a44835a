package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.HasCloseHandlers;
import com.google.gwt.event.logical.shared.HasOpenHandlers;
import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;

/**
 * A light tree made of nested lists. A click on the twisty of a node opens or closes it
 * (OpenEvent/CloseEvent); a click on its content selects it (SelectionEvent).
 */
public class SimpleTree extends Widget implements HasOpenHandlers<SimpleTreeItem>, HasCloseHandlers<SimpleTreeItem>,
		HasSelectionHandlers<SimpleTreeItem> {

	private final ArrayList<SimpleTreeItem> items = new ArrayList<SimpleTreeItem>();

	private SimpleTreeItem selected;

	public SimpleTree() {
		setElement(Document.get().createULElement());
		setStyleName("simple-tree");
		sinkEvents(Event.ONCLICK);
	}

	public SimpleTreeItem addItem(String html) {
		final SimpleTreeItem item = new SimpleTreeItem(html);
		addItem(item);
		return item;
	}

	public void addItem(SimpleTreeItem item) {
		item.remove();
		item.setTree(this);
		items.add(item);
		getElement().appendChild(item.getElement());
	}

	public int getItemCount() {
		return items.size();
	}

	public SimpleTreeItem getItem(int index) {
		return items.get(index);
	}

	public void removeItem(SimpleTreeItem item) {
		if (items.remove(item)) {
			item.getElement().removeFromParent();
			onRemoved(item);
			item.setTree(null);
		}
	}

	public void clear() {
		while (!items.isEmpty()) {
			removeItem(items.get(items.size() - 1));
		}
		selected = null;
	}

	public SimpleTreeItem getSelectedItem() {
		return selected;
	}

	public void setSelectedItem(SimpleTreeItem item) {
		setSelectedItem(item, true);
	}

	public void setSelectedItem(SimpleTreeItem item, boolean fireEvents) {
		if (selected != null && selected != item) {
			selected.setSelected(false);
		}
		selected = item;
		if (item != null) {
			item.setSelected(true);
			if (fireEvents) {
				SelectionEvent.fire(this, item);
			}
		}
	}

	@Override
	public HandlerRegistration addOpenHandler(OpenHandler<SimpleTreeItem> handler) {
		return addHandler(handler, OpenEvent.getType());
	}

	@Override
	public HandlerRegistration addCloseHandler(CloseHandler<SimpleTreeItem> handler) {
		return addHandler(handler, CloseEvent.getType());
	}

	@Override
	public HandlerRegistration addSelectionHandler(SelectionHandler<SimpleTreeItem> handler) {
		return addHandler(handler, SelectionEvent.getType());
	}

	@Override
	public void onBrowserEvent(Event event) {
		if (event.getTypeInt() == Event.ONCLICK) {
			final Element target = Element.as(event.getEventTarget());
			final SimpleTreeItem item = findItem(items, target);
			if (item != null) {
				if (item.getTwistyElement().isOrHasChild(target)) {
					item.setState(!item.getState(), true);
				} else {
					setSelectedItem(item, true);
				}
			}
		}
		super.onBrowserEvent(event);
	}

	final void fireStateChanged(SimpleTreeItem item, boolean open) {
		if (open) {
			OpenEvent.fire(this, item);
		} else {
			CloseEvent.fire(this, item);
		}
	}

	/** Forgets the selection when the selected node, or a node above it, leaves the tree. */
	final void onRemoved(SimpleTreeItem removed) {
		for (SimpleTreeItem i = selected; i != null; i = i.getParentItem()) {
			if (i == removed) {
				selected = null;
				break;
			}
		}
	}

	/** The deepest node whose twisty or content holds the target element. */
	private static SimpleTreeItem findItem(ArrayList<SimpleTreeItem> list, Element target) {
		for (SimpleTreeItem item : list) {
			if (item.getElement().isOrHasChild(target)) {
				if (item.getTwistyElement().isOrHasChild(target) || item.getContentElement().isOrHasChild(target)) {
					return item;
				}
				final ArrayList<SimpleTreeItem> children = new ArrayList<SimpleTreeItem>();
				for (int i = 0; i < item.getChildCount(); i++) {
					children.add(item.getChild(i));
				}
				return findItem(children, target);
			}
		}
		return null;
	}
}
