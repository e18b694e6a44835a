/*
 * Maps type strings to field factories so subclasses can register field types by name. createField
 * looks the type up in the factory map and returns the factory's field, or null if the type is
 * unknown or the factory gives null. createWidget handles only the "html" type, by building an
 * HTML widget.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.traction.client.props.ParseProperty;

import java.util.HashMap;

/** Class to hold a Set of FieldFactories, so Field types can be added. */
public abstract class AbstractFieldFactorySet implements FieldFactorySet {

	protected final HashMap<String,FieldFactory<?>> factories=new HashMap<String,FieldFactory<?>>();

	@Override public Field<?> createField(final String type, final FormContext formctx, final FieldDefinition definition) {
        final FieldFactory<?> factory=factories.get(type);
        if (factory!=null) {
            final Field<?> fromFactory=factory.createField(formctx,definition);
            if (fromFactory!=null) return fromFactory;
        }
        return null;
    }

    @Override public Widget createWidget(final String type, final FormContext formctx, final FieldDefinition definition) {
        if ("html".equals(type)) {
            // Uses the definition's "text" property, or "???" when it is absent.
            return new HTML(ParseProperty.asString(definition.getProperties(),"text","???"));
        }
        return null;
    }


    protected final void addFieldFactory(final String name, final FieldFactory<?> factory) {
        factories.put(name,factory);
    }

    /**
     * Copies all entries of the other set; a name already present here is overwritten by the
     * copied factory.
     */
    protected final void addFieldFactorySet(final AbstractFieldFactorySet set) {
        factories.putAll(set.factories);
    }
}
