package com.tractionsoftware.gwt.user.client.ui;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.OptGroupElement;
import com.google.gwt.dom.client.OptionElement;
import com.google.gwt.i18n.client.HasDirection.Direction;

/**
 * A {@link SingleListBox} that puts its options into option groups. An item text of the form
 * "Group|Text" puts the option "Text" into the group labelled "Group" (made when first needed);
 * items without a '|' stand outside any group. Items are always appended at the end of their
 * group.
 */
public class GroupedListBox extends SingleListBox {

    /** Separates the group label from the option text in an item text. */
    public static final char GROUP_SEPARATOR = '|';

    @Override
    public void insertItem(String item, Direction dir, String value, int index) {
        final int sep = (item == null) ? -1 : item.indexOf(GROUP_SEPARATOR);
        if (sep < 0) {
            super.insertItem(item, dir, value, index);
            return;
        }
        final String groupLabel = item.substring(0, sep).trim();
        final String text = item.substring(sep + 1);
        final OptionElement option = Document.get().createOptionElement();
        setOptionText(option, text, dir);
        option.setValue((value == null) ? text : value);
        findOrCreateGroup(groupLabel).appendChild(option);
    }

    @Override
    public void clear() {
        super.clear();
        final Element select = getElement();
        Node child = select.getFirstChild();
        while (child != null) {
            final Node next = child.getNextSibling();
            select.removeChild(child);
            child = next;
        }
    }

    private OptGroupElement findOrCreateGroup(String label) {
        final Element select = getElement();
        for (Node child = select.getFirstChild(); child != null; child = child.getNextSibling()) {
            if ((child.getNodeType() == Node.ELEMENT_NODE) && "optgroup".equalsIgnoreCase(((Element) child).getTagName())) {
                final OptGroupElement group = OptGroupElement.as((Element) child);
                if (label.equals(group.getLabel())) {
                    return group;
                }
            }
        }
        final OptGroupElement group = Document.get().createOptGroupElement();
        group.setLabel(label);
        select.appendChild(group);
        return group;
    }
}
