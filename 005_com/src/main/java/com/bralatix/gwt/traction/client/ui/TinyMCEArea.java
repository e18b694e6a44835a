/*
 * Wraps a textarea in a div and, once the widget is attached, creates a TinyMCE editor over it,
 * found again later by the textarea's generated element id. Value reads and writes go to the
 * editor when tinyMCEInstance() returns one, and to the raw textarea otherwise. Editor change
 * callbacks are turned into ValueChangeEvents on this widget, and unloading removes the editor. A
 * focus request made before attach is stored in a flag and passed to the editor when it is
 * created.
 */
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

public class TinyMCEArea extends Widget implements HasValue<String>, HasName, Focusable
{
   private final String editorId;
   /**
    * Key that tinyMCEInstance() uses to find the editor; createNew fills it from
    * DOM.createUniqueId().
    */
   private final String textAreaId; // uniquely identify widget for TinyMCE
   private final Element textArea;
   private String name;
   private boolean focused = false;
   private Options options = null;
   
   /**
    * Looks the editor up on every call instead of caching it; getValue and setValue treat a null
    * result as "no editor" and fall back to the textarea.
    */
   public final TinyMCEEditor tinyMCEInstance(){
	   return TinyMCEEditor.getTinyMCEInstance(textAreaId);
   }

	/**
	 * True only when the global rte_enable config flag is truthy and the navigator's reported name
	 * and version string both pass the checks below.
	 */
	public final static native boolean isSupportedAndRequested() /*-{
   		return (true 
			&& $wnd.tsiConfig.rte_enable
			&& $wnd.navigator.appName == 'Microsoft Internet Explorer' 
			&& $wnd.navigator.appVersion.charAt(22) >= '6');
	}-*/;   

   public final static TinyMCEArea createNew(String id){  
      return new TinyMCEArea(id, DOM.createElement("textarea"), DOM.createUniqueId());
   }

   private TinyMCEArea(String editorId, Element textArea, String textAreaId)
   {
	   super();
	   // Runs on every construction, before the textarea is wired up.
	   TinyMCEDialogs.setupJavascript();
	   this.editorId = editorId;
	   this.textArea = textArea;
	   this.textAreaId = textAreaId;
	   // The id has to be on the element before onLoad, because the editor is created by id rather
	   // than from the element.
	   this.textArea.setId(textAreaId);
       Element divContainer = DOM.createDiv();
       divContainer.appendChild(textArea);
       setElement(divContainer);
   }
   
   public void setOptions(Options options){
	   if (options != null){
		   this.options = options;
	   }
   }

   @Override
   public void onLoad()
   {
      super.onLoad();
      
      // the editor is created once the text area is attached to the DOM
      TinyMCEEditor instance = TinyMCEEditor.createTinyMCEInstance(textAreaId, editorId, focused, options);
      // Each attach creates a new editor, so the change listener is added again to that new
      // instance.
      addChangeListener(instance);
   }
   
   /**
    * Captures this widget in a closure, so every editor change calls onTinyMceContentChange, which
    * fires the current content as a ValueChangeEvent.
    */
   private final native void addChangeListener(TinyMCEEditor editor)/*-{
		var me = this;
		editor.onChange.add(function(tinymce) {me.@com.bralatix.gwt.traction.client.ui.TinyMCEArea::onTinyMceContentChange()();})	   
   }-*/;
   
   private final void onTinyMceContentChange(){
	   ValueChangeEvent.fire(this, getValue());
   }
   
   @Override
   public void onUnload()
   {
	  // The editor is removed before the widget detaches, while the editor can still be looked up
	  // by id.
	  tinyMCEInstance().remove();
      super.onUnload();
   }
   
   public void setHTML(String html){
	   setValue(html);
   }
   
   public String getHTML(){
	   return getValue();
   }
   
   @Override
   public String getValue()
   {
	   if (tinyMCEInstance() == null){
		   return TextAreaElement.as(textArea).getValue();
	   }
	   return tinyMCEInstance().getContent();
   }
   
   public void insertImage(String src, String authedImgUrl, int width, int height){
	   tinyMCEInstance().insertImage(src, authedImgUrl, width, height);
   }
   
   @Override
   public void setValue(String value)
   {
      // Defaults fireEvents to true, unlike ToggleButtonGroup.setValue, which defaults to false.
      setValue(value, true);
   }
   
   @Override
   public void setValue(String value, boolean fireEvents)
   {
	  // A null value is stored as an empty string, so getValue never returns null after this call.
	  if (value == null){
		 value = "";
	  }
	  // fireEvents only reaches the editor; the plain-textarea branch fires no event.
	  if (tinyMCEInstance() == null){
		  TextAreaElement.as(textArea).setValue(value);
	  }else 
		  tinyMCEInstance().setContent(value, fireEvents);
   }

   @Override
   public final HandlerRegistration addValueChangeHandler(ValueChangeHandler<String> handler)
   {
      return addHandler(handler, ValueChangeEvent.getType());
   }
   
   @Override
   public void setName(String name)
   {
      this.name = name;
   }

   public String getName()
   {
      return this.name;
   }

   /**
    * The key is ignored.
    */
   public void setAccessKey(char key){
      // not supported
   }

   @Override
   public void setFocus(boolean focused)
   {
	   // setFocus(false) does nothing, and the focused flag is only ever set to true, never
	   // cleared.
	   if (focused){
		   TinyMCEEditor instance = tinyMCEInstance();
		   if (instance != null){
			   instance.focus();
		   }
		   this.focused = true;
	   }
   }
   
   public void setTabIndex(int tabIndex){
	   // Sets the tab index on the textarea element itself, not on the editor.
	   textArea.setTabIndex(tabIndex);
   }

   @Override
   public int getTabIndex(){
	   // the tab index is not read back from the element
	   return 0;
   }
}
