/*
 * Contract for the data an editor's children list works on: its serialization, its count, and
 * applying a new value from the editor.
 */
package com.bralatix.gwt.traction.client.js;

public interface ChildrenEditData {

  String getChildrenListSerialization();

  int getCount();

  void applyNewValueFromEditor(String newChildrenListSerialization, int newCount);

}
