package com.bralatix.gwt.view.client.controls;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.OptionElement;
import com.google.gwt.dom.client.SelectElement;

/**
 * The page scripts' appendToSelectBox(id, text) (ViewEngine.setupJavascript): adds an option to the select box of
 * that id.
 */
public final class SelectBox {

    private SelectBox() {
    }

    static void _js_append_to_selectbox(String id, String text) {
        Element select = Document.get().getElementById(id);
        if (select != null) {
            OptionElement option = Document.get().createOptionElement();
            option.setText(text);
            option.setValue(text);
            SelectElement.as(select).add(option, null);
        }
    }
}
