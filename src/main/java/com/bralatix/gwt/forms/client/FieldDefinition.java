package com.bralatix.gwt.forms.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.forms.client.fields.Field;
import com.bralatix.gwt.forms.client.fields.FieldFactorySet;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;

import java.util.ArrayList;

/** Holder of a leaf &lt;field&gt; definition */
public final class FieldDefinition extends AbstractSchemaElement {

  /**
   * All leaf children XML document properties of this element
   * <p>
   * (only leaf children are necessary within &lt;field&gt;)
   */
  public ArrayList<GetProperty> children;

  @Override
  public final ArrayList<? extends GetProperty> getChildrenProperties(String name) {
    final ArrayList<GetProperty> ret = new ArrayList<GetProperty>();
    // A null name returns all children; otherwise only children with that exact name are kept, in
    // their original order.
    for (GetProperty child: children) {
      if (name != null && !name.equals(child.getName())) {
        continue; // missing or not selected attribute
      }
      ret.add(child);
    }
    return ret;
  }

  /**
   * Add this instance to the given form, with the field implementation provided by
   * the given implementation and object resolver
   */
  @Override
  public final void addToForm(Form form, HasFields container,
      FormContext formctx, FieldFactorySet fieldFactories) throws FormException {
    final String type = props.get("type");
    // A field factory is tried first; a widget is created only when no field comes back, and if
    // neither is produced the element is logged and skipped.
    final Field<?> field = fieldFactories.createField(type, formctx, this);
    if (field != null) {
      addField(form, container, field);
    } else {
      final Widget widget = fieldFactories.createWidget(type, formctx, this);
      if (widget != null) {
        addWidget(form, container, widget);
      } else {
        GWT.log(this.toDebugString() + ": addToForm did not produce a field or widget.");
      }
    }
  }

  /** Adds this definition as a field to the form */
  private final void addField(Form form, HasFields container, Field<?> field) {
    GetProperty attrs = getProperties();
    field.applyAttributes(form, attrs, form.getDefaultFieldClassName());
    // The tab index is set before the field is registered and placed, so the tab order follows the
    // order of definitions.
    form.getCommon().applyTabIndex(attrs, field);
    form.getCommon().addField(field);
    boolean focus = ParseProperty.asBoolean(attrs, "focus", false);
    if (focus) {
      // If more than one field sets focus, the last one added gets focus.
      form.getCommon().setFocusField(field);
    }
    container.addField(field, this);
  }

  /** Adds this definition as a widget to the form */
  private final void addWidget(Form form, HasFields container, Widget widget) {
    GetProperty attrs = getProperties();
    // Widgets get only class and pass-through attributes; they get no tab index and are not
    // registered as form fields.
    Field.applyClassAttribute(attrs, widget, form.getDefaultFieldClassName());
    Field.applyPassThroughAttributes(attrs, widget);
    container.addWidget(widget, this);
  }

}
