package com.bralatix.gwt.traction.client.ui;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.TextAreaElement;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.HasName;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.js.TinyMCEDialogs;
import com.bralatix.gwt.traction.client.js.TinyMCEEditor;

/**
 * Wrapper for tinyMCE, the editor is lazily created when the widget actually
 * gets attached to page.
 *
 */
public class TinyMCEArea extends Widget implements HasValue<String>, HasName, Focusable {

    /**
     * Before creating TinyMCE instance, we check isSupported and (often) a global application
     * constant or option that determines whether we loaded tinyMCE for this page.
     *
     * @return true if TinyMCE requested and supported in the browser, or false
     */
    public static final native boolean isSupportedAndRequested()/*-{
        return !@com.bralatix.gwt.traction.client.Options::textEditorWysiwyg()() ? false :
               !!($wnd.tinymce && $wnd.tinymce.Editor && $wnd.tinymce.isOldIE == undefined);
    }-*/;


    /**
     * Every instance gets its own textarea id, so several editors can share a page without
     * clashing.
     */
    public static final TinyMCEArea createNew(String editorId){
        return new TinyMCEArea(editorId, DOM.createElement("textarea"), DOM.createUniqueId());
    }


    /*
     * Instance vars
     */

    private final String editorId;
    private final String textAreaId;
    private final Element textArea;


    private String name;
    private boolean focused = false;

    private Options options = null;


    /*
     * Constructor
     */
    private TinyMCEArea(String editorId, Element textArea, String textAreaId){
        // set up the dialogs javascript
        TinyMCEDialogs.setupJavascript();

        this.editorId = editorId;
        this.textArea = textArea;
        this.textAreaId = textAreaId;

        // TinyMCE finds its textarea by this id, so the id has to be set before onLoad creates the
        // editor.
        this.textArea.setId(this.textAreaId);

        Element divContainer = DOM.createDiv();
        divContainer.appendChild(textArea);

        setElement(divContainer);
    }


    /*
     * Overridden Widget methods
     */
    @Override public void onLoad(){
        super.onLoad();

        // The editor is created only on attach, because TinyMCE needs the textarea to be in the
        // document. Focus and options set earlier are applied here.
        TinyMCEEditor.createTinyMCEInstance(textAreaId, editorId, focused, options);
        TinyMCEEditor editor = tinyMCEInstance();
        addChangeListener(editor);
    }

    @Override public void onUnload(){
        TinyMCEEditor editor = tinyMCEInstance();
        if(editor != null){
            // Removing the editor on detach lets a later reattach create a fresh one for the same
            // id.
            editor.remove();
        }

        super.onUnload();
    }


    /*
     * Custom Methods
     */
    public void setOptions(Options options){
        // A null argument is ignored, so options, once set, cannot be cleared.
        if(options != null) this.options = options;
    }

    public final TinyMCEEditor tinyMCEInstance(){
        return TinyMCEEditor.getTinyMCEInstance(textAreaId);
    }

    public void setHTML(String html){
        setValue(html);
    }

    public String getHTML(){
        return getValue();
    }

    public String getValue(){
        TinyMCEEditor editor = tinyMCEInstance();

        // Before attach, or after detach, the textarea itself holds the content, so values set
        // early are seen by the editor when it is created.
        if(editor == null){
            return TextAreaElement.as(textArea).getValue();
        }else{
            return editor.getContent();
        }
    }

    public void insertImage(String src, String rs, int width, int height){
        // Throws if the editor does not exist yet, that is, before the widget is attached.
        tinyMCEInstance().insertImage(src, rs, width, height);
    }

    public void setValue(String value){
        // Unlike ColorSelect, the one-argument form passes fireEvents as true.
        setValue(value, true);
    }

    public void setValue(String value, boolean fireEvents){
        if(value == null) value = "";

        TinyMCEEditor editor = tinyMCEInstance();

        if(editor == null){
            // Writing to the bare textarea never fires events, whatever fireEvents says.
            TextAreaElement.as(textArea).setValue(value);
        }else{
            editor.setContent(value, fireEvents);
        }
    }


    /* (non-Javadoc)
     * @see com.google.gwt.event.logical.shared.HasValueChangeHandlers#addValueChangeHandler(com.google.gwt.event.logical.shared.ValueChangeHandler)
     */
    @Override public final HandlerRegistration addValueChangeHandler(ValueChangeHandler<String> handler) {
        return addHandler(handler, ValueChangeEvent.getType());
    }

    /* (non-Javadoc)
     * @see com.google.gwt.user.client.ui.HasName#setName(java.lang.String)
     */
    @Override public void setName(String name) {
        // we have no invisible underlying field elements, so just keep name regardless what we do with it
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /* (non-Javadoc)
     * @see com.google.gwt.user.client.ui.Focusable#setAccessKey(char)
     */
    @Override
    public void setAccessKey(char key) {}

    /* (non-Javadoc)
     * @see com.google.gwt.user.client.ui.Focusable#setTabIndex(int)
     */
    @Override
    public void setTabIndex(int tabIndex) {
        textArea.setTabIndex(tabIndex);
    }

    @Override
    public int getTabIndex() {
        // Always 0, whatever setTabIndex was given.
        return 0;
    }

    /* (non-Javadoc)
     * @see com.google.gwt.user.client.ui.Focusable#setFocus(boolean)
     */
    @Override
    public void setFocus(boolean focused) {

        // Only true is acted on, and the focused flag is never reset. Before attach, the flag
        // makes the editor take focus when it is created.
        if(focused){
            TinyMCEEditor editor = tinyMCEInstance();

            if(editor != null){
                editor.focus();
            }

            this.focused = true;
        }
    }


    /**
     * self keeps a reference to this widget, because inside the callback "this" is not the widget.
     */
    private final native void addChangeListener(TinyMCEEditor editor)/*-{
        var self = this;
        editor.onChange.add(function(ed, l){
            self.@com.bralatix.gwt.traction.client.ui.TinyMCEArea::onTinyMceContentChange()();
        });
    }-*/;

    private final void onTinyMceContentChange(){
        ValueChangeEvent.fire(this, getValue());
    }

}
