/*
 * Wraps a GWT ListBox as a ListControl of content objects. Each item's text and value come from
 * the DisplayValuePairProvider, and a map from value string to object lets index lookups return
 * the object, so values should be distinct. Selection handlers are held in a HandlerManager
 * created on first use, which also starts listening to the box's change events; until then,
 * fireEvent drops events.
 */
package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.ListBox;
import com.bralatix.gwt.traction.client.DisplayValuePairProvider;
import com.bralatix.gwt.traction.client.ViewContent;

import java.util.HashMap;

/**
 * ListControl wrapper for GWT listbox.
 */
public final class ListBoxWrapper<T extends ViewContent> implements ListControl<T>, ChangeHandler
{
	private final ListBox box;
	private final DisplayValuePairProvider<T> pair;
	/**
	 * Keyed by item value, not by index; insert, set, remove and clear keep it in step with the
	 * box.
	 */
	private final HashMap<String, T> objects = new HashMap<String, T>();
	private HandlerManager handlerManager;

	public ListBoxWrapper(ListBox box, DisplayValuePairProvider<T> pair)
	{
		this.box = box;
		this.pair = pair;
	}

	@Override
	public int getSize()
	{
		return box.getItemCount();
	}

	@Override
	public T getObject(int index)
	{
		return objects.get(getValue(index));
	}

	@Override
	public String getName(int index)
	{
		return box.getItemText(index);
	}

	@Override
	public String getValue(int index)
	{
		return box.getValue(index);
	}

	@Override
	public String getValueOf(T object)
	{
		return pair.getValue(object);
	}

	@Override
	public void add(T object)
	{
		insert(getSize(), object);
	}

	@Override
	public void insert(int index, T object)
	{
		String name = pair.getDisplayText(object);
		String value = pair.getValue(object);

		box.insertItem(name, value, index);
		objects.put(value, object);
	}

	@Override
	public void set(int index, T object)
	{
		// The old value's entry is removed first because the new object may have a different
		// value.
		objects.remove(getValue(index));

		String name = pair.getDisplayText(object);
		String value = pair.getValue(object);

		box.setItemText(index, name);
		box.setValue(index, value);
		objects.put(value, object);
	}

	@Override
	public T remove(int index)
	{
		T ret = objects.remove(getValue(index));
		box.removeItem(index);
		return ret;
	}

	@Override
	public void clear()
	{
		box.clear();
		objects.clear();
	}

	@Override
	public void setSelected(int index, boolean selected)
	{
		box.setItemSelected(index, selected);

		// Deselecting fires nothing; selecting fires a SelectionEvent with the object at that
		// index, which reaches handlers only after getHandlerManager has run.
		if (selected) {
			SelectionEvent.fire(this, getObject(index));
		}
	}

	@Override
	public boolean isSelected(int index)
	{
		return box.isItemSelected(index);
	}

	@Override
	public int getSelectedIndex()
	{
		return box.getSelectedIndex();
	}

	@Override
	public HandlerRegistration addSelectionHandler(SelectionHandler<T> handler)
	{
		return getHandlerManager().addHandler(SelectionEvent.getType(), handler);
	}

	@Override
	public void onChange(ChangeEvent event)
	{
		// Runs on the box's change event and reports the object at the newly selected index.
		T selected = getObject(getSelectedIndex());
		SelectionEvent.fire(this, selected);
	}

	@Override
	public void fireEvent(GwtEvent<?> event)
	{
		if (handlerManager != null)
			handlerManager.fireEvent(event);
	}

	public HandlerManager getHandlerManager()
	{
		// Creating the manager and hooking the change handler together means the box is listened
		// to once, and only after something asks for handlers.
		if (handlerManager == null)
		{
			handlerManager = new HandlerManager(this);
			box.addChangeHandler(this);
		}

		return handlerManager;
	}

	@Override
	public Element getSelectElement()
	{
		return box.getElement();
	}
}
