/*
 * Position-based list contract for content objects: each entry has a display name, a value string
 * and an object, entries are inserted, replaced and removed by index, and selections reach
 * selection handlers.
 */
package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.bralatix.gwt.traction.client.ViewContent;

/**
 * Interface for lists, combo boxes, etc.
 */
public interface ListControl<T extends ViewContent>
	extends HasSelectionHandlers<T>
{
	int getSize();
	T getObject(int index);
	String getName(int index);
	String getValue(int index);
	String getValueOf(T object);

	void add(T object);
	void insert(int index, T object);
	void set(int index, T object);
	T remove(int index);
	void clear();

	void setSelected(int index, boolean selected);
	boolean isSelected(int index);
	int getSelectedIndex();

	Element getSelectElement();
}
